// Stand-in for the host (Minecraft client): a namespaced identifier "namespace:path".
package net.minecraft;
import java.util.Objects;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid identifier " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    public static class_2960 method_60656(String path) { return new class_2960("minecraft", path); }

    /** Parses "namespace:path"; without a colon the namespace is minecraft. Throws when invalid. */
    public static class_2960 method_60654(String id) {
        // Here an id such as ":stone" throws, since the namespace pattern needs at least one
        // character; the game's parser instead gives an empty namespace the minecraft default.
        int colon = id.indexOf(':');
        return colon < 0 ? method_60656(id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    /** Like method_60654, but null when the id is invalid. */
    public static class_2960 method_12829(String id) {
        try {
            return method_60654(id);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    String namespace() { return namespace; }

    String path() { return path; }

    @Override public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override public int hashCode() { return Objects.hash(namespace, path); }

    @Override public String toString() { return namespace + ":" + path; }
}
