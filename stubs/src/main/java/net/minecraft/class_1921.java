// Stand-in for the host (Minecraft client): a render type: a name and its setup.
package net.minecraft;
public class class_1921 {
    private final String name;

    private class_1921(String name) { this.name = name; }

    public static class_1921 method_75940(String name, class_12247 setup) { return new class_1921(name); }

    @Override public String toString() { return name; }
}
