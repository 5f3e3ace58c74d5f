// Stand-in for the host (Minecraft client): a frame graph builder.
package net.minecraft;
public class class_9909 {
    public static final class class_9912 { }
}
