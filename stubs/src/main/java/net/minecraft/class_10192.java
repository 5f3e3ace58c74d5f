// Stand-in for the host (Minecraft client): the equippable component.
package net.minecraft;
import java.util.Optional;

public record class_10192(Optional<?> comp_3176) { }
