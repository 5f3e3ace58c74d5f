// Stand-in for the host (Fabric Loader): a mod version.
package net.fabricmc.loader.api;
public final class Version {
    private final String text;

    public Version(String text) { this.text = text; }

    public String getFriendlyString() { return text; }
}
