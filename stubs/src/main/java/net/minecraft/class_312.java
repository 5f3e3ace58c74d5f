// Stand-in for the host (Minecraft client): the mouse handler (a mixin target).
package net.minecraft;
public class class_312 { }
