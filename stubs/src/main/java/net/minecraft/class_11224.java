// Stand-in for the host (Minecraft client): the experience bar renderer (a mixin target).
package net.minecraft;
public class class_11224 { }
