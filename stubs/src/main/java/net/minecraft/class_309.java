// Stand-in for the host (Minecraft client): the keyboard handler (a mixin target).
package net.minecraft;
public class class_309 { }
