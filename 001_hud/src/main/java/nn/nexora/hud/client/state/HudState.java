/*
 * Holds the client-side HUD scene that server command batches build up. apply checks a batch
 * against capacity limits, optionally resets, then dispatches each command either to this object's
 * keyed maps and lists or to global controllers for input, camera, world visuals, the VHS effect
 * and routes. Render code reads the scene through time-based getters such as elements,
 * notifications and highlights; each getter first drops entries whose lifetime has ended at the
 * given nanoTime. Each frame the renderer calls beginFrame and then registers clickable areas
 * through button. Mouse input then goes through click, which sends hits to the ActionSink with
 * per-button debouncing.
 */
package nn.nexora.hud.client.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import nn.nexora.hud.client.camera.CameraController;
import nn.nexora.hud.client.camera.CameraShakeController;
import nn.nexora.hud.client.hud.HudVisibilityController;
import nn.nexora.hud.client.input.InputController;
import nn.nexora.hud.client.input.KeyRestrictionController;
import nn.nexora.hud.client.render.RouteRenderer;
import nn.nexora.hud.client.render.TextCache;
import nn.nexora.hud.client.render.VhsEffectRenderer;
import nn.nexora.hud.client.world.WorldVisualController;
import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Wire;

/**
 * Every instance drives the same controller singletons, so reset and clear on any instance also
 * change those controllers' global state.
 */
public final class HudState {
    /**
     * An element with this id in any namespace marks a menu as open; menuActive matches on the id
     * alone.
     */
    public static final String MENU_MARKER_ID = "__nxhud_menu";
    /**
     * Element, highlight, object and route limits are enforced by validateCapacity rejecting whole
     * batches. Per-namespace caps are checked separately, so four namespaces at 1,024 elements
     * each exactly reach this global limit.
     */
    private static final int MAX_ELEMENTS = 4_096;
    private static final int MAX_ELEMENTS_PER_NAMESPACE = 1_024;
    private static final int MAX_NOTIFICATIONS = 8;
    /**
     * Bounds plain and advanced effects together, and separately the screen particle list.
     */
    private static final int MAX_EFFECTS = 12;
    private static final int MAX_HIGHLIGHTS = 512;
    private static final int MAX_HIGHLIGHTS_PER_NAMESPACE = 128;
    private static final int MAX_OBJECTS = 512;
    private static final int MAX_OBJECTS_PER_NAMESPACE = 128;
    private static final int MAX_ROUTES = 512;
    private static final int MAX_ROUTES_PER_NAMESPACE = 128;
    /**
     * 120 ms in System.nanoTime units; a repeat click on the same button identity inside this
     * window is swallowed.
     */
    private static final long CLICK_DEBOUNCE_NANOS = 120_000_000L;

    /**
     * Includes elements that are playing a removal animation; they leave the map only when
     * pruneElements finds them finished.
     */
    private final Map<Key, AnimatedElement> elements = new HashMap<>();
    /**
     * Draw-order cache, rebuilt only when sortDirty is set; elements() hands out this same list
     * rather than a copy.
     */
    private final List<AnimatedElement> sorted = new ArrayList<>();
    private final List<TimedNotification> notifications = new ArrayList<>();
    private final List<TimedEffect> effects = new ArrayList<>();
    private final List<TimedAdvancedEffect> advancedEffects = new ArrayList<>();
    private final Map<Key, AnimatedHighlight> highlights = new HashMap<>();
    private final List<AnimatedHighlight> sortedHighlights = new ArrayList<>();
    private final Map<Key, InteractiveObjectEntry> interactiveObjects = new HashMap<>();
    private final Map<Key, TimedRoute> routes = new HashMap<>();
    /**
     * Insertion order records which override was set last, because setPlayerSkin removes the key
     * before putting it back.
     */
    private final Map<SkinKey, SkinOverride> playerSkins = new LinkedHashMap<>();
    private final List<TimedScreenParticles> screenParticles = new ArrayList<>();
    private final List<Hitbox> hitboxes = new ArrayList<>();
    /**
     * Nanotime of the last accepted click per button identity; forget, clear and reset purge
     * entries so a recreated button is not debounced by its predecessor.
     */
    private final Map<ClickKey, Long> lastClicks = new HashMap<>();
    private final TextCache textCache = new TextCache();
    private final ActionSink actions;
    private final ImageSink images;
    private final MediaSink media;
    /**
     * At most one title exists; showing another replaces it.
     */
    private TimedTitle title;
    /**
     * Set when elements are added, updated or dropped, so elements() re-sorts only after a change.
     */
    private boolean sortDirty;
    private boolean highlightSortDirty;
    /** Counts reset() calls, so a renderer can tell when the scene it knew is gone. */
    private int resets;

    /**
     * With ImageSink.NONE, preloads and releases are ignored and playerSkin always returns the
     * vanilla value, since that sink supplies no texture.
     */
    public HudState(ActionSink actions) {
        this(actions, ImageSink.NONE, MediaSink.NONE);
    }

    public HudState(ActionSink actions, ImageSink images) {
        this(actions, images, MediaSink.NONE);
    }

    public HudState(ActionSink actions, ImageSink images, MediaSink media) {
        this.actions = actions;
        this.images = images;
        this.media = media;
    }

    /**
     * Uses one timestamp for the whole batch, so every command in it starts at the same instant.
     * Expired entries are pruned first so they don't count against capacity; on reset the prune is
     * skipped because everything is dropped anyway. validateCapacity runs before reset(), so a
     * batch that would overflow throws IllegalArgumentException and leaves the current scene
     * untouched, not even reset. Commands then apply in order, so a Remove followed by a Put of
     * the same id leaves the element present.
     */
    public void apply(boolean reset, List<Command> commands) {
        long now = System.nanoTime();
        if (!reset) {
            pruneElements(now);
            notifications(now);
            effects(now);
            advancedEffects(now);
            pruneHighlights(now);
            title(now);
        }
        validateCapacity(reset, commands);
        if (reset) reset();
        // Exhaustive pattern switch: a Command subtype with no case here fails to compile.
        for (Command command : commands) switch (command) {
            case Command.Put p -> put(p.namespace(), p.element(), now);
            case Command.Remove r -> remove(r.namespace(), r.id(), now);
            case Command.Clear c -> clear(c.namespace());
            case Command.Notify n -> notification(n.notification(), now);
            case Command.ShowTitle t -> title(t.title(), now);
            case Command.ShowEffect e -> effect(e.effect(), now);
            case Command.ShowAdvancedEffect e -> advancedEffect(e.effect(), now);
            // Input policy, key restrictions and HUD visibility take no namespace.
            case Command.SetInput i -> InputController.INSTANCE.apply(i.policy());
            case Command.PreloadImage p -> images.preload(p.namespace(), p.id(), p.image());
            case Command.ReleaseImage r -> images.release(r.namespace(), r.id());
            case Command.SetPlayerSkin s -> setPlayerSkin(s.namespace(), s.skin());
            case Command.ResetPlayerSkin s -> resetPlayerSkin(s.namespace(), s.playerId());
            case Command.PutHighlight p -> putHighlight(p.namespace(), p.highlight(), now);
            case Command.RemoveHighlight r -> removeHighlight(r.namespace(), r.id(), now);
            case Command.SetCamera c -> CameraController.INSTANCE.set(c.namespace(), c.camera(), now);
            case Command.ShakeCamera s -> CameraShakeController.INSTANCE.start(s.namespace(), s.shake(), now);
            case Command.StopCamera s -> CameraController.INSTANCE.stop(s.namespace(), s.id());
            case Command.StopCameraShake s -> CameraShakeController.INSTANCE.stop(s.namespace(), s.id());
            case Command.SetKeyRestrictions k -> KeyRestrictionController.INSTANCE.apply(k.restrictions());
            case Command.SetHudVisibility h -> HudVisibilityController.INSTANCE.apply(h.visibility());
            case Command.PutInteractiveObject o -> putInteractiveObject(o.namespace(), o.object(), now);
            case Command.RemoveInteractiveObject o -> removeInteractiveObject(o.namespace(), o.id());
            case Command.ShowScreenParticles p -> screenParticles(p.namespace(), p.particles(), now);
            case Command.SetWorldVisual v -> WorldVisualController.INSTANCE.apply(v.namespace(), v.visual(), now);
            case Command.ResetWorldVisual v -> WorldVisualController.INSTANCE.reset(v.namespace(), now);
            case Command.SetVhsEffect e -> VhsEffectRenderer.INSTANCE.set(e.namespace(), e.effect());
            case Command.ResetVhsEffect e -> VhsEffectRenderer.INSTANCE.reset(e.namespace());
            case Command.PutNavigationRoute p -> putRoute(p.namespace(), p.route(), now);
            case Command.RemoveNavigationRoute r -> removeRoute(r.namespace(), r.id());
            case Command.PlayMedia p -> media.play(p.namespace(), p.media());
            case Command.PlayMediaWithLayout p -> media.play(p.namespace(), p.media(), p.layout());
            case Command.StopMedia s -> media.stop(s.namespace(), s.id());
        }
    }

    /**
     * Prunes first, then rebuilds the namespace-then-id ordered cache only if something changed.
     * Callers get the shared internal list, which the next call may rewrite.
     */
    public List<AnimatedHighlight> highlights(long now) {
        pruneHighlights(now);
        if (highlightSortDirty) {
            sortedHighlights.clear();
            sortedHighlights.addAll(highlights.values());
            sortedHighlights.sort(Comparator.comparing((AnimatedHighlight h) -> h.key().namespace())
                    .thenComparing(h -> h.key().id()));
            highlightSortDirty = false;
        }
        return sortedHighlights;
    }

    /**
     * Returns an immutable snapshot in hash-map order with no sorting. An object whose ttlMillis
     * is zero or negative never expires here.
     */
    public List<InteractiveObjectEntry> interactiveObjects(long now) {
        interactiveObjects.entrySet().removeIf(entry ->
                entry.getValue().finished(now));
        return List.copyOf(interactiveObjects.values());
    }

    public int resets() { return resets; }

    /**
     * Same snapshot pattern as interactiveObjects. Routes with a non-positive ttl stay until they
     * are removed, cleared or evicted by putRoute.
     */
    public List<TimedRoute> routes(long now) {
        routes.entrySet().removeIf(entry -> entry.getValue().finished(now));
        return List.copyOf(routes.values());
    }

    /**
     * The snapshot keeps insertion order, oldest burst first.
     */
    public List<TimedScreenParticles> screenParticles(long now) {
        screenParticles.removeIf(value -> value.finished(now));
        return List.copyOf(screenParticles);
    }

    /**
     * expire(now) runs on every entry before the finished check, so an entry can update its own
     * state for this time. Only entries that then report finished are removed, and each removal
     * marks the sort dirty.
     */
    private void pruneHighlights(long now) {
        var iterator = highlights.entrySet().iterator();
        while (iterator.hasNext()) {
            AnimatedHighlight entry = iterator.next().getValue();
            entry.expire(now);
            if (!entry.finished(now)) continue;
            iterator.remove();
            highlightSortDirty = true;
        }
    }

    /**
     * Sorts by z position ascending, then namespace, then id, so elements with equal z keep a
     * stable order between frames. Elements in a removal animation stay in the list until they are
     * pruned.
     */
    public List<AnimatedElement> elements(long now) {
        pruneElements(now);
        if (sortDirty) {
            sorted.clear();
            sorted.addAll(elements.values());
            sorted.sort(Comparator
                    .comparingInt((AnimatedElement e) -> e.current().meta().position().z())
                    .thenComparing(e -> e.key().namespace())
                    .thenComparing(e -> e.key().id()));
            sortDirty = false;
        }
        return sorted;
    }

    /**
     * Dropping an element also drops its button and boss bar debounce records.
     */
    private void pruneElements(long now) {
        var iterator = elements.entrySet().iterator();
        while (iterator.hasNext()) {
            AnimatedElement entry = iterator.next().getValue();
            entry.expire(now);
            if (!entry.finished(now)) continue;
            iterator.remove();
            forgetElement(entry.key());
            sortDirty = true;
        }
    }

    /**
     * Public getter that also prunes; apply calls it only for that pruning. Each expired
     * notification's click records go with it. The live list is returned, not a copy.
     */
    public List<TimedNotification> notifications(long now) {
        var iterator = notifications.iterator();
        while (iterator.hasNext()) {
            TimedNotification notification = iterator.next();
            if (!notification.finished(now)) continue;
            iterator.remove();
            forget(
                    Wire.ClickSource.NOTIFICATION,
                    notification.value.namespace(),
                    notification.value.id()
            );
        }
        return notifications;
    }

    /**
     * Effects carry no click state, so a plain removeIf is enough.
     */
    public List<TimedEffect> effects(long now) {
        effects.removeIf(value -> value.finished(now));
        return effects;
    }

    public List<TimedAdvancedEffect> advancedEffects(long now) {
        advancedEffects.removeIf(value -> value.finished(now));
        return advancedEffects;
    }

    /**
     * Clears the title once its whole elapsed milliseconds reach totalMillis and drops its click
     * records. Returns null when no title is showing.
     */
    public TimedTitle title(long now) {
        if (title != null && title.finished(now)) {
            forget(Wire.ClickSource.TITLE, title.value.namespace(), title.value.id());
            title = null;
        }
        return title;
    }

    public TextCache text() {
        return textCache;
    }

    /**
     * Call once before drawing, then button for each clickable area in draw order, because click
     * treats later hitboxes as lying on top.
     */
    public void beginFrame() {
        hitboxes.clear();
    }

    public void button(Hitbox hitbox) {
        hitboxes.add(hitbox);
    }

    /**
     * Only mouse buttons 0 to 2 count. Returns true whenever a hitbox contains the point, even if
     * the click was debounced, so the caller still consumes it. Example: on one button, clicks at
     * 0 ms and 50 ms send one action. A third click at 130 ms is sent, because the swallowed click
     * did not update the stored time and 130 - 0 ≥ 120.
     */
    public boolean click(double mouseX, double mouseY, int button) {
        if (button < 0 || button > 2) return false;
        // Topmost hitbox (last registered) takes the click; repeated clicks within the debounce window are swallowed.
        for (int i = hitboxes.size() - 1; i >= 0; i--) {
            Hitbox hitbox = hitboxes.get(i);
            if (!hitbox.contains(mouseX, mouseY)) continue;
            ClickKey key = new ClickKey(
                    hitbox.namespace,
                    hitbox.source,
                    hitbox.containerId,
                    hitbox.buttonId,
                    hitbox.revision
            );
            long now = System.nanoTime();
            long previous = lastClicks.getOrDefault(key, 0L);
            // A stored 0 doubles as "never clicked".
            if (previous == 0L || now - previous >= CLICK_DEBOUNCE_NANOS) {
                lastClicks.put(key, now);
                actions.send(
                        hitbox.namespace,
                        hitbox.source,
                        hitbox.containerId,
                        hitbox.buttonId,
                        hitbox.revision,
                        button
                );
            }
            return true;
        }
        return false;
    }

    /**
     * Wipes all scene state and also resets every global controller and both sinks, so its effect
     * reaches well beyond this object. Menu blur is switched off last, after the VHS renderer has
     * been cleared.
     */
    public void reset() {
        elements.clear();
        sorted.clear();
        notifications.clear();
        effects.clear();
        advancedEffects.clear();
        highlights.clear();
        sortedHighlights.clear();
        interactiveObjects.clear();
        routes.clear();
        screenParticles.clear();
        hitboxes.clear();
        lastClicks.clear();
        textCache.clear();
        playerSkins.clear();
        title = null;
        sortDirty = false;
        highlightSortDirty = false;
        resets++;
        images.reset();
        media.reset();
        InputController.INSTANCE.reset();
        CameraController.INSTANCE.reset();
        CameraShakeController.INSTANCE.reset();
        KeyRestrictionController.INSTANCE.reset();
        HudVisibilityController.INSTANCE.reset();
        WorldVisualController.INSTANCE.reset();
        VhsEffectRenderer.INSTANCE.clear();
        RouteRenderer.INSTANCE.reset();
        VhsEffectRenderer.INSTANCE.setMenuBlur(false);
    }

    /**
     * Also counts marker elements that are still playing their removal animation. The result is
     * pushed into the VHS renderer's menu blur as a side effect of the query.
     */
    public boolean menuActive() {
        boolean active = elements.keySet().stream().anyMatch(key ->
                MENU_MARKER_ID.equals(key.id));
        VhsEffectRenderer.INSTANCE.setMenuBlur(active);
        return active;
    }

    /**
     * Re-putting an existing id updates the entry in place through current.update rather than
     * creating a new one. Debounce records for the id are cleared first, so the replaced content's
     * buttons react to the very next click. Room is made only for a new key.
     */
    private void put(String namespace, Wire.Element value, long now) {
        Key key = new Key(namespace, value.meta().id());
        forgetElement(key);
        AnimatedElement current = elements.get(key);
        if (current == null) {
            makeRoomForElement();
            elements.put(key, new AnimatedElement(key, value, now));
        }
        else {
            current.update(value, now);
        }
        sortDirty = true;
    }

    /**
     * Starts the element's removal animation instead of deleting it; pruneElements deletes it once
     * finished. The same namespace and id also removes a matching notification at once. An unknown
     * id does nothing to elements.
     */
    private void remove(String namespace, String id, long now) {
        Key key = new Key(namespace, id);
        AnimatedElement element = elements.get(key);
        if (element != null) element.remove(now);
        notifications.removeIf(value ->
                value.value.namespace().equals(namespace) && value.value.id().equals(id));
        forget(Wire.ClickSource.NOTIFICATION, namespace, id);
        forgetElement(key);
    }

    /**
     * Mirrors put for world highlights, which have no click state to forget.
     */
    private void putHighlight(String namespace, Wire.WorldHighlight value, long now) {
        Key key = new Key(namespace, value.id());
        AnimatedHighlight current = highlights.get(key);
        if (current == null) {
            makeRoomForHighlight();
            highlights.put(key, new AnimatedHighlight(key, value, now));
        } else {
            current.update(value, now);
        }
        highlightSortDirty = true;
    }

    /**
     * Only starts removal; the highlight leaves the map when pruneHighlights sees it finished.
     */
    private void removeHighlight(String namespace, String id, long now) {
        AnimatedHighlight value = highlights.get(new Key(namespace, id));
        if (value != null) value.remove(now);
    }

    /**
     * Always replaces the whole entry, so each put resets hover, press state and the ttl start
     * time. No eviction happens here; validateCapacity is the only check on the count.
     */
    private void putInteractiveObject(
            String namespace,
            Wire.InteractiveObject value,
            long now
    ) {
        interactiveObjects.put(
                new Key(namespace, value.id()),
                new InteractiveObjectEntry(
                        new Key(namespace, value.id()),
                        value,
                        now
                )
        );
    }

    /**
     * Evicts before inserting to stay under the global and per-namespace limits. The evicted entry
     * is the first matching key in HashMap iteration order. Replacing an existing key never
     * evicts. The route is also passed to RouteRenderer.put.
     */
    private void putRoute(String namespace, Wire.NavigationRoute value, long now) {
        Key key = new Key(namespace, value.id());
        routes.entrySet().removeIf(entry -> entry.getValue().finished(now));
        if (!routes.containsKey(key) && routes.size() >= MAX_ROUTES) {
            routes.remove(routes.keySet().iterator().next());
        }
        if (!routes.containsKey(key)) {
            long namespaceCount = routes.keySet().stream()
                    .filter(k -> k.namespace.equals(namespace))
                    .count();
            if (namespaceCount >= MAX_ROUTES_PER_NAMESPACE) {
                routes.keySet().stream()
                        .filter(k -> k.namespace.equals(namespace))
                        .findFirst()
                        .ifPresent(routes::remove);
            }
        }
        routes.put(key, new TimedRoute(key, value, now));
        RouteRenderer.INSTANCE.put(namespace, value, now);
    }

    /**
     * Removes the route both here and from RouteRenderer, keeping the two in step.
     */
    private void removeRoute(String namespace, String id) {
        routes.remove(new Key(namespace, id));
        RouteRenderer.INSTANCE.remove(namespace, id);
    }

    private void removeInteractiveObject(String namespace, String id) {
        interactiveObjects.remove(new Key(namespace, id));
    }

    /**
     * A burst with the same id in the namespace is replaced. Otherwise, with 12 live bursts, the
     * first one added is dropped to make room.
     */
    private void screenParticles(
            String namespace,
            Wire.ScreenParticles value,
            long now
    ) {
        screenParticles.removeIf(existing ->
                existing.value().id().equals(value.id())
                        && existing.namespace().equals(namespace)
        );
        if (screenParticles.size() >= MAX_EFFECTS) {
            screenParticles.removeFirst();
        }
        screenParticles.add(new TimedScreenParticles(namespace, value, now));
    }

    /**
     * Holds an interactive object plus pointer state that callers set through hovered(boolean) and
     * press(long).
     */
    public static final class InteractiveObjectEntry {
        private final Key key;
        private Wire.InteractiveObject value;
        private final long startedAt;
        private boolean hovered;
        private long pressedUntil;

        private InteractiveObjectEntry(
                Key key,
                Wire.InteractiveObject value,
                long startedAt
        ) {
            this.key = key;
            this.value = value;
            this.startedAt = startedAt;
        }

        public Key key() { return key; }

        public Wire.InteractiveObject value() { return value; }

        public boolean hovered() { return hovered; }

        public boolean pressed(long now) {
            return now < pressedUntil;
        }

        public void hovered(boolean value) { hovered = value; }

        /**
         * Press feedback lasts 180 ms: press at t makes pressed(now) true until t + 180,000,000
         * ns.
         */
        public void press(long now) {
            pressedUntil = now + 180_000_000L;
        }

        /**
         * A ttlMillis of 0 or less means no expiry. Otherwise, for example, a ttl of 5000 expires
         * 5,000,000,000 ns after startedAt.
         */
        boolean finished(long now) {
            return value.ttlMillis() > 0
                    && now - startedAt >= value.ttlMillis() * 1_000_000L;
        }
    }

    public record TimedScreenParticles(
            String namespace,
            Wire.ScreenParticles value,
            long startedAt
    ) {
        /**
         * Fraction of the burst elapsed: 250 ms into a 1000 ms burst gives 0.25 before
         * AnimatedElement.clamp.
         */
        public float life(long now) {
            return AnimatedElement.clamp(
                    (now - startedAt) / (value.durationMillis() * 1_000_000F)
            );
        }

        boolean finished(long now) {
            return now - startedAt >= value.durationMillis() * 1_000_000L;
        }
    }

    public record TimedRoute(
            Key key,
            Wire.NavigationRoute value,
            long startedAt
    ) {
        public boolean finished(long now) {
            return value.ttlMillis() > 0
                    && now - startedAt >= value.ttlMillis() * 1_000_000L;
        }
    }

    /**
     * The texture is preloaded under the asset id "skin." + UUID in the namespace, and only the
     * model choice is kept here. Removing before putting moves the player's key to the end of the
     * LinkedHashMap, marking it as the latest override.
     */
    private void setPlayerSkin(String namespace, Wire.PlayerSkin skin) {
        images.preloadSkin(namespace, skinAssetId(skin.playerId()), skin.texture());
        SkinKey key = new SkinKey(namespace, skin.playerId());
        playerSkins.remove(key);
        playerSkins.put(key, new SkinOverride(skin.model()));
    }

    /**
     * Drops the override and releases the texture under the same asset id that setPlayerSkin
     * preloaded.
     */
    private void resetPlayerSkin(String namespace, UUID playerId) {
        playerSkins.remove(new SkinKey(namespace, playerId));
        images.release(namespace, skinAssetId(playerId));
    }

    /**
     * Returns vanilla unchanged unless some namespace set a skin for this player. The entries are
     * copied to a list so they can be walked backward. If the latest override's texture is not
     * ready (skinTexture returns null), vanilla is returned without trying older overrides.
     * Otherwise the result keeps vanilla's comp_1627 and comp_1628 and substitutes the texture and
     * model.
     */
    public class_8685 playerSkin(
            UUID playerId,
            class_8685 vanilla
    ) {
        List<Map.Entry<SkinKey, SkinOverride>> overrides = new ArrayList<>(playerSkins.entrySet());
        // Most recently set override for this player wins.
        for (int i = overrides.size() - 1; i >= 0; i--) {
            Map.Entry<SkinKey, SkinOverride> entry = overrides.get(i);
            if (!entry.getKey().playerId().equals(playerId)) continue;
            class_2960 texture = images.skinTexture(
                    entry.getKey().namespace(),
                    skinAssetId(playerId)
            );
            if (texture == null) return vanilla;
            // SLIM maps to class_7920.field_41122; any other model maps to field_41123.
            class_7920 model = entry.getValue().model() ==
                    Wire.PlayerSkinModel.SLIM
                    ? class_7920.field_41122
                    : class_7920.field_41123;
            return class_8685.method_74884(
                    new class_12079.class_10726(texture, texture),
                    vanilla.comp_1627(),
                    vanilla.comp_1628(),
                    model
            );
        }
        return vanilla;
    }

    private static String skinAssetId(UUID playerId) {
        return "skin." + playerId;
    }

    /**
     * Removes everything in the namespace at once, with no removal animations, and clears that
     * namespace in every controller and sink. Both sort flags are set even if nothing was removed.
     */
    private void clear(String namespace) {
        elements.entrySet().removeIf(entry -> entry.getKey().namespace.equals(namespace));
        notifications.removeIf(value -> value.value.namespace().equals(namespace));
        effects.removeIf(value -> value.value.namespace().equals(namespace));
        advancedEffects.removeIf(value -> value.value.namespace().equals(namespace));
        highlights.entrySet().removeIf(entry -> entry.getKey().namespace.equals(namespace));
        interactiveObjects.entrySet().removeIf(entry -> entry.getKey().namespace.equals(namespace));
        routes.entrySet().removeIf(entry -> entry.getKey().namespace.equals(namespace));
        screenParticles.removeIf(value -> value.namespace().equals(namespace));
        CameraController.INSTANCE.clear(namespace);
        CameraShakeController.INSTANCE.clear(namespace);
        WorldVisualController.INSTANCE.clear(namespace);
        VhsEffectRenderer.INSTANCE.reset(namespace);
        RouteRenderer.INSTANCE.clear(namespace);
        if (title != null && title.value.namespace().equals(namespace)) title = null;
        lastClicks.keySet().removeIf(key -> key.namespace.equals(namespace));
        playerSkins.keySet().removeIf(key -> key.namespace.equals(namespace));
        images.clear(namespace);
        media.clear(namespace);
        sortDirty = true;
        highlightSortDirty = true;
    }

    /**
     * An empty id turns off de-duplication. A non-empty id replaces an older notification with the
     * same namespace and id. With 8 live notifications, the first one added is dropped, with its
     * click records, before the new one is added.
     */
    private void notification(Wire.Notification value, long now) {
        if (!value.id().isEmpty()) {
            notifications.removeIf(current ->
                    current.value.namespace().equals(value.namespace())
                            && current.value.id().equals(value.id()));
            forget(Wire.ClickSource.NOTIFICATION, value.namespace(), value.id());
        }
        if (notifications.size() >= MAX_NOTIFICATIONS) {
            TimedNotification removed = notifications.removeFirst();
            forget(Wire.ClickSource.NOTIFICATION, removed.value.namespace(), removed.value.id());
        }
        notifications.add(new TimedNotification(value, now));
    }

    /**
     * Forgets the previous title's click records before replacing it, so its buttons don't
     * debounce the new title's buttons.
     */
    private void title(Wire.Title value, long now) {
        if (title != null) forget(Wire.ClickSource.TITLE, title.value.namespace(), title.value.id());
        title = new TimedTitle(value, now);
    }

    private void effect(Wire.Effect value, long now) {
        makeEffectRoom();
        effects.add(new TimedEffect(value, now));
    }

    private void advancedEffect(Wire.AdvancedEffect value, long now) {
        makeEffectRoom();
        advancedEffects.add(new TimedAdvancedEffect(value, now));
    }

    /**
     * Each list is in insertion order, so its first entry started earliest. Example: 7 plain and 5
     * advanced effects make 12; if the first advanced effect started after the first plain one,
     * the plain one is dropped. Equal start times drop from the plain list.
     */
    private void makeEffectRoom() {
        if (effects.size() + advancedEffects.size() < MAX_EFFECTS) return;
        // Drop the oldest effect across both lists.
        if (!advancedEffects.isEmpty()
                && (effects.isEmpty()
                || effects.getFirst().startedAt > advancedEffects.getFirst().startedAt)) {
            advancedEffects.removeFirst();
        } else {
            effects.removeFirst();
        }
    }

    // Simulates the batch and rejects it before anything is applied if any limit would be exceeded.
    private void validateCapacity(boolean reset, List<Command> commands) {
        Set<Key> future = new HashSet<>();
        if (!reset) {
            for (var entry : elements.entrySet()) {
                if (!entry.getValue().removing()) future.add(entry.getKey());
            }
        }
        Map<String, Integer> counts = new HashMap<>();
        for (Key key : future) counts.merge(key.namespace, 1, Integer::sum);
        for (Command command : commands) {
            if (command instanceof Command.Put put) {
                Key key = new Key(put.namespace(), put.element().meta().id());
                // A Put of an id already in the set short-circuits and is not counted again.
                // Example: with 1,024 live elements in a namespace, a Put of a new id makes 1,025
                // and throws, while a Put of an existing id passes.
                if (future.add(key)
                        && counts.merge(put.namespace(), 1, Integer::sum)
                        > MAX_ELEMENTS_PER_NAMESPACE) {
                    throw new IllegalArgumentException(
                            "too many elements in namespace " + put.namespace()
                    );
                }
            } else if (command instanceof Command.Remove remove) {
                Key key = new Key(remove.namespace(), remove.id());
                // Removing an unknown id changes nothing. A count that falls to zero deletes the
                // namespace's map entry.
                if (future.remove(key)) {
                    counts.computeIfPresent(
                            remove.namespace(),
                            (ignored, count) -> count == 1 ? null : count - 1
                    );
                }
            } else if (command instanceof Command.Clear clear) {
                future.removeIf(value -> value.namespace.equals(clear.namespace()));
                counts.remove(clear.namespace());
            }
            // Checked after every command, so a batch that goes above 4,096 partway through fails
            // even if later commands would bring it back down.
            if (future.size() > MAX_ELEMENTS) {
                throw new IllegalArgumentException("too many HUD elements");
            }
        }
        Set<Key> futureHighlights = new HashSet<>();
        if (!reset) {
            for (var entry : highlights.entrySet()) {
                if (!entry.getValue().removing()) {
                    futureHighlights.add(entry.getKey());
                }
            }
        }
        Map<String, Integer> highlightCounts = new HashMap<>();
        for (Key key : futureHighlights) {
            highlightCounts.merge(key.namespace, 1, Integer::sum);
        }
        for (Command command : commands) {
            if (command instanceof Command.PutHighlight put) {
                Key key = new Key(put.namespace(), put.highlight().id());
                if (futureHighlights.add(key)
                        && highlightCounts.merge(put.namespace(), 1, Integer::sum)
                        > MAX_HIGHLIGHTS_PER_NAMESPACE) {
                    throw new IllegalArgumentException(
                            "too many world highlights in namespace " + put.namespace()
                    );
                }
            } else if (command instanceof Command.RemoveHighlight remove) {
                Key key = new Key(remove.namespace(), remove.id());
                if (futureHighlights.remove(key)) {
                    highlightCounts.computeIfPresent(
                            remove.namespace(),
                            (ignored, count) -> count == 1 ? null : count - 1
                    );
                }
            } else if (command instanceof Command.Clear clear) {
                futureHighlights.removeIf(value -> value.namespace.equals(clear.namespace()));
                highlightCounts.remove(clear.namespace());
            }
            if (futureHighlights.size() > MAX_HIGHLIGHTS) {
                throw new IllegalArgumentException("too many world highlights");
            }
        }
        Set<Key> futureObjects = new HashSet<>();
        if (!reset) futureObjects.addAll(interactiveObjects.keySet());
        Map<String, Integer> objectCounts = new HashMap<>();
        for (Key key : futureObjects) objectCounts.merge(key.namespace, 1, Integer::sum);
        for (Command command : commands) {
            if (command instanceof Command.PutInteractiveObject put) {
                Key key = new Key(put.namespace(), put.object().id());
                if (futureObjects.add(key)
                        && objectCounts.merge(put.namespace(), 1, Integer::sum)
                        > MAX_OBJECTS_PER_NAMESPACE) {
                    throw new IllegalArgumentException(
                            "too many interactive objects in namespace "
                                    + put.namespace()
                    );
                }
            } else if (command instanceof Command.RemoveInteractiveObject remove) {
                Key key = new Key(remove.namespace(), remove.id());
                if (futureObjects.remove(key)) {
                    objectCounts.computeIfPresent(
                            remove.namespace(),
                            (ignored, count) -> count == 1 ? null : count - 1
                    );
                }
            } else if (command instanceof Command.Clear clear) {
                futureObjects.removeIf(value -> value.namespace.equals(clear.namespace()));
                objectCounts.remove(clear.namespace());
            }
            if (futureObjects.size() > MAX_OBJECTS) {
                throw new IllegalArgumentException("too many interactive objects");
            }
        }
        Set<Key> futureRoutes = new HashSet<>();
        if (!reset) futureRoutes.addAll(routes.keySet());
        Map<String, Integer> routeCounts = new HashMap<>();
        for (Key key : futureRoutes) routeCounts.merge(key.namespace, 1, Integer::sum);
        for (Command command : commands) {
            if (command instanceof Command.PutNavigationRoute put) {
                Key key = new Key(put.namespace(), put.route().id());
                if (futureRoutes.add(key)
                        && routeCounts.merge(put.namespace(), 1, Integer::sum)
                        > MAX_ROUTES_PER_NAMESPACE) {
                    throw new IllegalArgumentException(
                            "too many routes in namespace " + put.namespace()
                    );
                }
            } else if (command instanceof Command.RemoveNavigationRoute remove) {
                Key key = new Key(remove.namespace(), remove.id());
                if (futureRoutes.remove(key)) {
                    routeCounts.computeIfPresent(
                            remove.namespace(),
                            (ignored, count) -> count == 1 ? null : count - 1
                    );
                }
            } else if (command instanceof Command.Clear clear) {
                futureRoutes.removeIf(value -> value.namespace.equals(clear.namespace()));
                routeCounts.remove(clear.namespace());
            }
            if (futureRoutes.size() > MAX_ROUTES) {
                throw new IllegalArgumentException("too many navigation routes");
            }
        }
    }

    /**
     * Frees room only by evicting elements already in their removal animation, in hash-map order,
     * together with their click records; live elements are never evicted. If that frees nothing,
     * IllegalStateException is thrown after the batch's earlier commands have already been
     * applied.
     */
    private void makeRoomForElement() {
        if (elements.size() < MAX_ELEMENTS) return;
        var iterator = elements.entrySet().iterator();
        while (elements.size() >= MAX_ELEMENTS && iterator.hasNext()) {
            var entry = iterator.next();
            if (!entry.getValue().removing()) continue;
            iterator.remove();
            forgetElement(entry.getKey());
        }
        if (elements.size() >= MAX_ELEMENTS) {
            throw new IllegalStateException(
                    "validated HUD scene has no render-state capacity"
            );
        }
    }

    /**
     * Same eviction rule as for elements; highlights have no click records to forget.
     */
    private void makeRoomForHighlight() {
        if (highlights.size() < MAX_HIGHLIGHTS) return;
        var iterator = highlights.entrySet().iterator();
        while (highlights.size() >= MAX_HIGHLIGHTS && iterator.hasNext()) {
            var entry = iterator.next();
            if (!entry.getValue().removing()) continue;
            iterator.remove();
        }
        if (highlights.size() >= MAX_HIGHLIGHTS) {
            throw new IllegalStateException(
                    "validated scene has no world-highlight capacity"
            );
        }
    }

    /**
     * An element id serves as the container id for both BUTTON and BOSS_BARS clicks, so both
     * sources are purged.
     */
    private void forgetElement(Key key) {
        forget(Wire.ClickSource.BUTTON, key.namespace, key.id);
        forget(Wire.ClickSource.BOSS_BARS, key.namespace, key.id);
    }

    /**
     * Removes every record for this source, namespace and container, across all button ids and
     * revisions. An empty container id returns at once, so records with an empty containerId stay
     * until clear or reset.
     */
    private void forget(Wire.ClickSource source, String namespace, String containerId) {
        if (containerId.isEmpty()) return;
        lastClicks.keySet().removeIf(key -> key.source == source
                && key.namespace.equals(namespace)
                && key.containerId.equals(containerId));
    }

    /**
     * Shared identity for elements, highlights, objects and routes; record equality lets it serve
     * as a map key.
     */
    public record Key(String namespace, String id) { }

    public record TimedNotification(Wire.Notification value, long startedAt) {
        public long elapsedMillis(long now) { return Math.max(0L, (now - startedAt) / 1_000_000L); }

        /**
         * Example: a 3000 ms notification at 1200 ms elapsed has 1800 ms left. After expiry the
         * value floors at 0.
         */
        public long remainingMillis(long now) {
            return Math.max(0L, value.durationMillis() - elapsedMillis(now));
        }

        public float life(long now) {
            return AnimatedElement.clamp((float) (now - startedAt) / AnimatedElement.nanos(value.durationMillis()));
        }

        boolean finished(long now) { return now - startedAt >= AnimatedElement.nanos(value.durationMillis()); }
    }

    public record TimedEffect(Wire.Effect value, long startedAt) {
        public float life(long now) {
            return AnimatedElement.clamp((float) (now - startedAt) / AnimatedElement.nanos(value.durationMillis()));
        }

        boolean finished(long now) { return now - startedAt >= AnimatedElement.nanos(value.durationMillis()); }
    }

    public record TimedAdvancedEffect(Wire.AdvancedEffect value, long startedAt) {
        public float life(long now) {
            return AnimatedElement.clamp((float) (now - startedAt) / AnimatedElement.nanos(value.durationMillis()));
        }

        public long elapsedMillis(long now) { return Math.max(0L, (now - startedAt) / 1_000_000L); }

        boolean finished(long now) { return now - startedAt >= AnimatedElement.nanos(value.durationMillis()); }
    }

    public record TimedTitle(Wire.Title value, long startedAt) {
        public long elapsedMillis(long now) { return Math.max(0L, (now - startedAt) / 1_000_000L); }

        /**
         * Compares whole elapsed milliseconds, so a totalMillis of 0 finishes on the next check.
         */
        boolean finished(long now) { return elapsedMillis(now) >= value.totalMillis(); }
    }

    public record Hitbox(
            String namespace,
            Wire.ClickSource source,
            String containerId,
            String buttonId,
            long revision,
            float x,
            float y,
            float width,
            float height
    ) {
        /**
         * Half-open rectangle: x 10 with width 20 accepts mouseX from 10 up to, but not including,
         * 30.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    /**
     * Revision is part of the key, so a button re-sent with a new revision is not debounced by
     * clicks on the old one.
     */
    private record ClickKey(
            String namespace,
            Wire.ClickSource source,
            String containerId,
            String buttonId,
            long revision
    ) { }

    private record SkinKey(String namespace, UUID playerId) { }

    private record SkinOverride(Wire.PlayerSkinModel model) { }

    @FunctionalInterface
    public interface ActionSink {
        void send(
                String namespace,
                Wire.ClickSource source,
                String containerId,
                String buttonId,
                long revision,
                int button
        );
    }

    public interface ImageSink {
        /**
         * Ignores every call and keeps the default null skinTexture, so no skin override ever
         * takes effect through it.
         */
        ImageSink NONE = new ImageSink() {
            @Override public void preload(String namespace, String id, Wire.ImageAsset image) { }

            @Override public void release(String namespace, String id) { }

            @Override public void clear(String namespace) { }

            @Override public void reset() { }
        };

        void preload(String namespace, String id, Wire.ImageAsset image);

        /**
         * By default skins go through the ordinary preload; an implementation may override this to
         * handle skins on their own.
         */
        default void preloadSkin(String namespace, String id, Wire.ImageAsset image) {
            preload(namespace, id, image);
        }

        void release(String namespace, String id);

        void clear(String namespace);

        void reset();

        /**
         * Null means no texture is ready, which makes playerSkin fall back to the vanilla value.
         */
        default class_2960 skinTexture(String namespace, String id) {
            return null;
        }
    }

    public interface MediaSink {
        /**
         * Ignores playback; its layout overload forwards to play without the layout.
         */
        MediaSink NONE = new MediaSink() {
            @Override public void play(String namespace, Wire.Media media) { }

            @Override
            public void play(
                    String namespace,
                    Wire.Media media,
                    Wire.MediaLayout layout
            ) {
                play(namespace, media);
            }

            @Override public void stop(String namespace, String id) { }

            @Override public void clear(String namespace) { }

            @Override public void reset() { }
        };

        void play(String namespace, Wire.Media media);

        /**
         * Drops the layout and plays the media as if none were given.
         */
        default void play(
                String namespace,
                Wire.Media media,
                Wire.MediaLayout layout
        ) {
            play(namespace, media);
        }

        void stop(String namespace, String id);

        void clear(String namespace);

        void reset();
    }
}
