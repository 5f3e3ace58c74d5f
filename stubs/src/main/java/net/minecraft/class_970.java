// Stand-in for the host (Minecraft client): the humanoid armor layer.
package net.minecraft;
/**
 * method_64081 checks only that the stack is not empty; the game also needs an equippable
 * component for that slot.
 */
public class class_970 {
    /** Whether the stack is drawn as armor in the slot: any stack that is not empty. */
    public static boolean method_64081(class_1799 stack, class_1304 slot) { return !stack.method_7960(); }
}
