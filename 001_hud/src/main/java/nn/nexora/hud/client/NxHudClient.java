/*
 * Client entry point that builds the shared HUD state, image cache, media manager and server
 * connection, then hooks them into Fabric events. Payload bytes from the server are passed to the
 * connection, which is built around the same HudState. Clicks, object actions and key presses go
 * back out through that connection. Each client tick advances the connection, key restrictions and
 * cursor in a fixed order. Joining or leaving a server resets the cursor and connection, and the
 * renderers draw from the same HudState on screens and on either side of vanilla chat.
 */
package nn.nexora.hud.client;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_408;
import net.minecraft.class_8685;

import nn.nexora.hud.NxHudMod;
import nn.nexora.hud.client.input.CursorController;
import nn.nexora.hud.client.input.KeyRestrictionController;
import nn.nexora.hud.client.net.ClientConnection;
import nn.nexora.hud.client.render.HudRenderer;
import nn.nexora.hud.client.render.InteractiveObjectRenderer;
import nn.nexora.hud.client.render.MediaPlaybackManager;
import nn.nexora.hud.client.render.RemoteImageCache;
import nn.nexora.hud.client.render.RouteRenderer;
import nn.nexora.hud.client.render.VhsEffectRenderer;
import nn.nexora.hud.client.render.WorldHighlightRenderer;
import nn.nexora.hud.client.state.HudState;
import nn.nexora.hud.net.MainPayload;
import nn.nexora.hud.protocol.Wire;

public final class NxHudClient implements ClientModInitializer {
  /**
   * Set at the end of the constructor and read by the static skinFor; volatile so that a read from
   * another thread sees the published object.
   */
  private static volatile NxHudClient instance;

  private final RemoteImageCache images = new RemoteImageCache();
  private final MediaPlaybackManager media = new MediaPlaybackManager();
  /**
   * Field initializers run before the constructor body, so connection is still null here; the
   * sendAction reference works because it reads connection only when an action is actually sent.
   */
  private final HudState state = new HudState(this::sendAction, images, media);
  private final ClientConnection connection;

  public NxHudClient() {
    String version = FabricLoader.getInstance().getModContainer(NxHudMod.ID)
        .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
        .orElse("unknown");
    connection = new ClientConnection(state, version);
    connection.setSkinAssets(images);
    // Key presses caught by the restriction controller are forwarded to the server as player
    // presses through this connection.
    KeyRestrictionController.INSTANCE.setSink(connection::playerPress);
    instance = this;
  }

  /**
   * Falls back to the given skin until the client object exists, so callers never need a null
   * check on the result.
   */
  public static class_8685 skinFor(UUID playerId, class_8685 fallback) {
    NxHudClient current = instance;
    return current == null ? fallback : current.state.playerSkin(playerId, fallback);
  }

  @Override
  public void onInitializeClient() {
    CursorController cursor = CursorController.INSTANCE;
    cursor.initialize(state);
    ClientPlayNetworking.registerGlobalReceiver(MainPayload.TYPE, (payload, context) -> {
      byte[] bytes = payload.bytes();
      // The bytes are pulled out on the networking callback, and decoding is deferred to the
      // client thread so that connection and state are only touched there.
      context.client().execute(() -> connection.receive(bytes));
    });
    // Resetting on both join and disconnect keeps cursor and connection state from one server out
    // of the next session.
    ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> { cursor.reset(); connection.reset(); });
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { cursor.reset(); connection.reset(); });
    // The connection ticks first, so the key and cursor steps see the newest state; the cursor is
    // told whether interaction is available on this tick.
    ClientTickEvents.END_CLIENT_TICK.register(client -> {
      connection.tick();
      KeyRestrictionController.INSTANCE.tick(System.nanoTime());
      KeyRestrictionController.INSTANCE.enforcePinnedSlot();
      cursor.tick(client, connection.interactionAvailable());
    });

    HudRenderer renderer = new HudRenderer(state, images, media);
    new WorldHighlightRenderer(state).initialize();
    RouteRenderer.INSTANCE.initialize();
    new InteractiveObjectRenderer(state, connection::objectAction).initialize();
    // Releases resources held by the image cache, media manager and VHS effect when the client
    // shuts down.
    ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
      images.close(); media.close(); VhsEffectRenderer.INSTANCE.close();
    });
    ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
      if (screen instanceof class_408) {
        // The chat screen gets click handling only, no overlay
        ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> !state.click(
            event.comp_4798(), event.comp_4799(), event.method_74245()));
      } else {
        ScreenEvents.afterRender(screen).register((s, context, mouseX, mouseY,
            delta) -> renderer.screenOverlay(context, mouseX, mouseY));
        // allowMouseClick cancels the click when it returns false, so a click consumed by
        // state.click never reaches the screen underneath.
        ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> !state.click(
            event.comp_4798(), event.comp_4799(), event.method_74245()));
      }
    });
    // Attaching before CHAT draws this layer under the chat, and attaching after CHAT on the next
    // call draws the other layer over it.
    HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
        class_2960.method_60655(NxHudMod.ID, "below_chat"), renderer::belowChat);
    HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT,
        class_2960.method_60655(NxHudMod.ID, "above_chat"), renderer::aboveChat);
  }

  private void sendAction(String namespace, Wire.ClickSource source, String id, String action,
      long revision, int button) {
    connection.action(namespace, source, id, action, revision, button);
  }
}
