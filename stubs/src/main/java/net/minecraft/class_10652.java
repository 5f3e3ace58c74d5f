// Stand-in for the host (Minecraft client): the simple equipment layer (an accessor target).
package net.minecraft;
public class class_10652 { }
