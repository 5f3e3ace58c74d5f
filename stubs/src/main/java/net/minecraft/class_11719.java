// Stand-in for the host (Minecraft client): a font description.
package net.minecraft;
public interface class_11719 {
    record class_11721(class_2960 id) implements class_11719 { }
}
