// Stand-in for the host (Minecraft client): holds the skin texture reference type.
package net.minecraft;
public final class class_12079 {
    private class_12079() { }

    public static final class class_10726 {
        private final class_2960 texture;
        private final class_2960 path;

        public class_10726(class_2960 texture, class_2960 path) {
            this.texture = texture;
            this.path = path;
        }

        public class_2960 comp_3627() { return texture; }
    }
}
