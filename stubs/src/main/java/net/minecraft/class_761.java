// Stand-in for the host (Minecraft client): the world renderer (a mixin target).
package net.minecraft;
public class class_761 { }
