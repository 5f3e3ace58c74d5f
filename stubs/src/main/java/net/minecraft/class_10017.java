// Stand-in for the host (Minecraft client): an entity render state.
package net.minecraft;
public class class_10017 { }
