// Stand-in for the host (Minecraft client): the frame's post-effect targets.
package net.minecraft;
public class class_9960 {
    public static final Object field_53902 = new Object();
}
