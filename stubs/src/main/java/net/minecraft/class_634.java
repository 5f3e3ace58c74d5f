// Stand-in for the host (Minecraft client): the play connection and its player list.
package net.minecraft;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_634 {
    private final Map<UUID, class_640> players = new ConcurrentHashMap<>();

    public class_640 method_2871(UUID id) { return players.get(id); }

    public void addPlayer(class_640 entry) { players.put(entry.method_2966().id(), entry); }
}
