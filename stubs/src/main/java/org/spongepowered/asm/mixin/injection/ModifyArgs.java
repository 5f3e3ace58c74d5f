// Stand-in for the host (Mixin): changes the arguments of a call in a target method.
package org.spongepowered.asm.mixin.injection;
public @interface ModifyArgs {
    String[] method();

    At at();
}
