package meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks the app's marker annotations (app.marker). */
@Target(ElementType.ANNOTATION_TYPE)
public @interface MetaMarker {}
