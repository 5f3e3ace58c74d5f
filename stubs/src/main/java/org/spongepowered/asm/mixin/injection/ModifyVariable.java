// Stand-in for the host (Mixin): changes a variable of a target method.
package org.spongepowered.asm.mixin.injection;
public @interface ModifyVariable {
    String[] method();

    At at();

    boolean argsOnly() default false;

    int ordinal() default -1;
}
