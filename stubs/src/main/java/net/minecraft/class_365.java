// Stand-in for the host (Minecraft client): the spectator HUD (a mixin target).
package net.minecraft;
public class class_365 { }
