// Stand-in for the host (Mixin): marks a member of the target.
package org.spongepowered.asm.mixin;
public @interface Shadow { }
