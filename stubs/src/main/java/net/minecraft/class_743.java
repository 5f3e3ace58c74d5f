// Stand-in for the host (Minecraft client): keyboard player input (a mixin target).
package net.minecraft;
public class class_743 extends class_744 { }
