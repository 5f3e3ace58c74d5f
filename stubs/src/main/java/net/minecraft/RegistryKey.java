// Stand-in for the host (Minecraft client): a registry key (unnamed in the mod): its value id.
package net.minecraft;
public final class RegistryKey {
    private final class_2960 value;

    public RegistryKey(class_2960 value) { this.value = value; }

    public class_2960 method_29177() { return value; }
}
