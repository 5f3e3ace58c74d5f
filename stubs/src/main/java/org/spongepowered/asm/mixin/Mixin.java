// Stand-in for the host (Mixin): marks a mixin and its target classes.
package org.spongepowered.asm.mixin;
public @interface Mixin {
    Class<?>[] value();
}
