// Stand-in for the host (Mixin): marks a final member of the target.
package org.spongepowered.asm.mixin;
public @interface Final { }
