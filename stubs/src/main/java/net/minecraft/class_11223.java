// Stand-in for the host (Minecraft client): the experience HUD renderer (a mixin target).
package net.minecraft;
public interface class_11223 { }
