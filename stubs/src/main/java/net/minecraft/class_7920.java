// Stand-in for the host (Minecraft client): player model kinds.
package net.minecraft;
public enum class_7920 { field_41122, field_41123 }
