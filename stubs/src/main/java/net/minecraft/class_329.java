// Stand-in for the host (Minecraft client): the in-game HUD (a mixin target).
package net.minecraft;
public class class_329 { }
