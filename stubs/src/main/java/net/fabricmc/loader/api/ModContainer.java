// Stand-in for the host (Fabric Loader): a loaded mod.
package net.fabricmc.loader.api;
public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(ModMetadata metadata) { this.metadata = metadata; }

    public ModMetadata getMetadata() { return metadata; }
}
