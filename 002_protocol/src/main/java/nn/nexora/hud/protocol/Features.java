package nn.nexora.hud.protocol;

/**
 * Capability bits of the handshake. The server offers them in ServerHello and the client answers
 * with those it accepts; a batch may only hold commands whose bit both sides hold.
 */
public final class Features {
    /** Put, Remove and Clear; the client requires it. */
    public static final long SCENE = 1L;
    /**
     * Each constant is a single distinct bit, so a set of capabilities is their bitwise OR.
     */
    public static final long NOTIFICATIONS = 1L << 1;
    public static final long TITLES = 1L << 2;
    /** Clicks on buttons are reported as Action. */
    public static final long INTERACTION = 1L << 3;
    public static final long EFFECTS = 1L << 4;
    public static final long INPUT = 1L << 5;
    /** Sequenced batches; the client requires it. */
    public static final long BATCHING = 1L << 6;
    public static final long ADVANCED_EFFECTS = 1L << 7;
    public static final long IMAGES = 1L << 8;
    public static final long WORLD_HIGHLIGHTS = 1L << 9;
    public static final long CAMERA = 1L << 10;
    public static final long CAMERA_SHAKE = 1L << 11;
    public static final long KEY_RESTRICTIONS = 1L << 12;
    public static final long HUD_VISIBILITY = 1L << 13;
    public static final long INTERACTIVE_OBJECTS = 1L << 14;
    public static final long SCREEN_PARTICLES = 1L << 15;
    public static final long WORLD_VISUAL = 1L << 16;
    /** Captured key presses are reported as PlayerPress. */
    public static final long KEY_PRESS_REPORTS = 1L << 17;
    public static final long NAVIGATION_ROUTES = 1L << 18;
    public static final long MEDIA = 1L << 19;
    /** Object hovers and presses are reported as ObjectAction. */
    public static final long OBJECT_ACTION_REPORTS = 1L << 20;
    public static final long VHS_EFFECT = 1L << 21;
    public static final long PLAYER_SKINS = 1L << 22;
    /** Never granted: the client masks it out of every handshake. */
    public static final long RESERVED = 1L << 27;
    /** Skin textures travel as SkinAssetRequest and SkinAssetChunk instead of HTTPS. */
    public static final long SKIN_ASSET_TRANSFER = 1L << 30;

    /**
     * Holds constants only; never instantiated.
     */
    private Features() {
    }

    /** Whether the negotiated capabilities allow the command. */
    public static boolean supports(long capabilities, Command command) {
        // The switch over the sealed Command has no default, so a new command does not compile
        // until it is given a bit. INTERACTION, BATCHING, KEY_PRESS_REPORTS, OBJECT_ACTION_REPORTS
        // and SKIN_ASSET_TRANSFER gate no command and so never appear here.
        long required = switch (command) {
            case Command.Put ignored -> SCENE;
            case Command.Remove ignored -> SCENE;
            case Command.Clear ignored -> SCENE;
            case Command.Notify ignored -> NOTIFICATIONS;
            case Command.ShowTitle ignored -> TITLES;
            case Command.ShowEffect ignored -> EFFECTS;
            case Command.SetInput ignored -> INPUT;
            case Command.ShowAdvancedEffect ignored -> ADVANCED_EFFECTS;
            case Command.PreloadImage ignored -> IMAGES;
            case Command.ReleaseImage ignored -> IMAGES;
            case Command.PutHighlight ignored -> WORLD_HIGHLIGHTS;
            case Command.RemoveHighlight ignored -> WORLD_HIGHLIGHTS;
            case Command.SetCamera ignored -> CAMERA;
            case Command.StopCamera ignored -> CAMERA;
            case Command.ShakeCamera ignored -> CAMERA_SHAKE;
            case Command.StopCameraShake ignored -> CAMERA_SHAKE;
            case Command.SetKeyRestrictions ignored -> KEY_RESTRICTIONS;
            case Command.SetHudVisibility ignored -> HUD_VISIBILITY;
            case Command.PutInteractiveObject ignored -> INTERACTIVE_OBJECTS;
            case Command.RemoveInteractiveObject ignored -> INTERACTIVE_OBJECTS;
            case Command.ShowScreenParticles ignored -> SCREEN_PARTICLES;
            case Command.SetWorldVisual ignored -> WORLD_VISUAL;
            case Command.ResetWorldVisual ignored -> WORLD_VISUAL;
            case Command.PutNavigationRoute ignored -> NAVIGATION_ROUTES;
            case Command.RemoveNavigationRoute ignored -> NAVIGATION_ROUTES;
            case Command.PlayMedia ignored -> MEDIA;
            case Command.PlayMediaWithLayout ignored -> MEDIA;
            case Command.StopMedia ignored -> MEDIA;
            case Command.SetVhsEffect ignored -> VHS_EFFECT;
            case Command.ResetVhsEffect ignored -> VHS_EFFECT;
            case Command.SetPlayerSkin ignored -> PLAYER_SKINS;
            case Command.ResetPlayerSkin ignored -> PLAYER_SKINS;
        };
        // Every command needs exactly one bit. With SCENE | BATCHING (65) negotiated, Notify needs
        // 2, and 65 & 2 is 0, so it is refused.
        return (capabilities & required) != 0;
    }
}
