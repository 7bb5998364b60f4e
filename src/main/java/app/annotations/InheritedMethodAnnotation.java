/*
 * Marker annotation for methods and constructors, marked @Inherited; with no retention given, it
 * stays in class files but not at run time.
 */
package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Target;

@Inherited
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface InheritedMethodAnnotation {}
