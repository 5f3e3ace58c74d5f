// Stand-in for the host (Fabric API): ids of the game's own HUD layers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;
import net.minecraft.class_2960;

public final class VanillaHudElements {
    public static final class_2960 CHAT = class_2960.method_60656("chat");

    private VanillaHudElements() { }
}
