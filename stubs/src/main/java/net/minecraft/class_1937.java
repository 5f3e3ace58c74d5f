// Stand-in for the host (Minecraft client): a world (a mixin handler parameter type).
package net.minecraft;
public class class_1937 { }
