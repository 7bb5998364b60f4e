/*
 * Marker annotation for types, fields, methods and constructors, itself carrying the Google Play
 * services @KeepForSdk annotation.
 */
package app.annotations;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@KeepForSdk
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface SdkKeepAnnotation {}
