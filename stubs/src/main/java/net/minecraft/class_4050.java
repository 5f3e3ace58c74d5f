// Stand-in for the host (Minecraft client): entity poses.
package net.minecraft;
public enum class_4050 { field_18078 }
