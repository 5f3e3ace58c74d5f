// Stand-in for the host (Fabric Loader): the client entrypoint.
package net.fabricmc.api;
public interface ClientModInitializer {
    void onInitializeClient();
}
