// Stand-in for the host (Minecraft client): dynamic ops that carry the world's registries.
package net.minecraft;
import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private class_6903(DynamicOps<T> delegate) { this.delegate = delegate; }

    /**
     * The registries are dropped here; real registry ops carry them for registry lookups.
     */
    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, Object registries) { return new class_6903<>(delegate); }
}
