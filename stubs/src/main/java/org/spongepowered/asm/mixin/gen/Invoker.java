// Stand-in for the host (Mixin): an interface method that calls a target method.
package org.spongepowered.asm.mixin.gen;
public @interface Invoker {
    String value() default "";
}
