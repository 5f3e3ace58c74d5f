// Stand-in for the host (Mixin): injects a handler into target methods.
package org.spongepowered.asm.mixin.injection;
public @interface Inject {
    String[] method();

    At[] at();

    boolean cancellable() default false;
}
