// Stand-in for the host (Mixin): a range of a target method; mixinextras' WrapOperation names it, the mod does not use it.
package org.spongepowered.asm.mixin.injection;

public @interface Slice { }
