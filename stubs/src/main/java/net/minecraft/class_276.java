// Stand-in for the host (Minecraft client): the main render target: its colour and depth attachments.
package net.minecraft;
public class class_276 {
    public final Object field_1482 = new Object();
    public final Object field_1481 = new Object();
}
