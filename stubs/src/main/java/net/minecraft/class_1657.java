// Stand-in for the host (Minecraft client): a player (a mixin handler parameter type).
package net.minecraft;
public class class_1657 { }
