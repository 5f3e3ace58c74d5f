// Stand-in for the host (Mixin): marks a member added to the target.
package org.spongepowered.asm.mixin;
public @interface Unique { }
