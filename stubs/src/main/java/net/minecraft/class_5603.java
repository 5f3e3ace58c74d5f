// Stand-in for the host (Minecraft client): a model part pose.
package net.minecraft;
public class class_5603 { }
