// Stand-in for the host (Minecraft client): a player list entry: the player's profile and skin.
package net.minecraft;
public class class_640 {
    private final Profile profile;
    private final class_8685 skin;

    public class_640(Profile profile, class_8685 skin) {
        this.profile = profile;
        this.skin = skin;
    }

    public class_8685 method_52810() { return skin; }

    public Profile method_2966() { return profile; }
}
