/*
 * Registers the one MainPayload type and its codec for both server-to-client and client-to-server
 * play traffic, so a single byte-carrying packet serves HUD messages in each direction.
 */
package nn.nexora.hud;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import nn.nexora.hud.net.MainPayload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NxHudMod implements ModInitializer {
  public static final String ID = "nxhud";
  public static final Logger LOGGER = LoggerFactory.getLogger(ID);

  @Override
  public void onInitialize() {
    PayloadTypeRegistry.playS2C().register(MainPayload.TYPE, MainPayload.CODEC);
    PayloadTypeRegistry.playC2S().register(MainPayload.TYPE, MainPayload.CODEC);
  }
}
