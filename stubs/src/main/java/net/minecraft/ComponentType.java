// Stand-in for the host (Minecraft client): a data component type (unnamed in the mod).
package net.minecraft;
public final class ComponentType<T> {
    private final String name;

    public ComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
