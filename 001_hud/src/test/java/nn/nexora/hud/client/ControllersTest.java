/*
 * Tests that connect a fresh HostSession, send command batches, then query the controllers'
 * singleton INSTANCEs or call mixin handlers directly to check their effects. Timing checks
 * bracket each batch between two System.nanoTime readings and sample the controllers at offsets
 * from those readings. handle invokes a mixin's private handler by reflection with a new
 * CallbackInfo and reports whether the handler cancelled it. postChain captures what
 * VhsEffectRenderer prints to Sink for one frame.
 */
package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_9909;
import net.minecraft.class_9960;

import nn.nexora.hud.client.camera.CameraController;
import nn.nexora.hud.client.camera.CameraShakeController;
import nn.nexora.hud.client.hud.HudVisibilityController;
import nn.nexora.hud.client.input.CursorController;
import nn.nexora.hud.client.input.InputController;
import nn.nexora.hud.client.input.KeyRestrictionController;
import nn.nexora.hud.client.mixin.KeyboardHandlerMixin;
import nn.nexora.hud.client.mixin.MouseHandlerMixin;
import nn.nexora.hud.client.render.VhsEffectRenderer;
import nn.nexora.hud.client.world.WorldVisualController;
import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Features;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.Wire;

import nxhost.Sink;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** J13-J19: batches reach the controllers the mixin handlers ask, which are the jobs' results. */
class ControllersTest {
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * Nanoseconds per millisecond, for offsets from System.nanoTime.
     */
    private static final long MS = 1_000_000L;

    @Test
    void cameraMovesToTheCommandedPoseAndShakeStaysBoundedAndDecays() {
        HostSession session = HostSession.connect(HostSession.ALL);
        // The player's starting pose, from which the camera eases: x 10 to 0 gives 5 halfway, and
        // y 70 to 80 gives 75.
        session.run("camera 10 70 10 350 0");
        // before and after bound the moment the batch applied its commands, so poses sampled
        // relative to them are on the right side of the true start.
        long before = System.nanoTime();
        // The shake is given a 2-block amplitude and a 1000 ms duration, as the bound below uses,
        // on the X and ROLL axes only.
        session.batch(
                new Command.SetCamera("cam", new Wire.CameraControl("cut", OVERWORLD, Wire.CameraMode.ABSOLUTE, 0, 80, 20,
                        10, 30, 5, 10_000, Wire.Easing.LINEAR, true)),
                new Command.ShakeCamera("cam", new Wire.CameraShake("boom", 1_000, 2, 5, Wire.SHAKE_X | Wire.SHAKE_ROLL,
                        Wire.Easing.LINEAR)));
        long after = System.nanoTime();
        CameraController camera = CameraController.INSTANCE;
        // Halfway from the player: yaw turns the short way, 350 to 10 through 360.
        CameraController.Pose half = camera.pose(before + 5_000 * MS);
        assertEquals(5, half.x(), 0.6);
        assertEquals(75, half.y(), 0.6);
        assertEquals(360, half.yaw(), 1.5);
        CameraController.Pose end = camera.pose(after + 10_010 * MS);
        // The yaw can end as 370 after passing through 360, so it is compared modulo 360.
        assertEquals(List.of(0.0, 80.0, 20.0, 10F, 30F, 5F), List.of(end.x(), end.y(), end.z(), end.yaw() % 360, end.pitch(), end.roll()));
        assertTrue(camera.inputLocked());

        float largest = 0;
        for (long at = 0; at <= 900; at += 10) {
            CameraShakeController.Offset offset = CameraShakeController.INSTANCE.offset(after + at * MS);
            // 5 ms slack: System.nanoTime may differ that much between cores.
            float bound = 2F * (1F - Math.max(0, at - 5) / 1_000F);
            assertTrue(Math.abs(offset.x()) <= bound && Math.abs(offset.roll()) <= bound, at + " ms: " + offset);
            // Only the X and ROLL bits were set, so the y and z offsets stay zero.
            assertEquals(0F, offset.y() + offset.z());
            largest = Math.max(largest, Math.abs(offset.x()));
        }
        // Requires the shake to reach most of its amplitude, so an all-zero offset cannot pass the
        // bounds check alone.
        assertTrue(largest > 1.2F, "largest " + largest);

        session.batch(new Command.StopCamera("cam", "cut"), new Command.StopCameraShake("cam", "boom"));
        assertNull(camera.pose(System.nanoTime()));
        assertEquals(CameraShakeController.Offset.ZERO, CameraShakeController.INSTANCE.offset(System.nanoTime()));
        session.batch(new Command.SetCamera("cam", new Wire.CameraControl("away", "minecraft:the_nether",
                Wire.CameraMode.ABSOLUTE, 0, 0, 0, 0, 0, 0, 0, Wire.Easing.LINEAR, false)));
        // The dimension string is compared with the player's dimension; here it differs from the
        // overworld.
        assertNull(camera.pose(System.nanoTime()), "a camera for another dimension gives no pose");
    }

    @Test
    void inputPolicyLimitsClicksPerSecondAndReportsBlockedControls() {
        HostSession session = HostSession.connect(HostSession.ALL);
        InputController input = InputController.INSTANCE;
        // The six flags are in the same order as the blocked checks asserted two lines below.
        session.batch(new Command.SetInput(new Wire.InputPolicy(2, 1, true, true, true, false, true, false)));
        // Two attacks and one use pass, and the next call is refused.
        assertEquals(List.of(true, true, false), List.of(input.allowAttack(), input.allowAttack(), input.allowAttack()));
        assertEquals(List.of(true, false), List.of(input.allowUse(), input.allowUse()));
        assertEquals(List.of(true, true, true, false, true, false),
                List.of(input.movementBlocked(), input.sprintBlocked(), input.jumpBlocked(), input.attackBlocked(),
                        input.cameraXBlocked(), input.cameraYBlocked()));

        session.batch(new Command.SetInput(new Wire.InputPolicy(0, 0, false, false, false, true, true)));
        assertFalse(input.allowAttack());
        assertTrue(input.allowUse() && input.allowUse() && input.cameraBlocked() && !input.movementBlocked());
    }

    @Test
    void keyRestrictionsBlockKeysSlotsAndMouseButtonsAndPinASlot() throws Exception {
        HostSession session = HostSession.connect(HostSession.ALL);
        KeyRestrictionController keys = KeyRestrictionController.INSTANCE;
        // Blocks key 81 and the right mouse button, blocks the inventory and blocks slot 2.
        session.batch(restrict(List.of(81, Wire.MOUSE_RIGHT_CODE), true, false, -1, List.of(2)));
        assertTrue(keys.blockedKey(81) && keys.blockInventory() && keys.slotBlocked(2) && !keys.slotBlocked(3));
        // Q and E (inventory) and the key 3 of blocked slot 2 are cancelled; 4 and the left button pass.
        assertEquals(List.of(81, 69, 51), cancelledOf(List.of(81, 69, 51, 52, 82), code -> keyCancelled(code)));
        // A non-short-circuit | sends both the press and the release for every button.
        assertEquals(List.of(1), cancelledOf(List.of(0, 1, 2), button -> mouseCancelled(button, 1) | mouseCancelled(button, 0)));

        session.batch(restrict(List.of(), false, true, -1, List.of()));
        // With hotbar keys blocked, every code from 49 to 57 is cancelled, while 48 and 58 pass.
        assertEquals(List.of(49, 50, 51, 52, 53, 54, 55, 56, 57),
                cancelledOf(IntStream.rangeClosed(48, 58).boxed().toList(), code -> keyCancelled(code)));

        session.batch(restrict(List.of(), false, false, 4, List.of()));
        assertEquals(4, keys.pinnedSlot());
        // Pinning also moves the player's selected inventory slot to 4.
        assertEquals(4, class_310.method_1551().field_1724.method_31548().method_67532());
        // With slot 4 pinned, only its key, 53, passes among 49 to 57.
        assertEquals(List.of(49, 50, 51, 52, 54, 55, 56, 57),
                cancelledOf(IntStream.rangeClosed(49, 57).boxed().toList(), code -> keyCancelled(code)));
    }

    @Test
    void keyPressesAreReportedDownHoldUpOnlyWithTheKeyPressCapability() throws Exception {
        HostSession session = HostSession.connect(HostSession.ALL);
        session.batch(restrict(List.of(), false, false, -1, List.of()));
        // Drains the messages of the handshake and the batch so that only presses remain.
        session.sent();
        keyPress(70, 1);
        assertEquals(Wire.PressAction.DOWN, presses(session, 70).getFirst());
        Thread.sleep(60);
        // Action 2 is the repeat event of a held key.
        keyPress(70, 2);
        assertEquals(List.of(Wire.PressAction.HOLD), presses(session, 70));
        keyPress(70, 0);
        assertEquals(List.of(Wire.PressAction.UP), presses(session, 70));
        mouseCancelled(2, 1);
        mouseCancelled(2, 0);
        // The middle button's press and release are reported under Wire.MOUSE_MIDDLE_CODE.
        assertEquals(List.of(Wire.PressAction.DOWN, Wire.PressAction.UP), presses(session, Wire.MOUSE_MIDDLE_CODE));

        // Without KEY_PRESS_REPORTS the same presses and ticks send nothing.
        session = HostSession.connect(HostSession.ALL & ~Features.KEY_PRESS_REPORTS);
        session.batch(restrict(List.of(), false, false, -1, List.of()));
        keyPress(70, 1);
        session.run("tick");
        keyPress(70, 0);
        session.run("tick");
        assertTrue(session.sent().isEmpty());
    }

    @Test
    void hudVisibilityHidesExactlyTheChosenParts() {
        HostSession session = HostSession.connect(HostSession.ALL);
        int chosen = Wire.HUD_HOTBAR | Wire.HUD_EXPERIENCE | Wire.HUD_CHAT;
        session.batch(new Command.SetHudVisibility("hud", new Wire.HudVisibility(chosen)));
        // Walks every single bit up to HUD_VIGNETTE, so bits not chosen are checked to stay shown.
        for (int bit = 1; bit <= Wire.HUD_VIGNETTE; bit <<= 1) {
            assertEquals((chosen & bit) != 0, HudVisibilityController.INSTANCE.hidden(bit), "bit " + bit);
        }
    }

    @Test
    void worldVisualBlendsFromVanillaToTheFogAndTintsAndBack() throws InterruptedException {
        HostSession session = HostSession.connect(HostSession.ALL);
        WorldVisualController visual = WorldVisualController.INSTANCE;
        // The fog colour the game would use, passed in so the controller can blend from it.
        int vanilla = 0xFF102030;
        long before = System.nanoTime();
        session.batch(new Command.SetWorldVisual("sky", new Wire.WorldVisual(OVERWORLD, 0xFFFF0000, 0.5F, 10F,
                0x800000FF, 0x4000FF00, 200, Wire.Easing.LINEAR)));
        long after = System.nanoTime();
        // A sample taken before the batch still matches the vanilla values.
        assertEquals(new WorldVisualController.Sample(vanilla, 0F, 0F, 0, 0, true), visual.sample(before - 10 * MS, OVERWORLD, vanilla));
        float halfway = visual.sample(before + 100 * MS, OVERWORLD, vanilla).fogDensity();
        assertTrue(halfway > 0F && halfway < 0.5F, "density " + halfway);
        WorldVisualController.Sample target = new WorldVisualController.Sample(0xFFFF0000, 0.5F, 10F, 0x800000FF, 0x4000FF00, true);
        assertEquals(target, visual.sample(after + 210 * MS, OVERWORLD, vanilla));
        assertEquals(WorldVisualController.Sample.vanilla(vanilla), visual.sample(after, "minecraft:the_nether", vanilla));

        // Waits until 220 ms after the batch so the 200 ms blend has finished before the frame is
        // drawn.
        Thread.sleep(Math.max(0, 220 - (System.nanoTime() - after) / MS));
        List<String> hud = HostSession.section(session.run("frame"), "-- hud nxhud:below_chat");
        // Both tint colours are drawn as full-screen fills at 640×360 below the chat.
        assertTrue(hud.containsAll(List.of("fill 0,0..640,360 #800000FF", "fill 0,0..640,360 #4000FF00")), hud::toString);

        before = System.nanoTime();
        session.batch(new Command.ResetWorldVisual("sky"));
        after = System.nanoTime();
        // A reset leaves the target values in place until it starts blending back.
        assertEquals(target, visual.sample(before - 10 * MS, OVERWORLD, vanilla));
        halfway = visual.sample(before + 250 * MS, OVERWORLD, vanilla).fogDensity();
        assertTrue(halfway > 0F && halfway < 0.5F, "density " + halfway);
        WorldVisualController.Sample ended = visual.sample(after + 510 * MS, OVERWORLD, vanilla);
        // At 510 ms the fog colour, density and sky tint are already back to vanilla; equality
        // with Sample.vanilla is checked one millisecond later.
        assertEquals(List.of(vanilla, 0F, 0), List.of(ended.fogColor(), ended.fogDensity(), ended.skyTint()));
        assertEquals(WorldVisualController.Sample.vanilla(vanilla), visual.sample(after + 511 * MS, OVERWORLD, vanilla));
    }

    @Test
    void vhsUsesTheStrongestIntensityAndTheMenuMarkerTurnsOnTheBlur() {
        HostSession session = HostSession.connect(HostSession.ALL);
        session.batch(new Command.SetVhsEffect("one", new Wire.VhsEffect(0.35F)), new Command.SetVhsEffect("two",
                new Wire.VhsEffect(0.85F)));
        // With two effects active, the stronger intensity, 0.85, is used.
        assertTrue(postChain().contains("nxhud:post/vhs {VhsConfig=[class_11288[value=0.85]]} -> nxhud:vhs_swap"));
        session.batch(new Command.ResetVhsEffect("two"));
        assertTrue(postChain().contains("nxhud:post/vhs {VhsConfig=[class_11288[value=0.35]]} -> nxhud:vhs_swap"));
        session.batch(new Command.ResetVhsEffect("one"));
        assertEquals("", postChain());
        // A panel with the menu marker id turns on the menu blur chain with no VHS effect set.
        session.batch(new Command.Put("one", panel("__nxhud_menu")));
        assertTrue(postChain().contains("built: nxhud:post/menu_blur -> nxhud:vhs_swap"));
    }

    @Test
    void cursorKeyTogglesCursorModeWhoseClicksReachHudButtonsAndTheMenuMarkerForcesIt() throws Exception {
        CursorController cursor = CursorController.INSTANCE;
        HostSession session = HostSession.connect(HostSession.ALL & ~Features.INTERACTION);
        // Without the INTERACTION capability, key 346 leaves cursor mode off.
        session.run("key 346");
        assertFalse(cursor.active());

        session = HostSession.connect(HostSession.ALL);
        session.batch(new Command.Put("ui", new Wire.Button(meta("ok"), Wire.RichText.plain("OK"), Wire.RichText.plain(""),
                100, 40, 0xFF202020, 0xFF404040, 0xFF101010, 0xFFFFFFFF, true, 7)));
        session.run("key 346");
        assertTrue(cursor.active());
        // The frame lays out the 100×40 button at the top-left anchor, which contains the click
        // point 20,20.
        session.run("frame");
        class_310.method_1551().field_1729.moveTo(20, 20);
        // The press is cancelled so the game does not also receive it; the tick that follows sends
        // the button's action with its value 7.
        assertTrue(mouseCancelled(0, 1));
        session.run("tick");
        assertEquals(List.of(new Message.Action(session.sessionId, "ui", Wire.ClickSource.BUTTON, "ok", "ok", 7, 0)),
                session.sent());
        session.run("key 346");
        assertFalse(cursor.active());

        session.batch(new Command.Put("ui", panel("__nxhud_menu")));
        // The menu marker forces cursor mode on without the key.
        assertTrue(cursor.active());
    }

    private static Command restrict(List<Integer> keys, boolean inventory, boolean hotbarKeys, int pinned, List<Integer> slots) {
        return new Command.SetKeyRestrictions("keys", new Wire.KeyRestrictions(keys, inventory, false, hotbarKeys, pinned, slots, 50));
    }

    /** Runs a tick: the actions of the presses of the key sent until then. */
    private static List<Wire.PressAction> presses(HostSession session, int code) {
        session.run("tick");
        return session.sent().stream().filter(message -> message instanceof Message.PlayerPress press && press.keyCode() == code)
                .map(message -> ((Message.PlayerPress) message).action()).toList();
    }

    /**
     * Keeps the order of values, so expected lists are written in input order.
     */
    private static <T> List<T> cancelledOf(List<T> values, Check<T> cancelled) throws Exception {
        List<T> result = new ArrayList<>();
        for (T value : values) if (cancelled.test(value)) result.add(value);
        return result;
    }

    /** A press and release of the key; whether the press was cancelled. */
    private static boolean keyCancelled(int code) throws Exception {
        boolean cancelled = keyPress(code, 1);
        keyPress(code, 0);
        return cancelled;
    }

    private static boolean keyPress(int code, int action) throws Exception {
        // Action 1 is a press and 0 a release.
        return handle(new KeyboardHandlerMixin() { }, "nxhud$keyPress", 1L, action, new class_11908(code, code + 100, 0));
    }

    private static boolean mouseCancelled(int button, int action) throws Exception {
        return handle(new MouseHandlerMixin() { }, "nxhud$handleCursorClick", 1L, new class_11910(button), action);
    }

    /** Calls the mixin's private handler as the applied mixin would; whether it cancelled. */
    private static boolean handle(Object mixin, String name, Object... arguments) throws Exception {
        CallbackInfo callback = new CallbackInfo();
        // The CallbackInfo goes last, matching the handler's parameter order.
        Object[] all = Arrays.copyOf(arguments, arguments.length + 1);
        all[arguments.length] = callback;
        // The mixin is an anonymous subclass, so the handler is declared on its superclass.
        Method handler = Arrays.stream(mixin.getClass().getSuperclass().getDeclaredMethods())
                .filter(method -> method.getName().equals(name)).findFirst().orElseThrow();
        // The handler is private and needs setAccessible before invoke.
        handler.setAccessible(true);
        handler.invoke(mixin, all);
        return callback.isCancelled();
    }

    /** What adding the VHS effect to a frame printed, as LevelRendererVhsMixin does. */
    private static String postChain() {
        // Discards earlier Sink output so that only this frame's lines are returned.
        Sink.take();
        VhsEffectRenderer.INSTANCE.addToFrame(class_310.method_1551(), new class_9909(), new class_9960());
        return String.join("\n", Sink.take());
    }

    private static Wire.Panel panel(String id) {
        return new Wire.Panel(meta(id), 10, 10, 0x80000000, 0, 0);
    }

    private static Wire.Meta meta(String id) {
        return new Wire.Meta(id, new Wire.Position(Wire.Anchor.TOP_LEFT, 0, 0, 0, Wire.Layer.ABOVE_CHAT),
                new Wire.Animation(0, 0, 0, Wire.Easing.LINEAR), 0);
    }

    @FunctionalInterface
    private interface Check<T> {
        /**
         * Unlike Predicate, may throw checked exceptions, which the reflective handlers need.
         */
        boolean test(T value) throws Exception;
    }
}
