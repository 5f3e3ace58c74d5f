// Stand-in for the host (Minecraft client): a player profile (unnamed in the mod).
package net.minecraft;
import java.util.UUID;

public record Profile(UUID id) { }
