// Stand-in for the host (Mixin): an interface method that reads a target field.
package org.spongepowered.asm.mixin.gen;
public @interface Accessor {
    String value() default "";
}
