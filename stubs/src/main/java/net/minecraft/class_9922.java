// Stand-in for the host (Minecraft client): a frame resource pool.
package net.minecraft;
public class class_9922 { }
