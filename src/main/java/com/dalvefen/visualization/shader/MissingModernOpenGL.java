/*
 * Annotation for type declarations carrying an optional feature string.
 */
package com.dalvefen.visualization.shader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface MissingModernOpenGL {
    String feature() default "";
}
