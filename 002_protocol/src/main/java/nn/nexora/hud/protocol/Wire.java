/*
 * Validates and normalizes a set of immutable protocol values: nested records for positioned
 * screen elements, notifications, titles, screen effects, world highlights, camera control, media
 * and input restrictions, together with enums and bit-flag constants. Each record's compact
 * constructor passes its components through shared private static helpers (range, finite, text,
 * copy, required and the id, URL and digest checkers). A record that was constructed therefore
 * already holds in-range values. Bad input fails with IllegalArgumentException, or
 * NullPointerException for a missing value. Lists are copied into unmodifiable, size-bounded
 * lists. Records with action buttons tie their id and revision to whether any button is enabled.
 */
package nn.nexora.hud.protocol;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Immutable, size-bounded protocol values. */
public final class Wire {
    /**
     * Mouse buttons get codes just above the base, so left, right and middle are 510, 511 and 512.
     * Since 512 is the top of the 0..512 range that KeyRestrictions accepts for blockedKeys, all
     * three can be blocked alongside ordinary key codes.
     */
    public static final int MOUSE_CODE_BASE = 510;
    public static final int MOUSE_LEFT_CODE = MOUSE_CODE_BASE;
    public static final int MOUSE_RIGHT_CODE = MOUSE_CODE_BASE + 1;
    public static final int MOUSE_MIDDLE_CODE = MOUSE_CODE_BASE + 2;
    /**
     * Style bits for TextRun.flags. The HAS_* bits below do not style text; they declare that the
     * matching colour, shadow or font component carries a value.
     */
    public static final int BOLD = 1;
    public static final int ITALIC = 1 << 1;
    public static final int UNDERLINED = 1 << 2;
    public static final int STRIKETHROUGH = 1 << 3;
    public static final int OBFUSCATED = 1 << 4;
    public static final int HAS_COLOR = 1 << 5;
    public static final int HAS_SHADOW = 1 << 6;
    public static final int HAS_FONT = 1 << 7;
    /**
     * This mask covers bits 0 through 7, which are all eight text flags above. TextRun rejects a
     * flags value with any bit outside it, such as 0x100.
     */
    public static final int TEXT_FLAGS = 0xFF;
    /**
     * Bits 0 to 5 select visual highlight effects. Bits 6 to 8 are grouped as HIGHLIGHT_OPTIONS,
     * and both groups together form HIGHLIGHT_EFFECTS.
     */
    public static final int HIGHLIGHT_GLOW = 1;
    public static final int HIGHLIGHT_FILL = 1 << 1;
    public static final int HIGHLIGHT_TRACER = 1 << 2;
    public static final int HIGHLIGHT_BEAM = 1 << 3;
    public static final int HIGHLIGHT_CORNERS = 1 << 4;
    public static final int HIGHLIGHT_OUTER_SURFACE = 1 << 5;
    public static final int HIGHLIGHT_INTERNAL_LINES = 1 << 6;
    public static final int HIGHLIGHT_ARMOR = 1 << 7;
    public static final int HIGHLIGHT_NO_OUTLINE = 1 << 8;
    public static final int HIGHLIGHT_OPTIONS = HIGHLIGHT_INTERNAL_LINES
            | HIGHLIGHT_ARMOR | HIGHLIGHT_NO_OUTLINE;
    /**
     * This union covers bits 0 through 8 (0x1FF). WorldHighlight rejects an effects value with any
     * higher bit, while zero passes.
     */
    public static final int HIGHLIGHT_EFFECTS = HIGHLIGHT_GLOW | HIGHLIGHT_FILL | HIGHLIGHT_TRACER | HIGHLIGHT_BEAM
            | HIGHLIGHT_CORNERS | HIGHLIGHT_OUTER_SURFACE | HIGHLIGHT_OPTIONS;
    public static final int SHAKE_X = 1;
    public static final int SHAKE_Y = 1 << 1;
    public static final int SHAKE_Z = 1 << 2;
    public static final int SHAKE_ROLL = 1 << 3;
    /**
     * Mask 0xF of all four axes. CameraShake requires a non-empty subset of it.
     */
    public static final int SHAKE_AXES = SHAKE_X | SHAKE_Y | SHAKE_Z | SHAKE_ROLL;
    public static final int ROUTE_BEAM = 1;
    public static final int ROUTE_PATH = 1 << 1;
    public static final int ROUTE_MARKER = 1 << 2;
    /**
     * Mask 0x7 of all route parts. NavigationRoute requires at least one of these bits and no
     * others.
     */
    public static final int ROUTE_PARTS = ROUTE_BEAM | ROUTE_PATH | ROUTE_MARKER;
    public static final int HUD_CROSSHAIR = 1;
    public static final int HUD_HOTBAR = 1 << 1;
    public static final int HUD_HEALTH = 1 << 2;
    public static final int HUD_ARMOR = 1 << 3;
    public static final int HUD_FOOD = 1 << 4;
    public static final int HUD_AIR = 1 << 5;
    public static final int HUD_EXPERIENCE = 1 << 6;
    public static final int HUD_VEHICLE = 1 << 7;
    public static final int HUD_CHAT = 1 << 8;
    public static final int HUD_BOSS_BARS = 1 << 9;
    public static final int HUD_PLAYER_LIST = 1 << 10;
    public static final int HUD_VIGNETTE = 1 << 11;
    /**
     * Shifting the highest HUD bit left once and subtracting one sets every lower bit: (2048 << 1)
     * - 1 = 4095 = 0xFFF, which covers all twelve HUD_* bits. A part added above HUD_VIGNETTE must
     * also replace it here, or HudVisibility will reject the new bit.
     */
    public static final int HUD_PARTS = (HUD_VIGNETTE << 1) - 1;
    /**
     * Ids allow mixed case and are 1 to 64 characters long. Every check uses matches(), so the
     * whole string must fit the pattern, not just a part of it.
     */
    private static final Pattern ID = Pattern.compile("[a-zA-Z0-9_.-]{1,64}");
    /**
     * Unlike ids, namespaces are lowercase only and at most 32 characters.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]{1,32}");
    /**
     * A resource needs a "namespace:path" shape, and only the path may contain slashes. The
     * pattern sets no length cap; resource() supplies one through its 128-character text check.
     */
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Accepts exactly 64 hex digits in either case. sha256() lowers the case afterward, so equal
     * digests also compare equal as strings.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");

    /**
     * The private constructor keeps the class a holder of constants, nested types and static
     * helpers that has no instances.
     */
    private Wire() {
    }

    public enum Anchor {TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT}

    public enum Layer {BELOW_CHAT, ABOVE_CHAT, ABOVE_TAB}

    public enum Align {LEFT, CENTER, RIGHT}

    public enum Easing {LINEAR, EASE_OUT_CUBIC, EASE_IN_OUT_CUBIC, EASE_OUT_BACK, EASE_IN_CUBIC, EASE_IN_OUT_SINE, EASE_OUT_EXPO, EASE_OUT_BOUNCE}

    public enum Fill {LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP}

    public enum ProgressMode {VALUE, COUNTDOWN, COUNTUP}

    public enum TitleMotion {FADE, SLIDE_LEFT, SLIDE_RIGHT, SLIDE_UP, SLIDE_DOWN, ZOOM_IN, ZOOM_OUT, POP}

    public enum ImageFit {STRETCH, CONTAIN, COVER}

    public enum MediaKind {AUDIO, VIDEO}

    public enum AdvancedEffectType {FLASH, VIGNETTE, RADIAL_PULSE, WIPE, LETTERBOX}

    /**
     * HighlightColor treats only STATIC specially: it needs a zero period and equal colours. The
     * other modes need a period of at least 50 ms.
     */
    public enum HighlightColorMode {
        STATIC,
        PING_PONG,
        RAINBOW
    }

    public enum CameraMode {ABSOLUTE, FOLLOW_PLAYER}

    public enum PressAction {DOWN, UP, HOLD}

    public enum ObjectAction {HOVER, EXIT, PRESS}

    public enum InteractiveShape {BILLBOARD, CUBE, MODEL}

    public enum ParticlePattern {CONFETTI, SPARKS, SNOW}

    public enum RoutePart {BEAM, PATH, MARKER}

    public enum ClickSource {BUTTON, NOTIFICATION, TITLE, BOSS_BARS}

    public record Position(Anchor anchor, float x, float y, int z, Layer layer) {
        /**
         * Anchor and layer are required. x and y must be finite within ±100,000, and NaN fails
         * because finite() tests isFinite before it compares.
         */
        public Position {
            anchor = required(anchor, "anchor");
            x = finite(x, -100_000, 100_000, "x");
            y = finite(y, -100_000, 100_000, "y");
            z = range(z, -10_000, 10_000, "z");
            layer = required(layer, "layer");
        }
    }

    public record Animation(int enterMillis, int moveMillis, int exitMillis, Easing easing) {
        /**
         * Each of the three durations is capped at 30,000 ms on its own, and zero is allowed for
         * each.
         */
        public Animation {
            enterMillis = range(enterMillis, 0, 30_000, "enterMillis");
            moveMillis = range(moveMillis, 0, 30_000, "moveMillis");
            exitMillis = range(exitMillis, 0, 30_000, "exitMillis");
            easing = required(easing, "easing");
        }
    }

    public record Meta(String id, Position position, Animation animation, int ttlMillis) {
        /**
         * Every Element carries this header. The nested Position and Animation have already
         * checked themselves in their own constructors, so here they only need to be non-null.
         * ttlMillis ranges up to 3,600,000 ms, which is one hour.
         */
        public Meta {
            id = Wire.id(id);
            position = required(position, "position");
            animation = required(animation, "animation");
            ttlMillis = range(ttlMillis, 0, 3_600_000, "ttlMillis");
        }
    }

    public record TextRun(String text, int flags, int color, int shadowColor, String font) {
        /**
         * Keeps the optional components consistent with the flag bits, so a run never carries a
         * value whose flag is off.
         */
        public TextRun {
            text = Wire.text(text, "text", 4_096);
            if ((flags & ~TEXT_FLAGS) != 0) throw new IllegalArgumentException("unknown text flags");
            // With HAS_COLOR the colour must be plain RGB, 0 to 0xFFFFFF. A value with alpha bits,
            // such as 0xFF000000 (negative as an int), is rejected.
            if ((flags & HAS_COLOR) != 0 && (color < 0 || color > 0xFF_FF_FF))
                throw new IllegalArgumentException("color must be RGB");
            // Without its flag the colour must stay zero. The same zero rule holds for shadowColor
            // when HAS_SHADOW is off.
            if ((flags & HAS_COLOR) == 0 && color != 0)
                throw new IllegalArgumentException("color is present without HAS_COLOR");
            if ((flags & HAS_SHADOW) == 0 && shadowColor != 0)
                throw new IllegalArgumentException("shadow is present without HAS_SHADOW");
            // A null font becomes "" before the flag checks, so null and "" both mean no font.
            font = font == null ? "" : Wire.text(font, "font", 128);
            // With HAS_FONT set, an empty font fails the resource pattern, so the flag cannot be
            // set without an actual namespaced id.
            if ((flags & HAS_FONT) != 0 && !RESOURCE.matcher(font).matches())
                throw new IllegalArgumentException("invalid font id");
            if ((flags & HAS_FONT) == 0 && !font.isEmpty())
                throw new IllegalArgumentException("font is present without HAS_FONT");
        }
    }

    public record RichText(List<TextRun> runs) {
        public RichText {
            // Accepts 1 to 256 runs, copied into an unmodifiable list. A null list or a null run
            // fails with NullPointerException.
            runs = copy(runs, "runs", 1, 256);
            int characters = 0;
            for (TextRun run : runs) {
                // An empty run is allowed only as the sole run. So RichText.plain("") gives one
                // empty run, but a text with several runs may not include empty ones.
                if (runs.size() > 1 && run.text().isEmpty()) throw new IllegalArgumentException("empty rich-text run");
                // Lengths are summed in UTF-16 units and checked after each run. The loop
                // therefore fails on the first run that pushes the total past 4,096.
                characters = Math.addExact(characters, run.text().length());
                if (characters > 4_096) throw new IllegalArgumentException("rich text is too long");
            }
        }

        public static RichText plain(String value) {
            // The text is checked first, then wrapped in one unstyled run with flags 0, zero
            // colours and an empty font, which meets every TextRun rule.
            return new RichText(List.of(new TextRun(text(value, "value", 4_096), 0, 0, 0, "")));
        }

        /**
         * Joins the runs with no separator. limited() and the line counts measure this string, so
         * styling never counts toward a length limit.
         */
        public String plain() {
            StringBuilder result = new StringBuilder();
            for (TextRun run : runs) result.append(run.text());
            return result.toString();
        }
    }

    /**
     * Sealed to exactly these ten records, each exposing its Meta. A pattern switch over Element
     * can therefore be exhaustive without a default branch.
     */
    public sealed interface Element permits Text, NumberText, Button, Panel, Head, BossBars, ProgressBar, Image, Item, Block {
        Meta meta();
    }

    public record Text(Meta meta, RichText text, int color, float scale, boolean shadow,
                       Align align) implements Element {
        public Text {
            meta = required(meta, "meta");
            // required runs before limited(), so a null text fails with NullPointerException
            // rather than inside plain().
            text = limited(required(text, "text"), 4_096, "text");
            // The split limit of -1 keeps trailing empty strings, so a trailing newline counts as
            // a line: "a\nb\n" gives three parts. At most 31 newlines are accepted.
            if (text.plain().split("\\n", -1).length > 32)
                throw new IllegalArgumentException("text has more than 32 lines");
            scale = finite(scale, 0.25F, 8, "scale");
            align = required(align, "align");
        }
    }

    /** Numeric display text built from a template that holds a value marker. */
    public record NumberText(Meta meta, RichText template, double value, int minimumFractionDigits,
                             int maximumFractionDigits, int color, float scale, boolean shadow,
                             Align align) implements Element {
        public NumberText {
            meta = required(meta, "meta");
            template = limited(required(template, "template"), 4_096, "template");
            String plainTemplate = template.plain();
            // The template must contain at least one marker character. The check runs on the plain
            // text, so the marker may sit in any run.
            if (plainTemplate.indexOf('\ue002') < 0)
                throw new IllegalArgumentException("number template lacks its value marker");
            // Each value marker expands when formatted; bound the resulting length.
            long expandedLength = plainTemplate.length();
            // Each marker adds 161 * 2 = 322 to a bound that already counts the template's own
            // characters. For example, a 100-character template with two markers is bounded at 100
            // + 644 = 744. Thirteen markers alone reach 4,186 and fail, so at most twelve fit.
            for (int index = 0; index < plainTemplate.length(); index++)
                if (plainTemplate.charAt(index) == '\ue002') expandedLength += 161 * 2L;
            if (expandedLength > 4_096L)
                throw new IllegalArgumentException("formatted number template is too long");
            // Lines are counted on the unexpanded template, with the same trailing-newline rule as
            // Text.
            if (plainTemplate.split("\\n", -1).length > 32)
                throw new IllegalArgumentException("number template has more than 32 lines");
            // The value only has to be finite; it has no bounds.
            value = finite(value, "value");
            minimumFractionDigits = range(minimumFractionDigits, 0, 12, "minimumFractionDigits");
            maximumFractionDigits = range(maximumFractionDigits, 0, 12, "maximumFractionDigits");
            // Each count lies in 0..12, and the minimum may not exceed the maximum: 3 and 2 are
            // rejected, while 2 and 2 pass.
            if (minimumFractionDigits > maximumFractionDigits)
                throw new IllegalArgumentException("minimumFractionDigits exceeds maximumFractionDigits");
            scale = finite(scale, 0.25F, 8, "scale");
            align = required(align, "align");
        }
    }

    public record Button(Meta meta, RichText label, RichText tooltip, float width, float height, int color,
                         int hoverColor, int disabledColor, int textColor, boolean enabled,
                         long revision) implements Element {
        public Button {
            meta = required(meta, "meta");
            // The bounds apply to plain text, 256 characters for the label and 512 for the
            // tooltip, not counting styling.
            label = limited(required(label, "label"), 256, "label");
            tooltip = limited(required(tooltip, "tooltip"), 512, "tooltip");
            width = finite(width, 8, 4_096, "width");
            height = finite(height, 8, 4_096, "height");
            // An enabled button must carry a non-zero revision and a disabled one must carry zero;
            // see revision().
            revision = Wire.revision(enabled, revision);
        }
    }

    public record Panel(Meta meta, float width, float height, int color, int borderColor,
                        int borderWidth) implements Element {
        public Panel {
            meta = required(meta, "meta");
            // Size is 1 to 100,000 on each side, and the border 0 to 64, so a border can be wider
            // than a small panel.
            width = finite(width, 1, 100_000, "width");
            height = finite(height, 1, 100_000, "height");
            borderWidth = range(borderWidth, 0, 64, "borderWidth");
        }
    }

    /**
     * Player head avatar. Only identity and presentation data cross the wire.
     */
    public record Head(Meta meta, UUID playerId, float size, boolean showHat, int borderColor,
                       int borderWidth) implements Element {
        public Head {
            meta = required(meta, "meta");
            playerId = required(playerId, "playerId");
            // The avatar size is 8 to 512 and the border 0 to 32. Only the player id identifies
            // the avatar.
            size = finite(size, 8, 512, "size");
            borderWidth = range(borderWidth, 0, 32, "borderWidth");
        }
    }

    public record ActionButton(String id, RichText label, RichText tooltip, int color, int hoverColor,
                               int disabledColor, int textColor, boolean enabled) {
        public ActionButton {
            // Goes through Wire.id, so unlike a container id a button id can never be empty. The
            // label and tooltip caps, 128 and 256, are half of Button's.
            id = Wire.id(id);
            label = limited(required(label, "label"), 128, "label");
            tooltip = limited(required(tooltip, "tooltip"), 256, "tooltip");
        }
    }

    public record Bar(RichText title, ProgressMode mode, float progress, int durationMillis, int fillColor,
                      int backgroundColor, int textColor) {
        public Bar {
            title = limited(required(title, "title"), 512, "title");
            mode = required(mode, "mode");
            progress = finite(progress, 0, 1, "progress");
            durationMillis = range(durationMillis, 0, 3_600_000, "durationMillis");
            // Only VALUE mode may have a zero duration. COUNTDOWN and COUNTUP need a duration from
            // 1 ms to one hour.
            if (mode != ProgressMode.VALUE && durationMillis == 0)
                throw new IllegalArgumentException("timed bar needs a duration");
        }
    }

    public record BossBars(Meta meta, float width, float barHeight, float gap, List<Bar> bars,
                           List<ActionButton> buttons, long revision) implements Element {
        public BossBars {
            meta = required(meta, "meta");
            width = finite(width, 32, 4_096, "width");
            barHeight = finite(barHeight, 2, 128, "barHeight");
            gap = finite(gap, 0, 128, "gap");
            // One or two bars are allowed.
            bars = copy(bars, "bars", 1, 2);
            // The buttons are normalized first, so the revision check reads the copied and checked
            // list. The container's revision then depends on whether any button is enabled.
            buttons = Wire.buttons(buttons);
            revision = Wire.revision(hasEnabled(buttons), revision);
        }
    }

    public record ProgressBar(Meta meta, float width, float height, float progress, int fillColor,
                              int backgroundColor, int borderColor, int borderWidth,
                              Fill fill) implements Element {
        public ProgressBar {
            meta = required(meta, "meta");
            width = finite(width, 1, 100_000, "width");
            height = finite(height, 1, 100_000, "height");
            progress = finite(progress, 0, 1, "progress");
            borderWidth = range(borderWidth, 0, 64, "borderWidth");
            fill = required(fill, "fill");
        }
    }

    public record Image(Meta meta, String url, String sha256, float width, float height,
                        ImageFit fit, float opacity, int tint) implements Element {
        public Image {
            meta = required(meta, "meta");
            // The stored url and sha256 are the normalized URL and the lowercase digest, which may
            // differ from the arguments passed in.
            url = remoteImageUrl(url);
            sha256 = Wire.sha256(sha256);
            width = finite(width, 1, 100_000, "width");
            height = finite(height, 1, 100_000, "height");
            fit = required(fit, "fit");
            opacity = finite(opacity, 0, 1, "opacity");
        }
    }

    public record Item(Meta meta, String itemId, int count, String componentsJson,
                       float size, float rotationX, float rotationY, float rotationZ,
                       int tint) implements Element {
        public Item {
            meta = required(meta, "meta");
            itemId = resource(itemId, "itemId");
            // A count of 1 to 99 is accepted.
            count = range(count, 1, 99, "count");
            // A null value becomes "". Only the length and text checks apply; the JSON content is
            // not parsed here.
            componentsJson = text(componentsJson == null ? "" : componentsJson, "componentsJson", 8_192);
            size = finite(size, 0.25F, 16, "size");
            rotationX = finite(rotationX, -360, 360, "rotationX");
            rotationY = finite(rotationY, -360, 360, "rotationY");
            rotationZ = finite(rotationZ, -360, 360, "rotationZ");
        }
    }

    public record Block(Meta meta, String blockId, String stateJson, float size,
                        float rotationX, float rotationY, float rotationZ,
                        int tint) implements Element {
        public Block {
            meta = required(meta, "meta");
            blockId = resource(blockId, "blockId");
            // Same handling as Item.componentsJson, with a smaller cap of 4,096 characters.
            stateJson = text(stateJson == null ? "" : stateJson, "stateJson", 4_096);
            size = finite(size, 0.25F, 16, "size");
            rotationX = finite(rotationX, -360, 360, "rotationX");
            rotationY = finite(rotationY, -360, 360, "rotationY");
            rotationZ = finite(rotationZ, -360, 360, "rotationZ");
        }
    }

    /** Immutable content-addressed image reference; URLs without an integrity digest are invalid. */
    public record ImageAsset(String url, String sha256) {
        public ImageAsset {
            // Same checks as Image's url and sha256 components, so a reference without a valid
            // digest cannot be built.
            url = remoteImageUrl(url);
            sha256 = Wire.sha256(sha256);
        }
    }

    /** Skin texture and model for a player id. */
    public record PlayerSkin(UUID playerId, ImageAsset texture, PlayerSkinModel model) {
        public PlayerSkin {
            playerId = required(playerId, "playerId");
            texture = required(texture, "texture");
            model = required(model, "model");
        }
    }

    public enum PlayerSkinModel {CLASSIC, SLIM}

    /**
     * Remote audio or video stream. The id "all" is reserved.
     */
    public record Media(String id, String url, MediaKind kind, float volume, boolean loop) {
        public Media {
            id = Wire.id(id);
            // This check runs after the id pattern check and ignores case, so "ALL" and "All" are
            // rejected too.
            if ("all".equalsIgnoreCase(id))
                throw new IllegalArgumentException("media id 'all' is reserved");
            // Accepts HTTP as well as HTTPS, unlike image URLs.
            url = remoteMediaUrl(url);
            kind = required(kind, "kind");
            volume = finite(volume, 0, 1, "volume");
        }
    }

    /** Client-side presentation area. Zero dimensions select a full-screen frame. */
    public record MediaLayout(int width, int height, Anchor anchor, float x, float y) {
        public MediaLayout {
            width = range(width, 0, 16_384, "width");
            height = range(height, 0, 16_384, "height");
            anchor = required(anchor, "anchor");
            x = finite(x, -100_000, 100_000, "x");
            y = finite(y, -100_000, 100_000, "y");
            // Either both dimensions are zero, which means full screen, or both are positive. For
            // example, 640 by 0 is rejected.
            if ((width == 0) != (height == 0))
                throw new IllegalArgumentException("video width and height must both be zero or positive");
            // A full-screen layout must be centred with no offset. -0.0F compares equal to 0 here,
            // so it passes.
            if (width == 0 && (anchor != Anchor.CENTER || x != 0 || y != 0))
                throw new IllegalArgumentException("full-screen video cannot have a position offset");
        }

        public static MediaLayout fullScreen() {
            // Builds the only layout that the full-screen rule accepts.
            return new MediaLayout(0, 0, Anchor.CENTER, 0, 0);
        }

        public boolean isFullScreen() {
            // Checking the width alone is enough, because the constructor makes height zero
            // exactly when width is.
            return width == 0;
        }
    }

    /** Namespaced notification with optional action buttons. */
    public record Notification(String namespace, String id, Layer layer, RichText title, RichText message,
                               int accentColor, int durationMillis, UUID headPlayerId,
                               List<ActionButton> buttons, long revision) {
        public Notification {
            namespace = Wire.namespace(namespace);
            // Buttons are normalized before the id because containerId needs the checked list to
            // decide whether an empty id is allowed.
            buttons = Wire.buttons(buttons);
            id = containerId(id, buttons);
            layer = required(layer, "layer");
            title = limited(required(title, "title"), 256, "title");
            message = limited(required(message, "message"), 1_024, "message");
            // Display time runs from 500 to 120,000 ms, so a notification is never zero-length.
            durationMillis = range(durationMillis, 500, 120_000, "durationMillis");
            revision = Wire.revision(hasEnabled(buttons), revision);
        }

    }

    /** Title with optional extra lines and action buttons. */
    public record Title(String namespace, String id, Layer layer, RichText main, List<RichText> lines,
                        int mainColor, int lineColor, int fadeInMillis, int stayMillis, int fadeOutMillis,
                        int lineDelayMillis, TitleMotion enterMotion, TitleMotion exitMotion,
                        List<ActionButton> buttons, long revision) {
        public Title {
            namespace = Wire.namespace(namespace);
            buttons = Wire.buttons(buttons);
            id = containerId(id, buttons);
            layer = required(layer, "layer");
            main = limited(required(main, "main"), 512, "main");
            // Up to eight extra lines. Each line is then checked against 512 characters; the
            // return value of limited is dropped, and only its exception matters.
            lines = copy(lines, "lines", 0, 8);
            for (RichText line : lines) limited(line, 512, "line");
            fadeInMillis = range(fadeInMillis, 0, 30_000, "fadeInMillis");
            stayMillis = range(stayMillis, 0, 300_000, "stayMillis");
            fadeOutMillis = range(fadeOutMillis, 0, 30_000, "fadeOutMillis");
            lineDelayMillis = range(lineDelayMillis, 0, 5_000, "lineDelayMillis");
            // The sum is taken in long. Each phase may be zero, but not all three at once.
            if (fadeInMillis + (long) stayMillis + fadeOutMillis == 0)
                throw new IllegalArgumentException("title duration cannot be zero");
            enterMotion = required(enterMotion, "enterMotion");
            exitMotion = required(exitMotion, "exitMotion");
            revision = Wire.revision(hasEnabled(buttons), revision);
        }

        /** Total visible lifetime, including the delay for each line and for the button row. */
        public int totalMillis() {
            // One delay for each extra line, plus one more when a button row exists.
            int delayed = lines.size() + (buttons.isEmpty() ? 0 : 1);
            // For example, fadeIn 500, lineDelay 200, two lines plus buttons (three delays), stay
            // 3,000 and fadeOut 500 give 500 + 600 + 3,000 + 500 = 4,600. The constructor caps the
            // total at 30,000 + 5,000 × 9 + 300,000 + 30,000 = 405,000, so toIntExact cannot throw
            // for a constructed Title.
            return Math.toIntExact(fadeInMillis + (long) lineDelayMillis * delayed + stayMillis + fadeOutMillis);
        }
    }

    /** Transient edge accent on the edges selected by the mask. */
    public record Effect(String namespace, Layer layer, int edgeMask, int color, float opacity,
                         int thickness, int durationMillis) {
        public Effect {
            namespace = Wire.namespace(namespace);
            layer = required(layer, "layer");
            // At least one of the low four bits must be set and nothing else: 0x5 passes, while 0
            // and 0x10 fail.
            if (edgeMask == 0 || (edgeMask & ~0xF) != 0) throw new IllegalArgumentException("invalid edge mask");
            opacity = finite(opacity, 0.01F, 1, "opacity");
            thickness = range(thickness, 1, 1_024, "thickness");
            durationMillis = range(durationMillis, 50, 60_000, "durationMillis");
        }
    }

    /**
     * Short-lived screen transition whose fades must fit within its duration.
     */
    public record AdvancedEffect(String namespace, Layer layer, AdvancedEffectType type, int color,
                                 float opacity, int thickness, float amount, float originX, float originY,
                                 Fill direction, int durationMillis, int fadeInMillis,
                                 int fadeOutMillis, Easing easing) {
        public AdvancedEffect {
            namespace = Wire.namespace(namespace);
            layer = required(layer, "layer");
            type = required(type, "type");
            opacity = finite(opacity, 0.01F, 1, "opacity");
            thickness = range(thickness, 1, 1_024, "thickness");
            amount = finite(amount, 0.01F, 1, "amount");
            // Both origin coordinates are normalized to the range 0..1.
            originX = finite(originX, 0, 1, "originX");
            originY = finite(originY, 0, 1, "originY");
            direction = required(direction, "direction");
            durationMillis = range(durationMillis, 50, 60_000, "durationMillis");
            fadeInMillis = range(fadeInMillis, 0, 60_000, "fadeInMillis");
            fadeOutMillis = range(fadeOutMillis, 0, 60_000, "fadeOutMillis");
            // The fades are added in long. For example, 300 + 300 in a 500 ms effect is rejected,
            // while 250 + 250 passes.
            if ((long) fadeInMillis + fadeOutMillis > durationMillis)
                throw new IllegalArgumentException("effect fades exceed duration");
            easing = required(easing, "easing");
        }
    }

    /**
     * Value animated between two bounds. A zero period is static and requires equal bounds.
     */
    public record AnimatedValue(float from, float to, int periodMillis, Easing easing) {
        public AnimatedValue {
            from = finite(from, -100_000, 100_000, "from");
            to = finite(to, -100_000, 100_000, "to");
            periodMillis = range(periodMillis, 0, 600_000, "periodMillis");
            easing = required(easing, "easing");
            // Float.compare tells 0.0F from -0.0F, so a static value going from 0.0F to -0.0F is
            // rejected, although == would accept it.
            if (periodMillis == 0 && Float.compare(from, to) != 0)
                throw new IllegalArgumentException("changing animated value needs a period");
            // A non-zero period must be at least 50 ms.
            if (periodMillis > 0 && periodMillis < 50)
                throw new IllegalArgumentException("animated value period is too short");
        }
    }

    public record HighlightColor(int first, int second, int periodMillis, Easing easing,
                                 HighlightColorMode mode) {
        public HighlightColor {
            periodMillis = range(periodMillis, 0, 600_000, "periodMillis");
            easing = required(easing, "easing");
            mode = required(mode, "mode");
            // STATIC must not animate: its period is zero and its two colours are equal. Every
            // other mode needs a period of at least 50 ms.
            if (mode == HighlightColorMode.STATIC) {
                if (periodMillis != 0 || first != second)
                    throw new IllegalArgumentException("invalid static highlight color");
            } else if (periodMillis < 50) {
                throw new IllegalArgumentException("highlight color period is too short");
            }
        }
    }

    /** Highlight target: either an entity or a block position. */
    public sealed interface HighlightTarget permits EntityTarget, BlockTarget {
    }

    public record EntityTarget(UUID entityId) implements HighlightTarget {
        public EntityTarget {
            entityId = required(entityId, "entityId");
        }
    }

    public record BlockTarget(int x, int y, int z) implements HighlightTarget {
        public BlockTarget {
            // Each block coordinate must lie within ±30,000,000.
            x = range(x, -30_000_000, 30_000_000, "x");
            y = range(y, -30_000_000, 30_000_000, "y");
            z = range(z, -30_000_000, 30_000_000, "z");
        }
    }

    /**
     * World overlay for one dimension. Styles are bit flags from the HIGHLIGHT_* constants.
     */
    public record WorldHighlight(String id, String dimension, HighlightTarget target,
                                 HighlightColor color, AnimatedValue thickness,
                                 AnimatedValue glowRadius, int glowLayers, AnimatedValue opacity,
                                 float fillOpacity, int effects, boolean throughWalls,
                                 float padding, float cornerRatio, float beamHeight,
                                 float minDistance, float maxDistance, float fadeDistance,
                                 Animation animation, int ttlMillis) {
        public WorldHighlight {
            id = Wire.id(id);
            dimension = resource(dimension, "dimension");
            target = required(target, "target");
            color = required(color, "color");
            // Both ends of each animated value are checked against the component's bounds. The
            // period is bounded only by AnimatedValue itself.
            thickness = animated(thickness, 0.25F, 16, "thickness");
            glowRadius = animated(glowRadius, 0, 32, "glowRadius");
            glowLayers = range(glowLayers, 1, 12, "glowLayers");
            opacity = animated(opacity, 0, 1, "opacity");
            fillOpacity = finite(fillOpacity, 0, 1, "fillOpacity");
            if ((effects & ~HIGHLIGHT_EFFECTS) != 0)
                throw new IllegalArgumentException("unknown highlight effects");
            padding = finite(padding, 0, 2, "padding");
            cornerRatio = finite(cornerRatio, 0.05F, 0.5F, "cornerRatio");
            beamHeight = finite(beamHeight, 0, 128, "beamHeight");
            minDistance = finite(minDistance, 0, 2_048, "minDistance");
            maxDistance = finite(maxDistance, 0.25F, 2_048, "maxDistance");
            // The minimum must be strictly below the maximum, so equal distances are rejected.
            if (minDistance >= maxDistance)
                throw new IllegalArgumentException("invalid highlight distance range");
            // The upper bound comes from the distances already checked, so this order of steps
            // matters. For example, 4 and 64 allow a fadeDistance of up to 60.
            fadeDistance = finite(fadeDistance, 0, maxDistance - minDistance, "fadeDistance");
            animation = required(animation, "animation");
            ttlMillis = range(ttlMillis, 0, 3_600_000, "ttlMillis");
        }

        /**
         * Returns the same instance. The results of finite are dropped, and only its exceptions
         * matter.
         */
        private static AnimatedValue animated(AnimatedValue value, float minimum, float maximum, String name) {
            value = required(value, name);
            finite(value.from(), minimum, maximum, name + ".from");
            finite(value.to(), minimum, maximum, name + ".to");
            return value;
        }
    }

    /**
     * Camera placement, either absolute or following the local player.
     */
    public record CameraControl(String id, String dimension, CameraMode mode, double x, double y, double z,
                                float yaw, float pitch, float roll, int durationMillis, Easing easing,
                                boolean lockInput) {
        public CameraControl {
            id = Wire.id(id);
            dimension = resource(dimension, "dimension");
            mode = required(mode, "mode");
            // The position only has to be finite, while the angles are bounded. A duration of 0 is
            // allowed.
            x = finite(x, "x");
            y = finite(y, "y");
            z = finite(z, "z");
            yaw = finite(yaw, -360, 360, "yaw");
            pitch = finite(pitch, -90, 90, "pitch");
            roll = finite(roll, -180, 180, "roll");
            durationMillis = range(durationMillis, 0, 120_000, "durationMillis");
            easing = required(easing, "easing");
        }
    }

    /**
     * Bounded transient camera shake along an explicit, non-empty set of axes.
     */
    public record CameraShake(String id, int durationMillis, float amplitude, float frequency,
                              int axes, Easing easing) {
        public CameraShake {
            id = Wire.id(id);
            durationMillis = range(durationMillis, 50, 120_000, "durationMillis");
            amplitude = finite(amplitude, 0, 20, "amplitude");
            frequency = finite(frequency, 0.1F, 60, "frequency");
            // axes must be a non-empty subset of SHAKE_AXES: 3 (X and Y) passes, while 0 and 16
            // fail.
            if (axes == 0 || (axes & ~SHAKE_AXES) != 0)
                throw new IllegalArgumentException("invalid camera shake axes");
            easing = required(easing, "easing");
        }
    }

    /** Fog and tint settings for a dimension. */
    public record WorldVisual(String dimension, int fogColor, float fogDensity, float fogStart,
                              int skyTint, int colorFilter, int transitionMillis, Easing easing) {
        public WorldVisual {
            dimension = resource(dimension, "dimension");
            // Fog density is bounded to 0..1 and fog start to 0..4,096. Colours are stored as
            // given.
            fogDensity = finite(fogDensity, 0, 1, "fogDensity");
            fogStart = finite(fogStart, 0, 4_096, "fogStart");
            transitionMillis = range(transitionMillis, 0, 60_000, "transitionMillis");
            easing = required(easing, "easing");
        }
    }

    public record VhsEffect(float intensity) {
        public VhsEffect {
            intensity = finite(intensity, 0, 1, "VHS intensity");
        }
    }

    /** A point of a navigation route in world coordinates. */
    public record RoutePoint(double x, double y, double z) {
        public RoutePoint {
            x = finite(x, "x");
            y = finite(y, "y");
            z = finite(z, "z");
        }
    }

    public record NavigationRoute(String id, String dimension, List<RoutePoint> points, int parts,
                                  int color, float thickness, float markerSize, boolean throughWalls,
                                  int ttlMillis) {
        public NavigationRoute {
            id = Wire.id(id);
            dimension = resource(dimension, "dimension");
            // A route has 1 to 128 points, each already finite.
            points = copy(points, "points", 1, 128);
            // Needs at least one route part and no bits outside ROUTE_PARTS: 5 passes, while 0 and
            // 8 fail.
            if (parts == 0 || (parts & ~ROUTE_PARTS) != 0) {
                throw new IllegalArgumentException("invalid route parts");
            }
            thickness = finite(thickness, 0.25F, 16, "thickness");
            markerSize = finite(markerSize, 0.1F, 8, "markerSize");
            ttlMillis = range(ttlMillis, 0, 3_600_000, "ttlMillis");
        }
    }

    /** Key and hotbar restrictions; a pinned slot of -1 means no slot is pinned. */
    public record KeyRestrictions(List<Integer> blockedKeys, boolean blockInventory, boolean blockHotbarScroll,
                                  boolean blockHotbarKeys, int pinnedSlot, List<Integer> blockedSlots,
                                  int holdIntervalMillis) {
        public KeyRestrictions {
            // Up to 128 key codes in the range 0..512, which includes the mouse codes, and up to
            // nine slots in 0..8. Duplicate values pass.
            blockedKeys = integerList(blockedKeys, 0, 512, 128, "blockedKeys");
            blockedSlots = integerList(blockedSlots, 0, 8, 9, "blockedSlots");
            // -1 is the only value below zero that is allowed.
            pinnedSlot = range(pinnedSlot, -1, 8, "pinnedSlot");
            holdIntervalMillis = range(holdIntervalMillis, 50, 5_000, "holdIntervalMillis");
        }

        public boolean empty() {
            // pinnedSlot < 0 matches only -1 after the range check. holdIntervalMillis is left out
            // because it is always set.
            return blockedKeys.isEmpty() && !blockInventory && !blockHotbarScroll
                    && !blockHotbarKeys && pinnedSlot < 0 && blockedSlots.isEmpty();
        }
    }

    /**
     * Client-local standard HUD visibility. Each bit of the mask hides one HUD_* part.
     */
    public record HudVisibility(int hiddenMask) {
        public HudVisibility {
            // Zero hides nothing. A bit above the twelve known parts, such as 0x1000, is rejected.
            if ((hiddenMask & ~HUD_PARTS) != 0) {
                throw new IllegalArgumentException("unknown HUD visibility bit");
            }
        }
    }

    public record ObjectVisual(InteractiveShape shape, String modelJson, String texture,
                               int color, float scale) {
        public ObjectVisual {
            shape = required(shape, "shape");
            // A null model becomes "" and is capped at 32,768 characters without being parsed.
            modelJson = text(modelJson == null ? "" : modelJson, "modelJson", 32_768);
            // A null or empty texture is stored as "". Anything else must be a namespaced
            // resource.
            texture = texture == null || texture.isEmpty() ? "" : resource(texture, "texture");
            scale = finite(scale, 0.1F, 8, "scale");
        }
    }

    /**
     * Interactive world object with visuals for its normal, hovered and pressed states and an optional ESP outline.
     */
    public record InteractiveObject(String id, String dimension, double x, double y, double z,
                                    float width, float height, float depth, float interactionRange,
                                    ObjectVisual normal, ObjectVisual hovered, ObjectVisual pressed,
                                    int ttlMillis, boolean esp, int espColor, float espThickness,
                                    float espGlow, boolean espThroughWalls) {
        public InteractiveObject {
            id = Wire.id(id);
            dimension = resource(dimension, "dimension");
            x = finite(x, "x");
            y = finite(y, "y");
            z = finite(z, "z");
            width = finite(width, 0.05F, 64, "width");
            height = finite(height, 0.05F, 64, "height");
            depth = finite(depth, 0.05F, 64, "depth");
            interactionRange = finite(interactionRange, 0.25F, 128, "interactionRange");
            normal = required(normal, "normal");
            hovered = required(hovered, "hovered");
            pressed = required(pressed, "pressed");
            ttlMillis = range(ttlMillis, 0, 3_600_000, "ttlMillis");
            // The ESP thickness and glow are range-checked even when esp is false, so callers must
            // pass in-range values in either case.
            espThickness = finite(espThickness, 0.25F, 16, "espThickness");
            espGlow = finite(espGlow, 0, 32, "espGlow");
        }
    }

    /**
     * Seeded transient screen particles with a bounded count.
     */
    public record ScreenParticles(String id, ParticlePattern pattern, int count, float areaWidth,
                                  float areaHeight, float speed, float size, int durationMillis,
                                  List<Integer> colors, long seed, Easing easing) {
        public ScreenParticles {
            id = Wire.id(id);
            pattern = required(pattern, "pattern");
            count = range(count, 1, 2_000, "count");
            areaWidth = finite(areaWidth, 0.01F, 2, "areaWidth");
            areaHeight = finite(areaHeight, 0.01F, 2, "areaHeight");
            speed = finite(speed, 0, 10, "speed");
            size = finite(size, 0.25F, 16, "size");
            durationMillis = range(durationMillis, 50, 120_000, "durationMillis");
            // Requires 1 to 16 colours. The values are stored as given.
            colors = copy(colors, "colors", 1, 16);
            easing = required(easing, "easing");
        }
    }

    private static List<Integer> integerList(List<Integer> values, int minimum, int maximum,
                                             int size, String name) {
        // copy rejects a null list or null elements and enforces the size. The loop then checks
        // each value against the inclusive bounds.
        List<Integer> result = copy(values, name, 0, size);
        for (Integer value : result) {
            if (value == null || value < minimum || value > maximum) {
                throw new IllegalArgumentException(name + " contains an out-of-range value");
            }
        }
        return result;
    }

    public record InputPolicy(int attackCps, int useCps, boolean blockMovement, boolean blockSprint,
                              boolean blockJump, boolean blockAttack, boolean blockCameraX,
                              boolean blockCameraY) {
        public InputPolicy {
            // Each rate is bounded to 0..100.
            attackCps = range(attackCps, 0, 100, "attackCps");
            useCps = range(useCps, 0, 100, "useCps");
        }

        public InputPolicy(int attackCps, int useCps, boolean blockMovement, boolean blockSprint,
                           boolean blockJump, boolean blockAttack) {
            // The six-argument form leaves both camera axes unblocked.
            this(attackCps, useCps, blockMovement, blockSprint, blockJump, blockAttack, false, false);
        }

        public InputPolicy(int attackCps, int useCps, boolean blockMovement, boolean blockSprint,
                           boolean blockJump, boolean blockAttack, boolean blockCamera) {
            // One flag is applied to both camera axes.
            this(attackCps, useCps, blockMovement, blockSprint, blockJump, blockAttack, blockCamera, blockCamera);
        }

        public boolean blockCamera() {
            // True only when both axes are blocked, so a policy that blocks only X reports false.
            return blockCameraX && blockCameraY;
        }
    }

    public static String id(String value) {
        value = required(value, "id");
        // Empty strings fail here. Notification and Title accept an empty id only through
        // containerId.
        if (!ID.matcher(value).matches()) throw new IllegalArgumentException("invalid id");
        return value;
    }

    public static String namespace(String value) {
        value = required(value, "namespace");
        if (!NAMESPACE.matcher(value).matches()) throw new IllegalArgumentException("invalid namespace");
        return value;
    }

    private static String resource(String value, String name) {
        // The text check runs first (null, a 128-character cap, well-formedness), then the
        // pattern.
        value = text(value, name, 128);
        if (!RESOURCE.matcher(value).matches()) throw new IllegalArgumentException("invalid " + name);
        return value;
    }

    /** Accepts only absolute, credential-free HTTPS URLs and returns them in normalized form. */
    private static String remoteImageUrl(String value) {
        // Length is checked before parsing, so oversized input never reaches the URI parser.
        value = text(value, "url", 2_048);
        try {
            URI uri = new URI(value);
            // isAbsolute requires a scheme, and the scheme is compared ignoring case, so "HTTPS"
            // passes. A null host rejects forms like "https:/path" that have no parsed host. User
            // info and fragments are rejected outright.
            if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getHost().isBlank() || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException("invalid remote image URL");
            }
            // normalize removes "." and ".." segments, and toASCIIString percent-encodes non-ASCII
            // characters, which can lengthen the string: one "é" becomes "%C3%A9". The length is
            // therefore checked a second time.
            String normalized = uri.normalize().toASCIIString();
            if (normalized.length() > 2_048) throw new IllegalArgumentException("url is too long");
            return normalized;
        } catch (URISyntaxException exception) {
            // Parse failures are rewrapped, so callers see one exception type for any bad URL.
            throw new IllegalArgumentException("invalid remote image URL", exception);
        }
    }

    /**
     * Like remoteImageUrl, but stream URLs may also use HTTP.
     */
    private static String remoteMediaUrl(String value) {
        value = text(value, "url", 2_048);
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            // Same rules as for image URLs, except that either http or https passes.
            if (!uri.isAbsolute() || scheme == null
                    || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
                    || uri.getHost() == null || uri.getHost().isBlank()
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException("invalid remote media URL");
            }
            String normalized = uri.normalize().toASCIIString();
            if (normalized.length() > 2_048) throw new IllegalArgumentException("url is too long");
            return normalized;
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("invalid remote media URL", exception);
        }
    }

    private static String sha256(String value) {
        value = required(value, "sha256");
        if (!SHA_256.matcher(value).matches()) throw new IllegalArgumentException("invalid SHA-256 digest");
        // Mixed-case input is accepted, and the stored digest is always lowercase.
        return value.toLowerCase(Locale.ROOT);
    }

    private static String containerId(String value, List<ActionButton> buttons) {
        value = required(value, "id");
        // An empty id is allowed only when no button is enabled, because enabled buttons need a
        // container id. A non-empty id must match the id pattern.
        if (value.isEmpty()) {
            if (hasEnabled(buttons)) throw new IllegalArgumentException("id is required for enabled action buttons");
            return value;
        }
        return id(value);
    }

    private static List<ActionButton> buttons(List<ActionButton> values) {
        // Accepts zero to four buttons. HashSet.add returns false on a repeat, and ids compare
        // case-sensitively, so "ok" and "OK" may coexist.
        List<ActionButton> result = copy(values, "buttons", 0, 4);
        Set<String> ids = new HashSet<>();
        for (ActionButton button : result) {
            if (!ids.add(button.id())) throw new IllegalArgumentException("duplicate button id");
        }
        return result;
    }

    private static boolean hasEnabled(List<ActionButton> buttons) {
        // Returns false for an empty list.
        for (ActionButton button : buttons) if (button.enabled()) return true;
        return false;
    }

    private static long revision(boolean interactive, long value) {
        // The revision must be non-zero exactly when the item is interactive. For example, (true,
        // 0) and (false, 7) both fail, while (true, 7) and (false, 0) pass.
        if (interactive && value == 0)
            throw new IllegalArgumentException("interactive item needs a revision");
        if (!interactive && value != 0)
            throw new IllegalArgumentException("non-interactive item has a revision");
        return value;
    }

    private static RichText limited(RichText value, int maximum, String name) {
        // Measures the joined plain text, so the limit ignores how many runs there are.
        if (value.plain().length() > maximum) throw new IllegalArgumentException(name + " is too long");
        return value;
    }

    private static String text(String value, String name, int maximum) {
        value = required(value, name);
        // Length is counted in UTF-16 units. The returned string is whatever
        // Unicode.requireWellFormed returns.
        if (value.length() > maximum) throw new IllegalArgumentException(name + " is too long");
        return Unicode.requireWellFormed(value, name);
    }

    private static int range(int value, int minimum, int maximum, String name) {
        // Both bounds are inclusive.
        if (value < minimum || value > maximum) throw new IllegalArgumentException(name + " is out of range");
        return value;
    }

    private static float finite(float value, float minimum, float maximum, String name) {
        // Comparisons with NaN are always false, so without the isFinite test NaN would pass every
        // bound.
        if (!Float.isFinite(value) || value < minimum || value > maximum)
            throw new IllegalArgumentException(name + " is out of range");
        return value;
    }

    private static double finite(double value, String name) {
        // Only NaN and the infinities are rejected; there are no bounds.
        if (!Double.isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
        return value;
    }

    private static <T> T required(T value, String name) {
        // Throws NullPointerException with the component name as its message, not
        // IllegalArgumentException.
        return Objects.requireNonNull(value, name);
    }

    private static <T> List<T> copy(List<T> values, String name, int minimum, int maximum) {
        // List.copyOf gives an unmodifiable list and throws NullPointerException on a null
        // element. The size bounds are inclusive.
        List<T> result = List.copyOf(required(values, name));
        if (result.size() < minimum || result.size() > maximum)
            throw new IllegalArgumentException(name + " has invalid size");
        return result;
    }
}
