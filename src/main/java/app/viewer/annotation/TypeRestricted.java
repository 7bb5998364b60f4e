/*
 * Meta-annotation, kept at runtime for reflection, whose allowedTypes list of classes is empty
 * unless set.
 */
package app.viewer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TypeRestricted {
    Class<?>[] allowedTypes() default {};
}
