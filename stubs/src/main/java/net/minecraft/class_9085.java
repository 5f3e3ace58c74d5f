// Stand-in for the host (Minecraft client): the wolf armor layer (an accessor target).
package net.minecraft;
public class class_9085 { }
