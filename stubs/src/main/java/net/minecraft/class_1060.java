// Stand-in for the host (Minecraft client): the texture manager: textures by id.
package net.minecraft;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import nxhost.Sink;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    /** Registers the texture under the id; a different texture it replaces is closed. */
    public void method_4616(class_2960 id, class_1043 texture) {
        class_1043 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
        Sink.line("texture registered " + id + ": " + texture);
    }

    /**
     * Null for an unknown id; the game loads a texture instead.
     */
    public class_1043 method_4619(class_2960 id) { return textures.get(id); }

    /** Removes and closes the texture. */
    public void method_4615(class_2960 id) {
        class_1043 old = textures.remove(id);
        if (old == null) return;
        old.close();
        Sink.line("texture released " + id);
    }
}
