// Stand-in for the host (Minecraft client): the chat screen.
package net.minecraft;
public class class_408 extends Screen { }
