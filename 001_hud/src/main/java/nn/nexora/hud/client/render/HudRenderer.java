/*
 * Draws HUD content described by Wire records and held in a shared HudState, split into three Wire
 * layers: positioned elements, timed notifications, a title, full-screen effects, screen particles
 * and a world tint. belowChat calls state.beginFrame and draws BELOW_CHAT; aboveChat draws
 * ABOVE_CHAT and ABOVE_TAB, then particles and the media overlay, and does not call beginFrame
 * itself. screenOverlay is a separate path: it calls beginFrame again and draws only effects,
 * particles, notifications and the title for all three layers, with input always treated as
 * interactive. Every button drawn with a non-zero revision registers a hitbox through
 * state.button, and a hovered one also draws its tooltip.
 */
package nn.nexora.hud.client.render;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_10799;
import net.minecraft.class_11876;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_7923;
import net.minecraft.class_9779;

import nn.nexora.hud.client.input.CursorController;
import nn.nexora.hud.client.state.AnimatedElement;
import nn.nexora.hud.client.state.HudState;
import nn.nexora.hud.client.world.WorldVisualController;
import nn.nexora.hud.protocol.Wire;

public final class HudRenderer {
    /**
     * Fixed pixel width of every notification card; the wrapped message width is derived from it
     * by subtracting the text offset and a 10-pixel right margin.
     */
    private static final int NOTIFICATION_WIDTH = 230;
    private static final int NOTIFICATION_GAP = 6;
    private static final int INLINE_BUTTON_HEIGHT = 18;
    private static final int INLINE_BUTTON_GAP = 4;
    private static final int BOSS_BUTTON_GAP = 5;
    /**
     * Number of bands edge() splits a gradient edge into; each band's alpha falls with the square
     * of its distance from the screen border.
     */
    private static final int EDGE_STEPS = 18;
    /**
     * ARGB colour with alpha byte 0x80 and zero RGB, drawn behind notifications and head faces;
     * alpha() scales that 0x80 by the current opacity.
     */
    private static final int BACKGROUND = 0x80000000;

    /**
     * Shared source of elements, timers and text formatting, and also the sink that collects
     * button hitboxes while drawing.
     */
    private final HudState state;
    private final RemoteImageCache images;
    private final MediaPlaybackManager media;

    public HudRenderer(HudState state, RemoteImageCache images, MediaPlaybackManager media) {
        this.state = state;
        this.images = images;
        this.media = media;
    }

    /**
     * The class_9779 argument is unused. beginFrame runs before any drawing so the hitboxes
     * registered during this pass start from state's new frame; render then draws the world
     * overlay first for this layer.
     */
    public void belowChat(class_332 graphics, class_9779 ignored) {
        state.beginFrame();
        render(graphics, Wire.Layer.BELOW_CHAT);
    }

    /**
     * ABOVE_TAB is drawn after ABOVE_CHAT, and particles and the media overlay come last, so they
     * sit on top of both layers drawn here.
     */
    public void aboveChat(class_332 graphics, class_9779 ignored) {
        render(graphics, Wire.Layer.ABOVE_CHAT);
        render(graphics, Wire.Layer.ABOVE_TAB);
        drawScreenParticles(graphics, System.nanoTime());
        media.renderOverlay(graphics);
    }

    /**
     * Takes the mouse position from its arguments instead of reading it. It returns before
     * beginFrame when method_1562() is null. Positioned elements are never drawn on this path, and
     * the forced interactive=true lets notification and title buttons register hitboxes.
     */
    public void screenOverlay(class_332 graphics, double mouseX, double mouseY) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.method_1562() == null) return;
        state.beginFrame();
        long now = System.nanoTime();
        renderScreenLayer(graphics, minecraft, Wire.Layer.BELOW_CHAT, now, mouseX, mouseY);
        renderScreenLayer(graphics, minecraft, Wire.Layer.ABOVE_CHAT, now, mouseX, mouseY);
        renderScreenLayer(graphics, minecraft, Wire.Layer.ABOVE_TAB, now, mouseX, mouseY);
        media.renderOverlay(graphics);
    }

    /**
     * Draw order fixes stacking: world overlay (BELOW_CHAT only), then effects, then this layer's
     * elements, then notifications and title. Elements therefore cover effects, and transients
     * cover elements.
     */
    private void render(class_332 graphics, Wire.Layer layer) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.method_1562() == null) return;
        long now = System.nanoTime();
        if (layer == Wire.Layer.BELOW_CHAT) {
            drawWorldVisualOverlay(graphics, minecraft, now);
        }
        // Hover colours, tooltips and hitboxes depend on this flag. It is true when field_1755 is
        // a class_408 or when CursorController reports interactive mode.
        boolean interactive = (minecraft.field_1755 instanceof class_408)
                || CursorController.INSTANCE.interactive(minecraft);
        // Mouse coordinates are read from field_1729 using method_22683(), because this path,
        // unlike screenOverlay, receives no coordinates.
        double mouseX = minecraft.field_1729.method_68879(minecraft.method_22683());
        double mouseY = minecraft.field_1729.method_68883(minecraft.method_22683());
        // Any field_1755 other than a class_408 counts as covering. In that case only positioned
        // elements are drawn here, and effects, notifications and the title are left to
        // screenOverlay, which draws the same parts.
        boolean coveredByScreen = minecraft.field_1755 != null && !(minecraft.field_1755 instanceof class_408);
        if (!coveredByScreen) renderEffects(graphics, layer, now);
        // state.elements(now) covers every layer. The filter reads the layer of current(), so an
        // element whose layer changes switches passes at once rather than after its move
        // animation.
        for (AnimatedElement element : state.elements(now)) {
            if (element.current().meta().position().layer() != layer) continue;
            drawElement(graphics, minecraft, element, now, interactive, mouseX, mouseY);
        }
        if (!coveredByScreen) {
            renderForegroundTransient(graphics, minecraft, layer, now, interactive, mouseX, mouseY);
        }
    }

    /**
     * Keyed by the string from field_1687.method_27983().method_29177(). Each colour is skipped
     * when its alpha byte (colour >>> 24) is zero. The colour filter is drawn after the sky tint,
     * so it layers on top.
     */
    private static void drawWorldVisualOverlay(class_332 graphics, class_310 minecraft, long now) {
        if (minecraft.field_1687 == null) return;
        WorldVisualController.Sample sample = WorldVisualController.INSTANCE.sampleOverlay(now,
                minecraft.field_1687.method_27983().method_29177().toString());
        if (!sample.active()) return;
        if (sample.skyTint() >>> 24 != 0) {
            graphics.method_25294(0, 0, graphics.method_51421(), graphics.method_51443(), sample.skyTint());
        }
        if (sample.colorFilter() >>> 24 != 0) {
            graphics.method_25294(0, 0, graphics.method_51421(), graphics.method_51443(), sample.colorFilter());
        }
    }

    /**
     * Unlike render, this path applies no covered-by-screen check and always passes
     * interactive=true to the notification and title pass.
     */
    private void renderScreenLayer(
            class_332 graphics, class_310 minecraft, Wire.Layer layer, long now,
            double mouseX, double mouseY
    ) {
        renderEffects(graphics, layer, now);
        // Screen particles are drawn only with the above-chat layer.
        if (layer == Wire.Layer.ABOVE_CHAT) drawScreenParticles(graphics, now);
        renderForegroundTransient(graphics, minecraft, layer, now, true, mouseX, mouseY);
    }

    /**
     * Particle positions are never stored. Each call reseeds a Random with the same seed, so
     * particle i gets the same random draws every frame, and motion comes only from life growing
     * over time. Visibility is one minus the eased life, so the burst fades as it ages.
     */
    private void drawScreenParticles(class_332 graphics, long now) {
        for (HudState.TimedScreenParticles timed : state.screenParticles(now)) {
            Wire.ScreenParticles value = timed.value();
            float life = timed.life(now);
            float visibility = 1f - AnimatedElement.ease(value.easing(), life);
            if (visibility <= 0.001f) continue;
            // A zero seed is replaced by id.hashCode()*31 + startedAt. That value is fixed for one
            // burst but differs between bursts of the same id started at different times.
            long seed = value.seed() == 0
                    ? value.id().hashCode() * 31L + timed.startedAt()
                    : value.seed();
            Random random = new Random(seed);
            // The spawn area is a fraction of the graphics size, centred. For example, width 400
            // with areaWidth 0.5 gives a 200-wide area starting at left 100.
            float width = graphics.method_51421() * value.areaWidth();
            float height = graphics.method_51443() * value.areaHeight();
            float left = (graphics.method_51421() - width) * 0.5f;
            float top = (graphics.method_51443() - height) * 0.5f;
            // Caps work per burst at 768 particles, whatever count is sent.
            int count = Math.min(value.count(), 768);
            for (int index = 0; index < count; index++) {
                // The order of draws matters: x, y, then any pattern-specific draw (one for
                // CONFETTI and SPARKS, none for SNOW and the default), then the size draw.
                // Changing this order or count reshuffles every particle of that pattern.
                float initialX = random.nextFloat();
                float initialY = random.nextFloat();
                // Drift is speed times life in area units; for example, speed 2 at life 0.25 gives
                // 0.5, half the area height for confetti.
                float drift = value.speed() * life;
                float x;
                float y;
                switch (value.pattern()) {
                    case CONFETTI -> {
                        x = initialX + (random.nextFloat() - 0.5f) * drift * 0.25f;
                        // Confetti falls by the full drift, with a random sideways spread and a
                        // small sine wobble that differs per index.
                        y = initialY + drift + (float) Math.sin(index * 1.37f + life * 8f) * 0.02f;
                    }
                    case SPARKS -> {
                        // Sparks ignore initialX. They fly out from the area centre (0.5, 0.5)
                        // along a random angle, with radius initialY times drift.
                        float angle = random.nextFloat() * (float) Math.PI * 2f;
                        float radius = initialY * drift;
                        x = 0.5f + (float) Math.cos(angle) * radius;
                        y = 0.5f + (float) Math.sin(angle) * radius;
                    }
                    case SNOW -> {
                        x = initialX + (float) Math.sin(index * 0.71f + life * 4f) * 0.04f;
                        y = initialY + drift * 0.5f;
                    }
                    default -> {
                        x = initialX;
                        y = initialY;
                    }
                }
                // Wraps into [0, 1) so particles leaving one side re-enter on the opposite side;
                // for example, 1.3 becomes 0.3 and -0.2 becomes 0.8.
                x -= (float) Math.floor(x);
                y -= (float) Math.floor(y);
                // Colours cycle by particle index. The list must be non-empty, because index % 0
                // throws ArithmeticException.
                int color = value.colors().get(index % value.colors().size());
                int argb = alpha(color, visibility);
                // Per-particle size is value.size times a random factor from 0.6 to 1.4, never
                // below 1; for example, size 4 with a draw of 0.5 gives 4.
                int size = Math.max(1, Math.round(value.size() * (0.6f + random.nextFloat() * 0.8f)));
                int px = Math.round(left + x * width);
                int py = Math.round(top + y * height);
                // Sparks are drawn half as tall as they are wide, at least one pixel, while other
                // patterns are square.
                if (value.pattern() == Wire.ParticlePattern.SPARKS) {
                    graphics.method_25294(px, py, px + size, py + Math.max(1, size / 2), argb);
                } else {
                    graphics.method_25294(px, py, px + size, py + size, argb);
                }
            }
        }
    }

    /**
     * Two-pointer merge of plain and advanced effects by startedAt. If each list is in start
     * order, the effects are drawn in start order, and on equal start times the plain effect goes
     * first. Both indices advance even when the layer filter skips an item.
     */
    private void renderEffects(class_332 graphics, Wire.Layer layer, long now) {
        List<HudState.TimedEffect> effects = state.effects(now);
        List<HudState.TimedAdvancedEffect> advancedEffects = state.advancedEffects(now);
        int effectIndex = 0;
        int advancedIndex = 0;
        while (effectIndex < effects.size() || advancedIndex < advancedEffects.size()) {
            HudState.TimedEffect effect =
                    effectIndex < effects.size() ? effects.get(effectIndex) : null;
            HudState.TimedAdvancedEffect advanced =
                    advancedIndex < advancedEffects.size() ? advancedEffects.get(advancedIndex) : null;
            // An advanced effect is taken only when no plain effect remains or the plain one
            // started strictly later.
            if (advanced != null && (effect == null || effect.startedAt() > advanced.startedAt())) {
                if (advanced.value().layer() == layer) drawAdvancedEffect(graphics, advanced, now);
                advancedIndex++;
            } else {
                if (effect.value().layer() == layer) drawEffect(graphics, effect, now);
                effectIndex++;
            }
        }
    }

    /**
     * Notifications are drawn before the title, so a title on the same layer covers them.
     */
    private void renderForegroundTransient(
            class_332 graphics, class_310 minecraft, Wire.Layer layer, long now,
            boolean interactive, double mouseX, double mouseY
    ) {
        drawNotifications(graphics, minecraft, layer, now, interactive, mouseX, mouseY);
        HudState.TimedTitle title = state.title(now);
        if (title != null && title.value().layer() == layer) {
            drawTitle(graphics, minecraft, title, now, interactive, mouseX, mouseY);
        }
    }

    /**
     * Resolves the target box and the previous box into points and interpolates between them by
     * movement(now), then adds enter or leave offsets before dispatching on the element type. For
     * number text the previous size is set equal to the target size, so the start point does not
     * shift while the counting value changes width.
     */
    private void drawElement(
            class_332 graphics,
            class_310 minecraft,
            AnimatedElement animated,
            long now,
            boolean interactive,
            double mouseX,
            double mouseY
    ) {
        Wire.Element element = animated.current();
        float opacity = AnimatedElement.clamp(animated.alpha(now));
        // Skipping near-zero opacity avoids sizing and formatting text that would not be visible.
        if (opacity <= 0.001f) return;

        // Number text is formatted from the animated value, not the final one, so the size and the
        // drawn text follow the count.
        StyledText visibleNumber = element instanceof Wire.NumberText number
                ? numberText(number, animated.number(now)) : null;
        Size targetSize = visibleNumber == null
                ? size(element, minecraft.field_1772)
                : textSize(visibleNumber, minecraft.field_1772, ((Wire.NumberText) element).scale());
        // The start point is resolved against the previous element's size so that anchored edges
        // stay smooth. For example, with TOP_RIGHT, a 400-wide screen and x=-10, a box growing
        // from 40 to 60 starts at 350 and moves to 330.
        Size previousSize = visibleNumber == null
                ? size(animated.previous() == null ? element : animated.previous(), minecraft.field_1772)
                : targetSize;
        Point target = resolve(element
                .meta().position(), targetSize, graphics.method_51421(), graphics.method_51443());
        Point start = resolve(animated.previousPosition(), previousSize, graphics.method_51421(),
                graphics.method_51443());
        float movement = animated.movement(now);
        float x = AnimatedElement.lerp(start.x, target.x, movement);
        float y = AnimatedElement.lerp(start.y, target.y, movement);
        // Leaving elements sink up to 6 pixels as opacity falls. New ones, with no previous
        // element, slide in from their anchor side by up to 9 pixels; for example, at opacity 0.5
        // a TOP_LEFT element sits at x-4.5, y-4.5. Elements with centre anchors only drop by 0.45
        // of the offset.
        if (animated.removing()) {
            y += (1f - opacity) * 6f;
        } else if (animated.previous() == null) {
            float offset = (1f - opacity) * 9f;
            x += switch (element.meta().position().anchor()) {
                case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> -offset;
                case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> offset;
                default -> 0f;
            };
            y += switch (element.meta().position().anchor()) {
                case TOP_LEFT, TOP_RIGHT, TOP_CENTER -> -offset;
                case BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER -> offset;
                default -> offset * 0.45f;
            };
        }

        // This switch has no default, so it compiles only while these cases cover every permitted
        // Element subtype. Adding a subtype needs a case here and in size().
        switch (element) {
            case Wire.Text text -> drawText(graphics, minecraft.field_1772, text, x, y, opacity);
            case Wire.NumberText text -> drawText(graphics, minecraft.field_1772, visibleNumber,
                    text.color(), text.scale(), text.shadow(), text.align(), x, y, opacity);
            case Wire.Button button -> drawButton(graphics, minecraft.field_1772, animated, button, x, y, opacity,
                    interactive, mouseX, mouseY);
            case Wire.Panel panel -> drawPanel(graphics, panel, x, y, opacity);
            case Wire.Head head -> drawHead(graphics, minecraft.method_1562(), head.playerId(), x, y,
                    Math.round(head.size()), head.showHat(), head.borderColor(), head.borderWidth(), opacity);
            case Wire.BossBars bars -> drawBossBars(graphics, minecraft.field_1772, animated, bars, x, y, opacity,
                    now, interactive, mouseX, mouseY);
            case Wire.ProgressBar bar -> drawProgress(graphics, animated, bar, x, y, opacity, now);
            case Wire.Image image -> drawImage(graphics, image, x, y, opacity, animated.imageElapsedMillis(now));
            case Wire.Item item -> drawHudItem(graphics, minecraft, item, x, y, opacity);
            case Wire.Block block -> drawHudBlock(graphics, minecraft, block, x, y, opacity);
        }
    }

    /**
     * Resolves the Text record through the state text formatter before delegating to the shared
     * multi-line drawer.
     */
    private void drawText(
            class_332 graphics,
            class_327 font,
            Wire.Text text,
            float x,
            float y,
            float opacity
    ) {
        drawText(graphics, font, state.text().text(text.text()),
                text.color(), text.scale(), text.shadow(), text.align(), x, y, opacity);
    }

    /**
     * Lines are spaced 9 units apart before scaling, and alignment is measured against the widest
     * line. For example, with a widest line of 100 and a line of 60, CENTER indents by 20 and
     * RIGHT by 40, so x is always the block's left edge. The push and pop of the matrix must stay
     * paired.
     */
    private static void drawText(
            class_332 graphics,
            class_327 font,
            StyledText text,
            int color,
            float scale,
            boolean shadow,
            Wire.Align align,
            float x,
            float y,
            float opacity
    ) {
        List<class_2561> lines = text.lines();
        int maxWidth = 0;
        for (class_2561 line : lines) maxWidth = Math.max(maxWidth, font.method_27525(line));
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x, y);
        graphics.method_51448().scale(scale, scale);
        for (int index = 0; index < lines.size(); index++) {
            class_2561 line = lines.get(index);
            int lineWidth = font.method_27525(line);
            float lineX = switch (align) {
                case LEFT -> 0f;
                case CENTER -> (maxWidth - lineWidth) / 2f;
                case RIGHT -> (float) (maxWidth - lineWidth);
            };
            graphics.method_51439(font, line, Math.round(lineX), index * 9, alpha(color, opacity), shadow);
        }
        graphics.method_51448().popMatrix();
    }

    /**
     * Fills the template with the value, bounded by the minimum and maximum fraction digits from
     * the record.
     */
    private StyledText numberText(Wire.NumberText text, double value) {
        return state.text().text(text.template()).formatNumber(
                value, text.minimumFractionDigits(), text.maximumFractionDigits()
        );
    }

    /**
     * The border is clamped to half the smaller side; for example, a 10x6 panel with border 5 uses
     * 3. The border colour fills the whole box and the body colour is drawn inset over it, so a
     * translucent body blends with the border colour beneath.
     */
    private static void drawPanel(class_332 graphics, Wire.Panel panel, float x, float y, float opacity) {
        int left = Math.round(x);
        int top = Math.round(y);
        int right = Math.round(x + panel.width());
        int bottom = Math.round(y + panel.height());
        int border = Math.min(panel.borderWidth(), Math.min((right - left) / 2, (bottom - top) / 2));
        if (border > 0) {
            graphics.method_25294(left, top, right, bottom, alpha(panel.borderColor(), opacity));
            graphics.method_25294(left + border, top + border, right - border, bottom - border,
                    alpha(panel.color(), opacity));
        } else {
            graphics.method_25294(left, top, right, bottom, alpha(panel.color(), opacity));
        }
    }

    /**
     * Returns without drawing when images.texture gives null or the image's own opacity is zero or
     * less. The box is at least 1x1 pixel.
     */
    private void drawImage(class_332 graphics, Wire.Image image, float x, float y, float animatedOpacity, long elapsedMillis) {
        RemoteImageCache.Texture texture = this.images.texture(image, elapsedMillis);
        if (texture == null || image.opacity() <= 0f) return;
        int boxWidth = Math.max(1, Math.round(image.width()));
        int boxHeight = Math.max(1, Math.round(image.height()));
        int destinationX = Math.round(x);
        int destinationY = Math.round(y);
        int destinationWidth = boxWidth;
        int destinationHeight = boxHeight;
        int sourceX = 0;
        int sourceY = 0;
        int sourceWidth = texture.width();
        int sourceHeight = texture.height();
        float sourceAspect = (float) sourceWidth / sourceHeight;
        float targetAspect = (float) boxWidth / boxHeight;
        // CONTAIN shrinks the destination and centres it in the box. For example, a 200x100
        // texture (aspect 2) in a 100x100 box draws 100x50 at y+25.
        if (image.fit() == Wire.ImageFit.CONTAIN) {
            if (sourceAspect > targetAspect) {
                destinationHeight = Math.max(1, Math.round(boxWidth / sourceAspect));
                destinationY += (boxHeight - destinationHeight) / 2;
            } else {
                destinationWidth = Math.max(1, Math.round(boxHeight * sourceAspect));
                destinationX += (boxWidth - destinationWidth) / 2;
            }
        } else if (image.fit() == Wire.ImageFit.COVER) {
            if (sourceAspect > targetAspect) {
                sourceWidth = Math.max(1, Math.round(texture.height() * targetAspect));
                sourceX = (texture.width() - sourceWidth) / 2;
            } else {
                sourceHeight = Math.max(1, Math.round(texture.width() / targetAspect));
                sourceY = (texture.height() - sourceHeight) / 2;
            }
        }
        // The tint's alpha is scaled by both the image opacity and the animated opacity.
        int color = alpha(image.tint(), image.opacity() * animatedOpacity);
        graphics.method_25293(
                class_10799.field_56883, texture.identifier(),
                destinationX, destinationY, sourceX, sourceY,
                destinationWidth, destinationHeight, sourceWidth, sourceHeight,
                texture.width(), texture.height(), color
        );
    }

    /**
     * A malformed id makes method_60654 throw a RuntimeException, which is caught, and a null
     * lookup also returns, so either case draws nothing for that element instead of failing the
     * frame.
     */
    private static void drawHudItem(
            class_332 graphics, class_310 minecraft, Wire.Item value, float x, float y, float opacity
    ) {
        class_1792 item;
        try {
            item = class_7923.field_41178.method_63535(class_2960.method_60654(value.itemId()));
        } catch (RuntimeException malformedId) {
            return;
        }
        if (item == null) return;
        class_1799 stack = HudStackDecoder.item(value, item, minecraft);
        drawStack(graphics, stack, value.size(), value.rotationX(), value.rotationY(), value.rotationZ(),
                value.tint(), x, y, opacity);
    }

    /**
     * Same lookup-and-skip rule as drawHudItem, using field_41175 and the block id.
     */
    private static void drawHudBlock(
            class_332 graphics, class_310 minecraft, Wire.Block value, float x, float y, float opacity
    ) {
        class_2248 block;
        try {
            block = class_7923.field_41175.method_63535(class_2960.method_60654(value.blockId()));
        } catch (RuntimeException malformedId) {
            return;
        }
        if (block == null) return;
        drawStack(graphics, HudStackDecoder.block(value, block, minecraft), value.size(),
                value.rotationX(), value.rotationY(), value.rotationZ(), value.tint(), x, y, opacity);
    }

    /**
     * Translates to the box centre and scales by size/16 around a stack drawn at (-8, -8), so a
     * 16-unit stack fills the size box. Z rotation turns in the plane, while X and Y rotation only
     * squash through |cos|; for example, rotationY 90 gives projectedX 0.55 and 0 gives 1.0.
     */
    private static void drawStack(
            class_332 graphics, class_1799 stack, float size, float rotationX, float rotationY,
            float rotationZ, int tint, float x, float y, float opacity
    ) {
        float scale = size / 16f;
        int left = Math.round(x);
        int top = Math.round(y);
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x + size / 2f, y + size / 2f);
        graphics.method_51448().rotate((float) Math.toRadians(rotationZ));
        float projectedX = 0.55f + 0.45f * Math.abs((float) Math.cos(Math.toRadians(rotationY)));
        float projectedY = 0.55f + 0.45f * Math.abs((float) Math.cos(Math.toRadians(rotationX)));
        graphics.method_51448().scale(scale * projectedX, scale * projectedY);
        graphics.method_51427(stack, -8, -8);
        graphics.method_51448().popMatrix();
        // The overlay alpha is the tint alpha times opacity, and the overlay is skipped only when
        // that comes to 255. The overlay covers the unrotated square box, not the rotated stack.
        int alpha = Math.round(((tint >>> 24) & 0xFF) * AnimatedElement.clamp(opacity));
        if (alpha < 255) {
            graphics.method_25294(
                    left, top, left + Math.round(size), top + Math.round(size),
                    (alpha << 24) | (tint & 0x00FFFFFF)
            );
        }
    }

    /**
     * The border is clamped to (side-1)/2 so the inner area stays at least one pixel. For example,
     * width 10, height 4 and border 3 gives border 1. Both fill extents are computed from
     * progress, but each direction uses only one; for example, inner width 100 at progress 0.25
     * fills 25 pixels.
     */
    private static void drawProgress(
            class_332 graphics, AnimatedElement animated, Wire.ProgressBar bar,
            float x, float y, float opacity, long now
    ) {
        int left = Math.round(x);
        int top = Math.round(y);
        int width = Math.max(1, Math.round(bar.width()));
        int height = Math.max(1, Math.round(bar.height()));
        int right = left + width;
        int bottom = top + height;
        int border = Math.min(bar.borderWidth(), Math.min((width - 1) / 2, (height - 1) / 2));
        if (border > 0) {
            graphics.method_25294(left, top, right, bottom, alpha(bar.borderColor(), opacity));
        }
        int innerLeft = left + border;
        int innerTop = top + border;
        int innerRight = right - border;
        int innerBottom = bottom - border;
        graphics.method_25294(innerLeft, innerTop, innerRight, innerBottom, alpha(bar.backgroundColor(), opacity));
        float progress = AnimatedElement.clamp(animated.progress(now));
        int fillWidth = Math.round((innerRight - innerLeft) * progress);
        int fillHeight = Math.round((innerBottom - innerTop) * progress);
        switch (bar.fill()) {
            case LEFT_TO_RIGHT -> fill(graphics, innerLeft, innerTop,
                    innerLeft + fillWidth, innerBottom, bar.fillColor(), opacity);
            case RIGHT_TO_LEFT -> fill(graphics, innerRight - fillWidth, innerTop,
                    innerRight, innerBottom, bar.fillColor(), opacity);
            case TOP_TO_BOTTOM -> fill(graphics, innerLeft, innerTop,
                    innerRight, innerTop + fillHeight, bar.fillColor(), opacity);
            case BOTTOM_TO_TOP -> fill(graphics, innerLeft, innerBottom - fillHeight,
                    innerRight, innerBottom, bar.fillColor(), opacity);
        }
    }

    private void drawButton(
            class_332 graphics,
            class_327 font,
            AnimatedElement animated,
            Wire.Button button,
            float x,
            float y,
            float opacity,
            boolean interactive,
            double mouseX,
            double mouseY
    ) {
        // Hover needs the interactive flag, an enabled button that is not leaving, and a mouse
        // inside the unrounded float box with right and bottom edges excluded.
        boolean hovered = interactive && button.enabled() && !animated.removing()
                && inside(mouseX, mouseY, x, y, button.width(), button.height());
        // Disabled colour wins over hover, and hover wins over the normal colour.
        int color = !button.enabled() ? button.disabledColor()
                : hovered ? button.hoverColor() : button.color();
        int left = Math.round(x);
        int top = Math.round(y);
        int right = Math.round(x + button.width());
        int bottom = Math.round(y + button.height());
        graphics.method_25294(left, top, right, bottom, alpha(color, opacity));
        // Only the first wrapped line of the label is shown, within the width minus 8 pixels of
        // padding.
        class_5481 label = fit(font, state.text().text(button.label()),
                Math.max(1, right - left - 8));
        graphics.method_35719(
                font,
                label,
                (left + right) / 2,
                top + Math.max(1, (bottom - top - 9) / 2),
                alpha(button.textColor(), opacity)
        );
        // A hitbox is registered only for an enabled, non-leaving button with a non-zero revision,
        // so revision 0 makes a clickable-looking button without a hitbox or tooltip. The hitbox
        // stores the float x and y, not the rounded ones.
        if (button.enabled() && button.revision() != 0L && !animated.removing()) {
            this.state.button(new HudState.Hitbox(animated.key().namespace(), Wire.ClickSource.BUTTON,
                    animated.key().id(), animated.key().id(), button.revision(),
                    x, y, button.width(), button.height()));
            if (hovered) tooltip(graphics, state.text().text(button.tooltip()), mouseX, mouseY);
        }
    }

    /**
     * A negative borderWidth is treated as 0. The outer square is size plus two borders. The face
     * background is always drawn, and the face itself is drawn only when the connection exists and
     * method_2871 finds the player.
     */
    private static void drawHead(
            class_332 graphics,
            class_634 connection,
            UUID playerId,
            float x,
            float y,
            int size,
            boolean showHat,
            int borderColor,
            int borderWidth,
            float opacity
    ) {
        int left = Math.round(x);
        int top = Math.round(y);
        int border = Math.max(0, borderWidth);
        int total = size + border * 2;
        if (border > 0) {
            graphics.method_25294(left, top, left + total, top + total, alpha(borderColor, opacity));
        }
        int faceX = left + border;
        int faceY = top + border;
        graphics.method_25294(faceX, faceY, faceX + size, faceY + size, alpha(BACKGROUND, opacity));
        class_640 info = connection == null ? null : connection.method_2871(playerId);
        if (info != null) {
            class_7532.method_44445(graphics, info.method_52810().comp_1626().comp_3627(), faceX, faceY,
                    size, showHat, false, alpha(0xFFFFFFFF, opacity));
        }
    }

    private void drawBossBars(
            class_332 graphics,
            class_327 font,
            AnimatedElement animated,
            Wire.BossBars bars,
            float x,
            float y,
            float opacity,
            long now,
            boolean interactive,
            double mouseX,
            double mouseY
    ) {
        // Layout: the first bar's title sits at y, and the bars stack from y+9+gap with no gap
        // between bars. For example, with y=20, gap 4, height 5 and two bars, the bars start at 33
        // and 38 and the second title sits at 47, ending at 56, which matches bossHeight's 36.
        int width = Math.round(bars.width());
        int height = Math.round(bars.barHeight());
        int labelGap = Math.round(bars.gap());
        int barsTop = Math.round(y) + 9 + labelGap;
        for (int index = 0; index < bars.bars().size(); index++) {
            Wire.Bar bar = bars.bars().get(index);
            float progress = AnimatedElement.clamp(animated.bossProgress(index, now));
            int left = Math.round(x);
            int top = barsTop + index * height;
            int right = left + width;
            int bottom = top + height;
            // Titles of bars after the first are all placed below the whole stack, at the same y.
            int titleY = index == 0 ? Math.round(y)
                    : barsTop + bars.bars().size() * height + labelGap;
            int percent = Math.round(progress * 100f);
            // Seconds round up; for example, progress 0.5 of a 9000 ms bar gives 4.5, shown as 5,
            // while percent rounds to the nearest whole.
            int seconds = Math.max(0, (int) Math.ceil(progress * bar.durationMillis() / 1000f));
            StyledText title = state.text().text(bar.title()).format(percent, seconds);
            graphics.method_35719(
                    font, fit(font, title, Math.max(1, width)),
                    left + width / 2, titleY, alpha(bar.textColor(), opacity)
            );
            graphics.method_25294(left, top, right, bottom, alpha(bar.backgroundColor(), opacity));
            // The fill is skipped when it rounds to zero width, leaving only the background.
            int progressRight = left + Math.round(width * progress);
            if (progressRight > left) {
                graphics.method_25294(left, top, progressRight, bottom, alpha(bar.fillColor(), opacity));
            }
        }
        // The button row starts BOSS_BUTTON_GAP below bossHeight, and its hitboxes are active only
        // while the element is not leaving.
        if (!bars.buttons().isEmpty()) {
            drawActionButtons(
                    graphics, font, animated.key().namespace(), Wire.ClickSource.BOSS_BARS,
                    animated.key().id(), bars.buttons(), bars.revision(),
                    x, y + bossHeight(bars, font) + BOSS_BUTTON_GAP, bars.width(), opacity,
                    !animated.removing(), interactive, mouseX, mouseY
            );
        }
    }

    /**
     * Each layer's cards stack downward from y=10 against the right edge, so different layers
     * stack separately. Entry eases over 180 ms and exit over the last 220 ms, and the smaller of
     * the two drives both opacity and a slide of up to 36 pixels.
     */
    private void drawNotifications(
            class_332 graphics, class_310 minecraft, Wire.Layer layer, long now,
            boolean interactive, double mouseX, double mouseY
    ) {
        int y = 10;
        for (HudState.TimedNotification timed : state.notifications(now)) {
            Wire.Notification value = timed.value();
            if (value.layer() != layer) continue;
            float enter = AnimatedElement.clamp(timed.elapsedMillis(now) / 180f);
            float exit = AnimatedElement.clamp(timed.remainingMillis(now) / 220f);
            float visibility = Math.min(easeOutCubic(enter), easeOutCubic(exit));
            // Text starts at 12 pixels, or 48 when a head is shown; the head is drawn at x+9 and
            // is 28 pixels wide.
            int textOffset = value.headPlayerId() == null ? 12 : 48;
            int textWidth = NOTIFICATION_WIDTH - textOffset - 10;
            List<class_5481> lines = minecraft.field_1772.method_1728(
                    state.text().text(value.message()).component(), textWidth
            );
            // At most two wrapped lines are shown. Because 25 + 2*9 = 43 is below 45, every card
            // without buttons is 45 pixels tall, and buttons add 26 to make 71.
            int visibleLines = Math.min(2, lines.size());
            int height = Math.max(45, 25 + visibleLines * 9);
            if (!value.buttons().isEmpty()) height += INLINE_BUTTON_HEIGHT + 8;
            // Slide offset example: 90 ms after start, enter is 0.5, eased to 0.875, so the card
            // sits round(0.125*36) = 5 pixels right of its rest position.
            int x = graphics.method_51421() - NOTIFICATION_WIDTH - 10
                    + Math.round((1f - visibility) * 36f);
            graphics.method_25294(x, y, x + NOTIFICATION_WIDTH, y + height, alpha(BACKGROUND, visibility));
            graphics.method_25294(x, y, x + 3, y + height, alpha(value.accentColor(), visibility));
            if (value.headPlayerId() != null) {
                drawHead(graphics, minecraft.method_1562(), value.headPlayerId(),
                        x + 9, y + 9, 28, true, 0, 0, visibility);
            }
            graphics.method_51439(minecraft.field_1772, state.text().text(value.title()).component(),
                    x + textOffset, y + 8, alpha(0xFFFFFFFF, visibility), true);
            for (int index = 0; index < visibleLines; index++) {
                graphics.method_51430(minecraft.field_1772, lines.get(index),
                        x + textOffset, y + 21 + index * 9,
                        alpha(0xFFD0D0D0, visibility), false);
            }
            if (!value.buttons().isEmpty()) {
                drawActionButtons(
                        graphics, minecraft.field_1772, value.namespace(), Wire.ClickSource.NOTIFICATION,
                        value.id(), value.buttons(), value.revision(),
                        x + 8, y + height - INLINE_BUTTON_HEIGHT - 5,
                        NOTIFICATION_WIDTH - 16, visibility, true, interactive, mouseX, mouseY
                );
            }
            // Cards in this layer advance y even while fading out, so the stack only closes up
            // once state stops returning that card.
            y += height + NOTIFICATION_GAP;
        }
    }

    /**
     * Timeline: the main text reveals as item 0, line i as item i+1 and the button row as the last
     * item, each starting item*delay ms in and fading over fadeIn. Fade-out begins after the last
     * item's delay, the fade-in and the stay. For example, fadeIn 300, delay 100, two lines and
     * buttons gives 300 + 300 + stay. A fadeOut of 0 hides everything at that moment.
     */
    private void drawTitle(
            class_332 graphics, class_310 minecraft,
            HudState.TimedTitle timed, long now, boolean interactive, double mouseX, double mouseY
    ) {
        class_327 font = minecraft.field_1772;
        Wire.Title value = timed.value();
        long elapsed = timed.elapsedMillis(now);
        int lastItem = value.lines().size() + (value.buttons().isEmpty() ? 0 : 1);
        long fadeOutAt = value.fadeInMillis()
                + (long) value.lineDelayMillis() * lastItem + value.stayMillis();
        float exitProgress = elapsed < fadeOutAt ? 0f
                : value.fadeOutMillis() == 0 ? 1f
                : AnimatedElement.clamp((float) (elapsed - fadeOutAt) / value.fadeOutMillis());
        float exitAlpha = 1f - easeOutCubic(exitProgress);
        // Slide distances scale with the screen but are clamped: 28 percent of the width within 48
        // to 140 pixels (400 wide gives 112), and 18 percent of the height within 28 to 72 pixels.
        float horizontal = Math.max(48f, Math.min(140f, graphics.method_51421() * 0.28f));
        float vertical = Math.max(28f, Math.min(72f, graphics.method_51443() * 0.18f));
        float mainReveal = reveal(elapsed, 0, value.fadeInMillis(), value.lineDelayMillis());
        Motion mainMotion = motion(value.enterMotion(), value.exitMotion(), mainReveal,
                exitProgress, horizontal, vertical);
        float mainScale = 1.55f;
        int centerX = graphics.method_51421() / 2;
        // The block moves up 5.5 pixels per extra line from 34 percent of the height; for example,
        // height 300 with two lines gives 91.
        int top = Math.round(graphics.method_51443() * 0.34f - value.lines().size() * 5.5f);
        drawScaledCentered(graphics, font, state.text().text(value.main()),
                centerX + mainMotion.x, top + mainMotion.y, mainScale * mainMotion.scale,
                alpha(value.mainColor(), easeOutCubic(mainReveal) * exitAlpha), true);
        // Lines start below the main text's scaled line height (9*1.55 rounds to 14) plus 8
        // pixels, and then run 12 pixels apart.
        int linesY = top + Math.round(9 * mainScale) + 8;
        for (int index = 0; index < value.lines().size(); index++) {
            float lineReveal = reveal(elapsed, index + 1, value.fadeInMillis(), value.lineDelayMillis());
            Motion lineMotion = motion(value.enterMotion(), value.exitMotion(), lineReveal,
                    exitProgress, horizontal, vertical);
            drawScaledCentered(graphics, font, state.text().text(value.lines().get(index)),
                    centerX + lineMotion.x, linesY + index * 12 + lineMotion.y,
                    lineMotion.scale, alpha(value.lineColor(), easeOutCubic(lineReveal) * exitAlpha), true);
        }
        if (!value.buttons().isEmpty()) {
            // The button row is at most 360 pixels wide and at least 10 pixels from each side,
            // centred before the motion offset is applied.
            float width = Math.min(360, graphics.method_51421() - 20);
            float buttonY = linesY + value.lines().size() * 12 + 8;
            float buttonReveal = reveal(elapsed, value.lines().size() + 1,
                    value.fadeInMillis(), value.lineDelayMillis());
            Motion buttonMotion = motion(value.enterMotion(), value.exitMotion(), buttonReveal,
                    exitProgress, horizontal, vertical);
            drawActionButtons(
                    graphics, font, value.namespace(), Wire.ClickSource.TITLE, value.id(),
                    value.buttons(), value.revision(), (graphics.method_51421() - width) / 2f
                    + buttonMotion.x, buttonY + buttonMotion.y, width,
                    easeOutCubic(buttonReveal) * exitAlpha, true, interactive, mouseX, mouseY
            );
        }
    }

    /**
     * Splits the width into equal buttons separated by INLINE_BUTTON_GAP; for example, a 214-pixel
     * width with three buttons gives (214-8)/3, about 68.7 each. An empty list returns early,
     * which also avoids dividing by zero.
     */
    private void drawActionButtons(
            class_332 graphics, class_327 font, String namespace,
            Wire.ClickSource source, String containerId, List<Wire.ActionButton> buttons, long revision,
            float x, float y, float width, float opacity, boolean active,
            boolean interactive, double mouseX, double mouseY
    ) {
        if (buttons.isEmpty()) return;
        float buttonWidth = (width - INLINE_BUTTON_GAP * (buttons.size() - 1)) / buttons.size();
        for (int index = 0; index < buttons.size(); index++) {
            Wire.ActionButton button = buttons.get(index);
            float buttonX = x + index * (buttonWidth + INLINE_BUTTON_GAP);
            boolean hovered = active && interactive && button.enabled()
                    && inside(mouseX, mouseY, buttonX, y, buttonWidth, INLINE_BUTTON_HEIGHT);
            int color = !button.enabled() ? button.disabledColor()
                    : hovered ? button.hoverColor() : button.color();
            int left = Math.round(buttonX);
            int top = Math.round(y);
            int right = Math.round(buttonX + buttonWidth);
            int bottom = Math.round(y + INLINE_BUTTON_HEIGHT);
            graphics.method_25294(left, top, right, bottom, alpha(color, opacity));
            class_5481 label = fit(font, state.text().text(button.label()),
                    Math.max(1, right - left - 6));
            graphics.method_35719(
                    font, label, (left + right) / 2,
                    top + Math.max(1, (bottom - top - 9) / 2),
                    alpha(button.textColor(), opacity)
            );
            // Hitboxes need an active container, opacity above 0.01, an enabled button and a
            // non-zero revision. Each one records the container id and the button id, so a click
            // can be traced to both.
            if (active && opacity > 0.01f && button.enabled() && revision != 0L) {
                this.state.button(new HudState.Hitbox(namespace, source, containerId, button.id(),
                        revision, buttonX, y, buttonWidth, INLINE_BUTTON_HEIGHT));
                if (hovered) tooltip(graphics, state.text().text(button.tooltip()), mouseX, mouseY);
            }
        }
    }

    /**
     * method_74037 is called with class_11876.field_62455 even when the text is empty; the tooltip
     * itself is drawn only for non-empty plain text.
     */
    private static void tooltip(class_332 graphics, StyledText value, double mouseX, double mouseY) {
        graphics.method_74037(class_11876.field_62455);
        if (!value.plain().isEmpty()) {
            graphics.method_71276(value.component(), (int) mouseX, (int) mouseY);
        }
    }

    private static void drawScaledCentered(
            class_332 graphics,
            class_327 font,
            StyledText value,
            float centerX,
            float y,
            float scale,
            int color,
            boolean shadow
    ) {
        // The fit width is divided by scale, so after scaling the text still fits within the width
        // minus 20; for example, width 400 at scale 1.55 allows 245 unscaled units.
        class_5481 visible = fit(font, value,
                Math.max(1, Math.round((graphics.method_51421() - 20) / scale)));
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(centerX, y);
        graphics.method_51448().scale(scale, scale);
        // Drawn at minus half its width after translating to centerX, so the scaled text is
        // centred on centerX.
        graphics.method_51430(font, visible, -font.method_30880(visible) / 2, 0, color, shadow);
        graphics.method_51448().popMatrix();
    }

    /**
     * Wraps with method_1728 and keeps only the first line, so text that overflows is dropped
     * rather than shown on more lines. An empty wrap result gives field_26385.
     */
    private static class_5481 fit(
            class_327 font,
            StyledText value,
            int maxWidth
    ) {
        List<class_5481> lines = font.method_1728(value.component(), maxWidth);
        return lines.isEmpty() ? class_5481.field_26385 : lines.getFirst();
    }

    /**
     * Example: elapsed 250, item 1, delay 100 and fadeIn 300 give local 150, so the reveal is 0.5.
     * A fadeIn of 0 jumps straight to 1 once the item's delay has passed.
     */
    private static float reveal(long elapsed, int item, int fadeIn, int delay) {
        long local = elapsed - (long) item * delay;
        if (local < 0) return 0f;
        return fadeIn == 0 ? 1f : AnimatedElement.clamp((float) local / fadeIn);
    }

    /**
     * Enter offsets shrink to zero as the eased reveal reaches 1, and exit offsets grow with the
     * eased exit. Offsets add and scales multiply, and the final scale never goes below 0.1.
     */
    private static Motion motion(
            Wire.TitleMotion enter, Wire.TitleMotion exit, float reveal,
            float exitProgress, float horizontal, float vertical
    ) {
        float enterEase = easeOutCubic(reveal);
        float exitEase = easeOutCubic(exitProgress);
        float x = 0f;
        float y = 0f;
        float scale = 1f;
        switch (enter) {
            case SLIDE_LEFT -> x += horizontal * (1f - enterEase);
            case SLIDE_RIGHT -> x -= horizontal * (1f - enterEase);
            case SLIDE_UP -> y += vertical * (1f - enterEase);
            case SLIDE_DOWN -> y -= vertical * (1f - enterEase);
            case ZOOM_IN -> scale *= 0.68f + 0.32f * enterEase;
            case ZOOM_OUT -> scale *= 1.36f - 0.36f * enterEase;
            // easeOutBack overshoots, peaking near 1.10 at a reveal of about 0.58, so POP briefly
            // grows past full size before settling.
            case POP -> scale *= 0.55f + 0.45f * easeOutBack(reveal);
            default -> {
            }
        }
        switch (exit) {
            case SLIDE_LEFT -> x -= horizontal * exitEase;
            case SLIDE_RIGHT -> x += horizontal * exitEase;
            case SLIDE_UP -> y -= vertical * exitEase;
            case SLIDE_DOWN -> y += vertical * exitEase;
            case ZOOM_IN -> scale *= 1f + 0.36f * exitEase;
            case ZOOM_OUT -> scale *= 1f - 0.42f * exitEase;
            // The exit POP is a sine bump: scale 1.22 at exitProgress 0.5, back to 1 at the end.
            case POP -> scale *= 1f + 0.22f * (float) Math.sin(Math.PI * exitProgress);
            default -> {
            }
        }
        return new Motion(x, y, Math.max(0.1f, scale));
    }

    /**
     * Opacity rises linearly over the first 12 percent of life, then falls linearly to zero at
     * life 1; for example, life 0.06 gives 0.5, eased to 0.875. The thickness is clamped to half
     * the smaller screen side. Mask bits 1, 2, 4 and 8 select the top, right, bottom and left
     * edges.
     */
    private static void drawEffect(class_332 graphics, HudState.TimedEffect timed, long now) {
        Wire.Effect effect = timed.value();
        float life = timed.life(now);
        float pulse = life < 0.12f ? life / 0.12f : 1f - (life - 0.12f) / 0.88f;
        float opacity = effect.opacity() * easeOutCubic(AnimatedElement.clamp(pulse));
        int thickness = Math.min(effect.thickness(),
                Math.min(graphics.method_51421(), graphics.method_51443()) / 2);
        if ((effect.edgeMask() & 1) != 0) edge(graphics, EdgeSide.TOP, thickness, effect.color(), opacity);
        if ((effect.edgeMask() & 2) != 0) edge(graphics, EdgeSide.RIGHT, thickness, effect.color(), opacity);
        if ((effect.edgeMask() & 4) != 0) edge(graphics, EdgeSide.BOTTOM, thickness, effect.color(), opacity);
        if ((effect.edgeMask() & 8) != 0) edge(graphics, EdgeSide.LEFT, thickness, effect.color(), opacity);
    }

    private static void drawAdvancedEffect(
            class_332 graphics,
            HudState.TimedAdvancedEffect timed,
            long now
    ) {
        // Visibility comes from elapsed milliseconds and fade times, while life drives the motion
        // of pulses and wipes, so the two timings are independent.
        Wire.AdvancedEffect effect = timed.value();
        float life = timed.life(now);
        float visibility = effectVisibility(effect, timed.elapsedMillis(now));
        float opacity = effect.opacity() * visibility;
        if (opacity <= 0.001f) return;
        switch (effect.type()) {
            case FLASH -> graphics.method_25294(0, 0, graphics.method_51421(), graphics.method_51443(),
                    alpha(effect.color(), opacity));
            case VIGNETTE -> drawVignette(graphics, effect, opacity);
            case RADIAL_PULSE -> drawRadialPulse(graphics, effect, life, opacity);
            case WIPE -> drawWipe(graphics, effect, life, opacity);
            case LETTERBOX -> drawLetterbox(graphics, effect, opacity);
        }
    }

    /**
     * Fade-in is checked first and wins when it overlaps the fade-out window. Fade-out applies
     * once elapsed passes duration minus fadeOut; for example, with duration 1000 and fadeOut 200,
     * the value at 900 ms is ease(0.5).
     */
    private static float effectVisibility(Wire.AdvancedEffect effect, long elapsedMillis) {
        int fadeIn = effect.fadeInMillis();
        if (fadeIn > 0 && elapsedMillis < fadeIn) {
            return AnimatedElement.ease(effect.easing(), (float) elapsedMillis / fadeIn);
        }
        int fadeOut = effect.fadeOutMillis();
        int fadeOutAt = effect.durationMillis() - fadeOut;
        if (fadeOut > 0 && elapsedMillis > fadeOutAt) {
            return AnimatedElement.ease(
                    effect.easing(),
                    (float) (effect.durationMillis() - elapsedMillis) / fadeOut
            );
        }
        return 1f;
    }

    /**
     * Thickness is the smaller screen side times amount, clamped between 1 and half that side.
     */
    private static void drawVignette(
            class_332 graphics,
            Wire.AdvancedEffect effect,
            float opacity
    ) {
        int maximum = Math.min(graphics.method_51421(), graphics.method_51443()) / 2;
        int thickness = Math.max(1, Math.min(
                maximum,
                Math.round(Math.min(graphics.method_51421(), graphics.method_51443()) * effect.amount())
        ));
        edge(graphics, EdgeSide.TOP, thickness, effect.color(), opacity);
        edge(graphics, EdgeSide.RIGHT, thickness, effect.color(), opacity);
        edge(graphics, EdgeSide.BOTTOM, thickness, effect.color(), opacity);
        edge(graphics, EdgeSide.LEFT, thickness, effect.color(), opacity);
    }

    /**
     * The ring grows with eased life to amount times the distance to the farthest corner. For
     * example, centre (100, 50) on 400x300 gives hypot(300, 250), about 390.5. Each row is tested
     * at its pixel centre (y+0.5) and clipped to the graphics bounds.
     */
    private static void drawRadialPulse(
            class_332 graphics,
            Wire.AdvancedEffect effect,
            float life,
            float opacity
    ) {
        float centerX = graphics.method_51421() * effect.originX();
        float centerY = graphics.method_51443() * effect.originY();
        float farX = Math.max(centerX, graphics.method_51421() - centerX);
        float farY = Math.max(centerY, graphics.method_51443() - centerY);
        float maximum = (float) Math.hypot(farX, farY) * effect.amount();
        float radius = maximum * AnimatedElement.ease(effect.easing(), life);
        float outer = Math.max(1f, radius);
        float inner = Math.max(0f, radius - effect.thickness());
        int top = Math.max(0, (int) Math.floor(centerY - outer));
        int bottom = Math.min(graphics.method_51443(), (int) Math.ceil(centerY + outer));
        int color = alpha(effect.color(), opacity);
        for (int y = top; y < bottom; y++) {
            float dy = y + 0.5f - centerY;
            float outerSquared = outer * outer - dy * dy;
            if (outerSquared <= 0f) continue;
            float outerX = (float) Math.sqrt(outerSquared);
            int left = Math.max(0, (int) Math.floor(centerX - outerX));
            int right = Math.min(graphics.method_51421(), (int) Math.ceil(centerX + outerX));
            float innerSquared = inner * inner - dy * dy;
            // Rows above or below the inner circle get one full span, and rows crossing the hole
            // get two side spans.
            if (innerSquared <= 0f) {
                graphics.method_25294(left, y, right, y + 1, color);
            } else {
                float innerX = (float) Math.sqrt(innerSquared);
                int innerLeft = Math.max(left, (int) Math.floor(centerX - innerX));
                int innerRight = Math.min(right, (int) Math.ceil(centerX + innerX));
                if (innerLeft > left) graphics.method_25294(left, y, innerLeft, y + 1, color);
                if (right > innerRight) graphics.method_25294(innerRight, y, right, y + 1, color);
            }
        }
    }

    /**
     * The first half of life covers the screen from the start side, and the second half uncovers
     * it, moving the same way. For LEFT_TO_RIGHT at eased progress p on a 400-wide screen, the
     * entering phase covers 0 to 400p and the leaving phase covers 400p to 400.
     */
    private static void drawWipe(
            class_332 graphics,
            Wire.AdvancedEffect effect,
            float life,
            float opacity
    ) {
        boolean entering = life < 0.5f;
        float phase = entering ? life * 2f : (life - 0.5f) * 2f;
        float progress = AnimatedElement.ease(effect.easing(), phase);
        int width = graphics.method_51421();
        int height = graphics.method_51443();
        int color = alpha(effect.color(), opacity);
        switch (effect.direction()) {
            case LEFT_TO_RIGHT -> {
                int left = entering ? 0 : Math.round(width * progress);
                int right = entering ? Math.round(width * progress) : width;
                if (right > left) graphics.method_25294(left, 0, right, height, color);
            }
            case RIGHT_TO_LEFT -> {
                int left = entering ? Math.round(width * (1f - progress)) : 0;
                int right = entering ? width : Math.round(width * (1f - progress));
                if (right > left) graphics.method_25294(left, 0, right, height, color);
            }
            case TOP_TO_BOTTOM -> {
                int top = entering ? 0 : Math.round(height * progress);
                int bottom = entering ? Math.round(height * progress) : height;
                if (bottom > top) graphics.method_25294(0, top, width, bottom, color);
            }
            case BOTTOM_TO_TOP -> {
                int top = entering ? Math.round(height * (1f - progress)) : 0;
                int bottom = entering ? height : Math.round(height * (1f - progress));
                if (bottom > top) graphics.method_25294(0, top, width, bottom, color);
            }
        }
    }

    private static void drawLetterbox(
            class_332 graphics,
            Wire.AdvancedEffect effect,
            float opacity
    ) {
        // Recovers the fade visibility by undoing the multiply in drawAdvancedEffect. This is only
        // reached when that product exceeds 0.001, so effect.opacity is non-zero here.
        float visibility = opacity / effect.opacity();
        // Bars grow with visibility; for example, height 300, amount 0.1 and full visibility give
        // 30-pixel bars at top and bottom.
        int height = Math.max(1, Math.round(graphics.method_51443() * effect.amount() * visibility));
        int color = alpha(effect.color(), opacity);
        graphics.method_25294(0, 0, graphics.method_51421(), height, color);
        graphics.method_25294(0, graphics.method_51443() - height, graphics.method_51421(), graphics.method_51443(),
                color);
    }

    /**
     * Splits thickness into EDGE_STEPS bands from the border inward, each at least one pixel wide
     * even when thickness is small, with alpha falling off band by band.
     */
    private static void edge(class_332 graphics, EdgeSide side, int thickness, int color, float opacity) {
        for (int step = 0; step < EDGE_STEPS; step++) {
            int from = Math.round(thickness * step / (float) EDGE_STEPS);
            int to = Math.max(from + 1, Math.round(thickness * (step + 1) / (float) EDGE_STEPS));
            int shaded = edgeColor(color, opacity, step);
            switch (side) {
                case TOP -> graphics.method_25294(0, from, graphics.method_51421(), to, shaded);
                case RIGHT -> graphics.method_25294(
                        graphics.method_51421() - to, 0, graphics.method_51421() - from,
                        graphics.method_51443(), shaded
                );
                case BOTTOM -> graphics.method_25294(
                        0, graphics.method_51443() - to, graphics.method_51421(),
                        graphics.method_51443() - from, shaded
                );
                case LEFT -> graphics.method_25294(from, 0, to, graphics.method_51443(), shaded);
            }
        }
    }

    /**
     * Gives the box resolve() anchors against, so it must match what the draw methods cover. Heads
     * include both borders, and boss bars include the button row only when buttons exist.
     */
    private Size size(Wire.Element element, class_327 font) {
        return switch (element) {
            case Wire.Text text -> textSize(state.text().text(text.text()), font, text.scale());
            case Wire.NumberText text -> textSize(numberText(text, text.value()), font, text.scale());
            case Wire.Button button -> new Size(button.width(), button.height());
            case Wire.Panel panel -> new Size(panel.width(), panel.height());
            case Wire.Head head -> {
                float total = head.size() + head.borderWidth() * 2;
                yield new Size(total, total);
            }
            case Wire.BossBars bars -> new Size(bars.width(),
                    bossHeight(bars, font) + (bars.buttons().isEmpty()
                            ? 0 : INLINE_BUTTON_HEIGHT + BOSS_BUTTON_GAP));
            case Wire.ProgressBar bar -> new Size(bar.width(), bar.height());
            case Wire.Image image -> new Size(image.width(), image.height());
            case Wire.Item item -> new Size(item.size(), item.size());
            case Wire.Block block -> new Size(block.size(), block.size());
        };
    }

    /**
     * The width is the widest line and the height is 9 per line, both times scale; for example,
     * two lines with the widest at 50 and scale 2 give 100x36.
     */
    private static Size textSize(
            StyledText text,
            class_327 font,
            float scale
    ) {
        int width = 0;
        List<class_2561> lines = text.lines();
        for (class_2561 line : lines) width = Math.max(width, font.method_27525(line));
        return new Size(width * scale, lines.size() * 9 * scale);
    }

    /**
     * An extra title row and gap are added only for exactly two bars, matching where drawBossBars
     * places the second title.
     */
    private static float bossHeight(Wire.BossBars bars, class_327 font) {
        float height = 9f + bars.gap() + bars.bars().size() * bars.barHeight();
        if (bars.bars().size() == 2) height += bars.gap() + 9f;
        return height;
    }

    /**
     * Anchor point on screen, plus the position offset, minus the same anchor point inside the
     * element's box. For example, BOTTOM_RIGHT on 400x300 with a 60x20 box and offset (-5, -5)
     * gives (335, 275).
     */
    private static Point resolve(Wire.Position position, Size size, float screenWidth, float screenHeight) {
        float screenX = switch (position.anchor()) {
            case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> 0f;
            case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> screenWidth;
            case TOP_CENTER, BOTTOM_CENTER, CENTER -> screenWidth / 2f;
        };
        float screenY = switch (position.anchor()) {
            case TOP_LEFT, TOP_RIGHT, TOP_CENTER -> 0f;
            case CENTER_LEFT, CENTER_RIGHT, CENTER -> screenHeight / 2f;
            case BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER -> screenHeight;
        };
        float pivotX = switch (position.anchor()) {
            case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> 0f;
            case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> size.width;
            case TOP_CENTER, BOTTOM_CENTER, CENTER -> size.width / 2f;
        };
        float pivotY = switch (position.anchor()) {
            case TOP_LEFT, TOP_RIGHT, TOP_CENTER -> 0f;
            case CENTER_LEFT, CENTER_RIGHT, CENTER -> size.height / 2f;
            case BOTTOM_LEFT, BOTTOM_RIGHT, BOTTOM_CENTER -> size.height;
        };
        return new Point(screenX + position.x() - pivotX, screenY + position.y() - pivotY);
    }

    private static void fill(
            class_332 graphics,
            int left,
            int top,
            int right,
            int bottom,
            int color,
            float opacity
    ) {
        // Empty or inverted rectangles are skipped, such as a progress bar at 0.
        if (right > left && bottom > top) graphics.method_25294(left, top, right, bottom, alpha(color, opacity));
    }

    private static boolean inside(
            double mouseX, double mouseY, float x, float y, float width, float height
    ) {
        // Right and bottom edges are excluded, so adjacent buttons never both report a hover.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Scales only the alpha byte by the clamped multiplier and keeps RGB; for example, alpha 0x80
     * (128) at 0.5 becomes 64.
     */
    private static int alpha(int color, float multiplier) {
        int channel = Math.round(((color >>> 24) & 0xFF) * AnimatedElement.clamp(multiplier));
        return (channel << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Quadratic fall-off: step 0 keeps full opacity, and step 9 of 18 keeps (0.5)^2 = 0.25.
     */
    private static int edgeColor(int color, float opacity, int step) {
        float distance = step / (float) EDGE_STEPS;
        return alpha(color, opacity * (1f - distance) * (1f - distance));
    }
    /**
     * Example: 0.5 maps to 0.875; inputs are clamped first.
     */
    private static float easeOutCubic(float value) {
        value = AnimatedElement.clamp(value);
        return 1f - (float) Math.pow(1f - value, 3.0);
    }

    /**
     * Maps 0 to 0 and 1 to 1, with an overshoot above 1 in between, which gives the POP bounce.
     */
    private static float easeOutBack(float value) {
        value = AnimatedElement.clamp(value);
        float shifted = value - 1f;
        return 1f + 2.70158f * shifted * shifted * shifted + 1.70158f * shifted * shifted;
    }

    private record Size(float width, float height) {
    }

    private record Point(float x, float y) {
    }

    /**
     * Pixel offset plus a scale multiplier, combining a title part's enter and exit animation.
     */
    private record Motion(float x, float y, float scale) {
    }

    private enum EdgeSide {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT
    }
}
