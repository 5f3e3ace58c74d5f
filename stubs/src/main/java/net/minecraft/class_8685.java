// Stand-in for the host (Minecraft client): a player skin: its texture, two further textures and a model kind.
package net.minecraft;
/**
 * A plain class, unlike the game's record: equals is identity, and toString is custom.
 */
public final class class_8685 {
    private final class_12079.class_10726 texture;
    private final Object second;
    private final Object third;
    private final class_7920 model;

    private class_8685(class_12079.class_10726 texture, Object second, Object third, class_7920 model) {
        this.texture = texture;
        this.second = second;
        this.third = third;
        this.model = model;
    }

    public static class_8685 method_74884(class_12079.class_10726 texture, Object second, Object third, class_7920 model) {
        return new class_8685(texture, second, third, model);
    }

    public class_12079.class_10726 comp_1626() { return texture; }

    public Object comp_1627() { return second; }

    public Object comp_1628() { return third; }

    @Override public String toString() { return "skin " + texture.comp_3627() + " " + model; }
}
