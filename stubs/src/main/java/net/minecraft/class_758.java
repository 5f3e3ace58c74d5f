// Stand-in for the host (Minecraft client): the fog renderer (a mixin target).
package net.minecraft;
public class class_758 { }
