/*
 * Runtime type-level marker annotation with two nested method-level annotations: a plain marker,
 * and an option carrying a name and an inline flag that default to empty and false.
 */
package app.viewer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ViewerMarker {
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface MethodMarker {
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface MethodOption {
        String name() default "";
        boolean inline() default false;
    }
}
