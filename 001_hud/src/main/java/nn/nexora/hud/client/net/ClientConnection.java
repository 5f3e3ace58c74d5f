/*
 * Drives the client side of one HUD session. receive decodes each packet and routes server hellos,
 * update batches and skin asset transfers. The click, key press and object action senders only
 * emit while a session is active and the matching capability bit was accepted. A hello negotiates
 * a version, masks capabilities, starts a fresh session and replies, and batches then pass through
 * a SequenceGuard before HudState applies them. A bad packet or batch during a session clears
 * local state and enters a resync mode, which tick and later batches keep retrying at a throttled
 * rate. tick also drops the session once the channel can no longer send, and it reports changed
 * skin readiness to the server.
 */
package nn.nexora.hud.client.net;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import nn.nexora.hud.NxHudMod;
import nn.nexora.hud.client.input.KeyRestrictionController;
import nn.nexora.hud.client.state.HudState;
import nn.nexora.hud.net.MainPayload;
import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Features;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.PacketCodec;
import nn.nexora.hud.protocol.Protocol;
import nn.nexora.hud.protocol.ProtocolException;
import nn.nexora.hud.protocol.SequenceGuard;
import nn.nexora.hud.protocol.Wire;

/// Tracks the server handshake and applies sequenced, capability-checked update batches.
public final class ClientConnection {
    /**
     * Throttle windows in nanoseconds, compared against the injected clock: warnings at most once
     * every 5 s, resync requests and hello replies at most once every 0.5 s.
     */
    private static final long WARNING_INTERVAL_NANOS = 5_000_000_000L;
    private static final long RESYNC_INTERVAL_NANOS = 500_000_000L;
    private static final long HELLO_REPLY_INTERVAL_NANOS = 500_000_000L;
    private final SequenceGuard sequences = new SequenceGuard();
    private final HudState state;
    private final String clientVersion;
    private final MessageSink outbound;
    private final BooleanSupplier channelAvailable;
    private final LongSupplier clock;
    /**
     * Zero together with active false is the no-session state that reset restores.
     */
    private long sessionId;
    private long capabilities;
    private int protocolVersion;
    /**
     * Timestamps of the last warning, resync request and hello reply, where zero means never, so
     * the first event after a reset always goes through.
     */
    private long lastWarning;
    private long lastResync;
    private long lastHelloReply;
    private boolean active;
    /**
     * Set once local state was discarded after a rejected or out-of-order batch; while set, only
     * reset batches are applied and asset chunks are ignored.
     */
    private boolean needsResync;
    private SkinAssets skinAssets = SkinAssets.NONE;
    /**
     * Skins applied in this session, keyed by namespace and player, each with the last status
     * reported; insertion order decides which entries tick reports first under its budget.
     */
    private final Map<SkinKey, SkinReceipt> skins = new LinkedHashMap<>();

    /// Installs the handler for skin asset transfers.
    public void setSkinAssets(SkinAssets assets) {
        // The new handler is not configured here; it receives configure on the next hello or on a
        // reset that is not skipped.
        this.skinAssets = Objects.requireNonNull(assets, "assets");
    }

    /// Uses the Fabric networking client sink.
    public ClientConnection(HudState state, String clientVersion) {
        // Production wiring: messages are encoded with PacketCodec and wrapped in MainPayload,
        // availability is whether that payload type can be sent, and time comes from
        // System.nanoTime.
        this(
                state,
                clientVersion,
                message -> ClientPlayNetworking.send(new MainPayload(PacketCodec.encode(message))),
                () -> ClientPlayNetworking.canSend(MainPayload.TYPE),
                System::nanoTime
        );
    }

    /**
     * Package-private so tests can inject the sink, the availability check and the clock; every
     * argument must be non-null.
     */
    ClientConnection(HudState state,
                     String clientVersion,
                     MessageSink outbound,
                     BooleanSupplier channelAvailable,
                     LongSupplier clock) {
        this.state = Objects.requireNonNull(state, "state");
        this.clientVersion = Objects.requireNonNull(clientVersion, "clientVersion");
        this.outbound = Objects.requireNonNull(outbound, "outbound");
        this.channelAvailable = Objects.requireNonNull(channelAvailable, "channelAvailable");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /// Consumes one Fabric payload.
    public void receive(byte[] packet) {
        try {
            Message message = PacketCodec.decode(packet);
            // Asset chunks and errors are forwarded only when they carry the current session id
            // and transfer was negotiated.
            switch (message) {
                case Message.ServerHello hello -> hello(hello);
                case Message.Batch batch -> batch(batch);
                case Message.SkinAssetChunk chunk -> {
                    if (assetSession(chunk.sessionId())) skinAssets.chunk(chunk);
                }
                case Message.SkinAssetError error -> {
                    if (assetSession(error.sessionId())) skinAssets.failed(error.sha256(), error.reason());
                }
                // Any other decoded message is a client-to-server type.
                default -> warn("server sent a client-only message");
            }
        } catch (ProtocolException | RuntimeException exception) {
            // Warnings are rate-limited, so a stream of bad packets logs at most once per 5 s.
            warn(exception.getMessage() == null ? "invalid packet" : exception.getMessage());
            // Without an active session there is nothing to resync, so the bad packet is only
            // logged.
            if (active) requestResync();
        }
    }

    /// Sends one click when HUD interaction was negotiated.
    public void action(String namespace,
                       Wire.ClickSource source,
                       String containerId,
                       String buttonId,
                       long revision,
                       int mouseButton) {
        if (!active || (capabilities & Features.INTERACTION) == 0) return;
        send(new Message.Action(sessionId, namespace, source, containerId, buttonId, revision, mouseButton));
    }

    /// Sends one captured key notification when the negotiated scope opted in.
    public void playerPress(KeyRestrictionController.KeyEvent event) {
        if (!active || (capabilities & Features.KEY_PRESS_REPORTS) == 0) return;
        send(new Message.PlayerPress(
                sessionId,
                event.keyCode(),
                event.scanCode(),
                event.modifiers(),
                event.action()
        ));
    }

    /// Sends one object action when object actions were negotiated.
    public void objectAction(String namespace, String id, Wire.ObjectAction action) {
        if (!active || (capabilities & Features.OBJECT_ACTION_REPORTS) == 0) return;
        send(new Message.ObjectAction(sessionId, namespace, id, action));
    }

    /// Drops the session when the channel closes, repeats pending resync requests and reports changed skin states.
    public void tick() {
        if (!active) return;
        // A closed channel ends the session; reset clears state and hides server-owned objects.
        if (!channelAvailable.getAsBoolean()) {
            reset();
            return;
        }
        // While resyncing, only the throttled Resync request runs, and skin transfers and status
        // reports wait until a reset batch is applied.
        if (needsResync) {
            sendResyncIfDue();
            return;
        }
        skinAssets.tick();
        // At most 32 status reports per tick.
        int budget = 32;
        // Only entries whose status is known and differs from the last one sent are reported;
        // unreported entries keep their old status, so 40 changed skins are reported over two
        // ticks.
        for (Map.Entry<SkinKey, SkinReceipt> entry : skins.entrySet()) {
            if (budget == 0) return;
            SkinKey key = entry.getKey();
            SkinReceipt receipt = entry.getValue();
            // The handler is queried with the id "skin." followed by the player UUID in the skin's
            // namespace.
            AssetStatus status = skinAssets.status(key.namespace(), "skin." + key.playerId());
            if (status == null || status.equals(receipt.sent)) continue;
            send(new Message.SkinStatus(sessionId, key.namespace(), key.playerId(), receipt.sha256, status.ready(), status.reason()));
            // Recording the sent status stops the same status from being reported again on later
            // ticks.
            receipt.sent = status;
            budget--;
        }
    }

    /**
     * Gate for chunks, errors and outgoing asset requests: the id must be the current session's,
     * the session must be active and not resyncing, and transfer must have been negotiated.
     */
    private boolean assetSession(long id) {
        return active
                && !needsResync
                && id == sessionId
                && (capabilities & Features.SKIN_ASSET_TRANSFER) != 0;
    }

    /**
     * Callback handed to the asset handler on hello; because it passes its own sessionId, only the
     * active, not-resyncing and capability conditions can block the request.
     */
    private void requestSkinAsset(String sha256) {
        if (assetSession(sessionId)) send(new Message.SkinAssetRequest(sessionId, sha256));
    }

    /// Whether the current session accepts HUD interaction.
    public boolean interactionAvailable() {
        return active && (capabilities & Features.INTERACTION) != 0;
    }

    /// Clears session state and hides server-owned objects.
    public void reset() {
        // Returns early when already in the default state, so repeated calls do not reset HudState
        // or reconfigure the asset handler again; lastWarning is kept so the warning throttle
        // spans sessions.
        if (!active && sessionId == 0 && capabilities == 0 && !needsResync && sequences.sessionId() == 0) return;
        active = false;
        sessionId = 0;
        capabilities = 0;
        protocolVersion = 0;
        lastResync = 0;
        lastHelloReply = 0;
        needsResync = false;
        sequences.reset();
        state.reset();
        skins.clear();
        // Disables transfers and replaces the request callback with a no-op.
        skinAssets.configure(false, ignored -> {});
    }

    private void hello(Message.ServerHello hello) {
        // A result of zero is treated as no common protocol version, which drops any current
        // session.
        int negotiated = Protocol.negotiate(hello.minimumVersion(), hello.maximumVersion());
        if (negotiated == 0) {
            reset();
            warn("incompatible server protocol range " + hello.minimumVersion() + ".." + hello.maximumVersion());
            return;
        }
        // Keeps only the server bits that are also set in the mask this client advertises in
        // ClientHello.
        long acceptedCapabilities = hello.capabilities() & 0xf7ffffffL;
        // Both scene and batching are required; lacking either drops the session.
        if ((acceptedCapabilities & Features.SCENE) == 0
                || (acceptedCapabilities & Features.BATCHING) == 0) {
            reset();
            warn("server lacks required scene or batching capability");
            return;
        }
        // A repeated hello for the current session only gets a throttled reply, and a hello with
        // changed version or capabilities is ignored with a warning, leaving the session
        // unchanged.
        if (active && hello.sessionId() == sessionId) {
            if (negotiated != protocolVersion || acceptedCapabilities != capabilities) {
                warn("server changed handshake values during a session");
                return;
            }
            replyHello();
            return;
        }

        // A new session id, or no active session, starts over: state, sequence tracking, throttles
        // and skins are cleared before the new values are adopted.
        state.reset();
        sequences.reset();
        lastResync = 0;
        lastHelloReply = 0;
        needsResync = false;
        sessionId = hello.sessionId();
        capabilities = acceptedCapabilities;
        protocolVersion = negotiated;
        active = true;
        skins.clear();
        // The asset handler is enabled only when transfer was negotiated, and its requests come
        // back through requestSkinAsset.
        skinAssets.configure((capabilities & Features.SKIN_ASSET_TRANSFER) != 0, this::requestSkinAsset);
        // Replying after the fields are set makes the ClientHello carry the new session id and
        // version.
        replyHello();
    }

    private void batch(Message.Batch batch) {
        // Batches without a session or for another session are dropped silently.
        if (!active || batch.sessionId() != sessionId) return;
        // While resyncing, only a reset batch can restore state; any other batch just retries the
        // throttled request.
        if (needsResync && !batch.reset()) {
            sendResyncIfDue();
            return;
        }
        // Duplicates are skipped without a warning, and a RESYNC result discards state and asks
        // the server to start over.
        SequenceGuard.Result result = sequences.accept(batch.sessionId(), batch.sequence(), batch.reset());
        if (result == SequenceGuard.Result.DUPLICATE) return;
        if (result == SequenceGuard.Result.RESYNC) {
            requestResync();
            return;
        }
        try {
            // Every command is checked against the negotiated capabilities before state.apply is
            // called.
            for (Command command : batch.commands()) {
                if (!Features.supports(capabilities, command)) {
                    throw new IllegalArgumentException("batch uses a capability absent from the handshake");
                }
            }
            state.apply(batch.reset(), batch.commands());
            // A reset batch replaces the whole scene, so old skin entries are dropped before this
            // batch's own commands are recorded.
            if (batch.reset()) skins.clear();
            // Skins are tracked only from commands that were applied.
            if ((capabilities & Features.SKIN_ASSET_TRANSFER) != 0) for (Command command : batch.commands()) {
                switch (command) {
                    // Putting a new receipt replaces any earlier one for the same key, and its
                    // unset last status makes the new texture's status reported afresh.
                    case Command.SetPlayerSkin set -> {
                        skins.put(
                                new SkinKey(set.namespace(), set.skin().playerId()),
                                new SkinReceipt(set.skin().texture().sha256())
                        );
                    }
                    case Command.ResetPlayerSkin reset -> skins.remove(new SkinKey(reset.namespace(), reset.playerId()));
                    case Command.Clear clear -> skins.keySet().removeIf(key -> key.namespace().equals(clear.namespace()));
                    default -> {}
                }
            }
            // Resync mode ends only after a reset batch was checked and applied without an
            // exception.
            if (batch.reset()) needsResync = false;
        } catch (IllegalArgumentException exception) {
            warn("rejected scene update: " + exception.getMessage());
            requestResync();
        }
    }

    /**
     * The first call of a resync clears HudState and skins; later calls in the same resync only
     * retry the request.
     */
    private void requestResync() {
        if (!needsResync) {
            needsResync = true;
            state.reset();
            skins.clear();
        }
        sendResyncIfDue();
    }

    private void sendResyncIfDue() {
        long now = clock.getAsLong();
        // With the last request at t = 1.0 s, a call at t = 1.3 s sends nothing and a call at t =
        // 1.5 s sends.
        if (!active || (lastResync != 0 && now - lastResync < RESYNC_INTERVAL_NANOS)) return;
        lastResync = now;
        send(new Message.Resync(sessionId, sequences.sequence()));
    }

    private void replyHello() {
        long now = clock.getAsLong();
        if (lastHelloReply != 0 && now - lastHelloReply < HELLO_REPLY_INTERVAL_NANOS) return;
        lastHelloReply = now;
        // Advertises the same capability mask that hello applies to the server's bits.
        send(new Message.ClientHello(
                sessionId,
                protocolVersion,
                0xf7ffffffL,
                clientVersion
        ));
    }

    private void send(Message message) {
        // Messages are dropped silently when the channel cannot send.
        if (!channelAvailable.getAsBoolean()) return;
        try {
            outbound.send(message);
        } catch (ProtocolException | RuntimeException exception) {
            warn("could not encode outgoing packet: " + exception.getMessage());
        }
    }

    private void warn(String message) {
        long now = clock.getAsLong();
        // Warnings inside the 5 s window are discarded, not queued.
        if (lastWarning != 0 && now - lastWarning < WARNING_INTERVAL_NANOS) return;
        lastWarning = now;
        NxHudMod.LOGGER.warn("Ignored nxhud network data: {}", message);
    }

    /// Testable outbound sink abstraction.
    @FunctionalInterface
    interface MessageSink {
        /// Encodes and sends a well-formed protocol message.
        void send(Message message) throws ProtocolException;
    }

    /// Receives skin asset transfers for the current session.
    public interface SkinAssets {
        /// Handler that ignores transfers and reports no status.
        SkinAssets NONE = new SkinAssets() {
            @Override public void configure(boolean enabled, Consumer<String> request) {}
            @Override public void tick() {}
            @Override public void chunk(Message.SkinAssetChunk chunk) {}
            @Override public void failed(String sha256, String reason) {}
            // Returning null makes tick skip every tracked skin.
            @Override public AssetStatus status(String namespace, String id) { return null; }
        };

        /// Enables or disables transfers and sets the request callback.
        void configure(boolean enabled, Consumer<String> request);
        /// Advances pending transfers.
        void tick();
        /// Accepts one transfer chunk.
        void chunk(Message.SkinAssetChunk chunk);
        /// Records a transfer failure reported by the server.
        void failed(String sha256, String reason);
        /// Snapshots one current retained registration, if any.
        AssetStatus status(String namespace, String id);
    }

    /// Local readiness of one skin asset, reported to the server.
    public record AssetStatus(boolean ready, String reason) {}

    private record SkinKey(String namespace, UUID playerId) {}
    /**
     * sha256 is the texture hash echoed in status reports, and sent stays null until the first
     * report.
     */
    private static final class SkinReceipt {
        final String sha256;
        AssetStatus sent;
        SkinReceipt(String sha256) { this.sha256 = sha256; }
    }
}
