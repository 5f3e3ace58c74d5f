// Stand-in for the host (Mixin): a point in a target method.
package org.spongepowered.asm.mixin.injection;
public @interface At {
    String value();

    String target() default "";
}
