/*
 * Parameter, method and field marker annotation, itself tagged with MetaMarker.
 */
package app.marker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import meta.MetaMarker;

@MetaMarker
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
public @interface ParamMethodAnnotation {}
