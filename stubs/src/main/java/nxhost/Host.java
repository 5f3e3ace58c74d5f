// Stand-in for the host: the program that loads the mod and does the game's part for typed lines.
package nxhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.ModMetadata;
import net.fabricmc.loader.api.Version;
import net.minecraft.GameMode;
import net.minecraft.MouseClick;
import net.minecraft.Profile;
import net.minecraft.Screen;
import net.minecraft.VertexConsumers;
import net.minecraft.WorldRenderState;
import net.minecraft.class_12079;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_7920;
import net.minecraft.class_8685;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9779;

import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.PacketCodec;

/**
 * Loads the mod that fabric.mod.json on the class path names, calls its entrypoints, then does what
 * the game would for each typed line (the commands are in shared/HOST.md). It prints what is drawn,
 * host events and every payload the mod sends, decoded. The stand-ins keep their state in statics,
 * so there is one Host per JVM: start() returns it.
 */
public final class Host {
    /**
     * The size is fixed here, whereas the game's scaled window size changes with the window and
     * the GUI scale.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;
    public static final UUID PLAYER = new UUID(0, 1);
    private static final class_2960 PLAYER_SKIN = class_2960.method_60655("nxhost", "skins/player");
    private static Host started;
    private final class_310 client = class_310.method_1551();
    private final class_4184 camera = new class_4184();
    private final List<Message> sent = new ArrayList<>();
    private List<String> startup = List.of();

    private Host() { }

    public static synchronized Host start() {
        if (started == null) {
            started = new Host();
            started.load();
        }
        return started;
    }

    /** What loading the mod printed. */
    public List<String> startup() { return startup; }

    /** Messages the mod sent since the last call, decoded. */
    public synchronized List<Message> sent() {
        List<Message> taken = List.copyOf(sent);
        sent.clear();
        return taken;
    }

    public static void main(String[] args) throws Exception {
        Host host = start();
        host.startup().forEach(System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line.trim());
            host.run(line).forEach(System.out::println);
            System.out.flush();
        }
        host.stop().forEach(System.out::println);
        // Download and media threads of the mod may still run; the game would exit here too.
        System.exit(0);
    }

    private void load() {
        JsonObject mod;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException exception) {
            throw new IllegalStateException("cannot read fabric.mod.json", exception);
        }
        String id = mod.get("id").getAsString();
        String version = mod.get("version").getAsString();
        FabricLoader.getInstance().addMod(new ModContainer(new ModMetadata(id, new Version(version))));
        Sink.line("loaded " + id + " " + version + " from fabric.mod.json");
        // All main entrypoints run before any client one, the order Fabric Loader also keeps on
        // the client.
        for (String name : entrypoints(mod, "main")) {
            ((ModInitializer) create(name)).onInitialize();
            Sink.line("main entrypoint " + name + ": onInitialize done");
        }
        for (String name : entrypoints(mod, "client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
            Sink.line("client entrypoint " + name + ": onInitializeClient done");
        }
        Sink.line("payload types: S2C " + PayloadTypeRegistry.playS2C().ids() + ", C2S " + PayloadTypeRegistry.playC2S().ids()
                + "; receivers " + ClientPlayNetworking.receivers());
        Sink.line("key bindings: " + KeyBindingHelper.registered());
        Sink.line("HUD layers: " + HudElementRegistry.order());
        Sink.line("listeners: join " + ClientPlayConnectionEvents.JOIN.listeners().size()
                + ", disconnect " + ClientPlayConnectionEvents.DISCONNECT.listeners().size()
                + ", start tick " + ClientTickEvents.START_CLIENT_TICK.listeners().size()
                + ", end tick " + ClientTickEvents.END_CLIENT_TICK.listeners().size()
                + ", client stopping " + ClientLifecycleEvents.CLIENT_STOPPING.listeners().size()
                + ", screen init " + ScreenEvents.AFTER_INIT.listeners().size()
                + ", world extraction " + WorldRenderEvents.END_EXTRACTION.listeners().size()
                + ", world main " + WorldRenderEvents.END_MAIN.listeners().size());
        startup = Sink.take();
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return List.of();
        List<String> names = new ArrayList<>();
        for (JsonElement entry : all.getAsJsonArray(kind)) {
            // Fabric also reads the adapter key of the object form, which is ignored here, and its
            // default adapter accepts Class::member references, which create() cannot build.
            names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
        }
        return names;
    }

    private static Object create(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot create entrypoint " + name, exception);
        }
    }

    /** Does one typed line and returns what it printed. */
    public synchronized List<String> run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join();
                case "leave" -> leave();
                case "packet" -> packet(String.join("", Arrays.copyOfRange(words, 1, words.length)));
                case "tick" -> {
                    for (int count = words.length > 1 ? Integer.parseInt(words[1]) : 1; count > 0; count--) tick();
                }
                case "frame" -> frame();
                case "chat" -> open(new class_408());
                case "screen" -> open(new Screen());
                case "close" -> close();
                case "click" -> click(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Integer.parseInt(words[3]));
                case "camera" -> camera(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Float.parseFloat(words[4]), Float.parseFloat(words[5]));
                case "entity" -> entity(UUID.fromString(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]));
                case "use" -> press(List.of(client.field_1690.field_1904));
                case "key" -> key(Integer.parseInt(words[1]));
                default -> Sink.line("unknown command: " + line.trim());
            }
        } catch (RuntimeException exception) {
            Sink.line("error in \"" + line.trim() + "\": " + exception);
            exception.printStackTrace();
        }
        takeSent();
        return Sink.take();
    }

    /** The game closing: the stopping listeners run. */
    public synchronized List<String> stop() {
        for (var listener : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) listener.onClientStopping(client);
        Sink.line("stopped");
        takeSent();
        return Sink.take();
    }

    private void takeSent() {
        for (ClientPlayNetworking.Sent payload : ClientPlayNetworking.takeSent()) {
            try {
                Message message = PacketCodec.decode(payload.bytes());
                sent.add(message);
                Sink.line("sent " + message);
            } catch (Exception undecodable) {
                Sink.line("sent " + payload.type() + " undecodable (" + undecodable.getMessage() + "): "
                        + HexFormat.of().formatHex(payload.bytes()));
            }
        }
    }

    private void join() {
        if (client.method_1562() != null) {
            Sink.line("already joined");
            return;
        }
        class_634 connection = new class_634();
        connection.addPlayer(new class_640(new Profile(PLAYER), class_8685.method_74884(
                new class_12079.class_10726(PLAYER_SKIN, PLAYER_SKIN), null, null, class_7920.field_41122)));
        client.setConnection(connection);
        client.field_1687 = new class_638(class_2960.method_60656("overworld"));
        client.field_1724 = new class_746();
        client.field_1724.place(camera.method_71156().field_1352, camera.method_71156().field_1351, camera.method_71156().field_1350, 0F, 0F);
        client.field_1761 = new GameMode();
        ClientPlayNetworking.setConnected(true);
        Sink.line("joined " + client.field_1687.method_27983().method_29177() + " as " + PLAYER);
        client.field_1729.method_1612();
        for (var listener : ClientPlayConnectionEvents.JOIN.listeners()) listener.onJoin(connection, null, client);
    }

    private void leave() {
        class_634 connection = client.method_1562();
        if (connection == null) {
            Sink.line("not joined");
            return;
        }
        ClientPlayNetworking.setConnected(false);
        for (var listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) listener.onDisconnect(connection, client);
        client.setConnection(null);
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1761 = null;
        client.field_1755 = null;
        Sink.line("left");
    }

    /** Decodes the bytes with the S2C codec of the type that has a receiver, and hands the payload to it. */
    private void packet(String hex) {
        if (client.method_1562() == null) {
            Sink.line("not joined; packet dropped");
            return;
        }
        byte[] bytes = HexFormat.of().parseHex(hex);
        // In the game the packet carries its payload id; here every packet goes to the first
        // receiver whose id has an S2C codec.
        class_2960 type = ClientPlayNetworking.receivers().stream()
                .filter(id -> PayloadTypeRegistry.playS2C().codec(id) != null).findFirst()
                .orElseThrow(() -> new IllegalStateException("no receiver with an S2C payload type"));
        class_8710 payload = PayloadTypeRegistry.playS2C().codec(type).decode(new class_9129(bytes));
        Sink.line("received " + bytes.length + " bytes on " + type);
        // This runs at once on the calling thread, while Fabric's receivers run on the client
        // thread and their context also offers the player and a response sender.
        ClientPlayNetworking.receiver(type).receive(payload, () -> client);
    }

    /** Queued tasks, the start listeners, the game's own input handling (it takes the clicks of its key bindings), the end listeners. */
    private void tick() {
        // Unlike the game's client tick, nothing else runs between the listeners: no world, entity
        // or screen ticking.
        client.runTasks();
        for (var listener : ClientTickEvents.START_CLIENT_TICK.listeners()) listener.onStartTick(client);
        for (class_304 binding : client.field_1690.all()) while (binding.method_1436()) { }
        for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(client);
    }

    private void frame() {
        class_332 graphics = new class_332(WIDTH, HEIGHT);
        // The partial tick is fixed at 1; in the game it varies between 0 and 1 with frame timing.
        class_9779 tickCounter = new class_9779(1F);
        if (client.field_1687 != null) {
            Frame frame = new Frame(client.field_1687, camera, new class_4604(camera, 70F, (float) WIDTH / HEIGHT), tickCounter,
                    new WorldRenderState(), new class_4587(), new VertexConsumers());
            Sink.line("-- world");
            for (var listener : WorldRenderEvents.END_EXTRACTION.listeners()) listener.endExtraction(frame);
            for (var listener : WorldRenderEvents.END_MAIN.listeners()) listener.endMain(frame);
            for (class_2960 id : HudElementRegistry.order()) {
                HudElement element = HudElementRegistry.element(id);
                if (element == null) continue;
                Sink.line("-- hud " + id);
                element.render(graphics, tickCounter);
            }
        }
        Screen screen = client.field_1755;
        if (screen != null) {
            Sink.line("-- screen " + screen);
            int mouseX = (int) client.field_1729.method_68879(client.method_22683());
            int mouseY = (int) client.field_1729.method_68883(client.method_22683());
            for (var listener : ScreenEvents.afterRender(screen).listeners()) listener.afterRender(screen, graphics, mouseX, mouseY, 1F);
        }
        Sink.line("-- end of frame");
    }

    /** Opens the chat screen, or with `screen` another screen, which the mod draws its overlay over. */
    private void open(Screen screen) {
        client.field_1755 = screen;
        Sink.line("opened " + screen);
        client.field_1729.method_1610();
        // Fabric also fires before-init listeners ahead of these, which this skips.
        for (var listener : ScreenEvents.AFTER_INIT.listeners()) listener.afterInit(client, screen, WIDTH, HEIGHT);
    }

    private void close() {
        Screen screen = client.field_1755;
        if (screen == null) {
            Sink.line("no screen open");
            return;
        }
        client.field_1755 = null;
        Sink.line("closed " + screen);
        if (client.field_1687 != null) client.field_1729.method_1612();
    }

    private void click(double x, double y, int button) {
        Screen screen = client.field_1755;
        if (screen == null) {
            Sink.line("no screen open; click ignored");
            return;
        }
        client.field_1729.moveTo(x, y);
        MouseClick click = new MouseClick(x, y, button);
        boolean allowed = true;
        // Only the allow listeners run; Fabric also fires before and after click events around the
        // screen's own handling.
        for (var listener : ScreenMouseEvents.allowMouseClick(screen).listeners()) {
            if (!listener.allowMouseClick(screen, click)) {
                allowed = false;
                break;
            }
        }
        Sink.line("click " + Sink.number(x) + "," + Sink.number(y) + " button " + button
                + (allowed ? " went to the screen" : " was cancelled by a listener"));
    }

    private void camera(double x, double y, double z, float yaw, float pitch) {
        camera.method_19327(x, y, z);
        camera.method_19325(yaw, pitch);
        if (client.field_1724 != null) client.field_1724.place(x, y, z, yaw, pitch);
        var forward = camera.method_19335();
        Sink.line("camera at " + Sink.number(x) + "," + Sink.number(y) + "," + Sink.number(z) + " yaw " + Sink.number(yaw)
                + " pitch " + Sink.number(pitch) + ", looking " + Sink.number(forward.x) + "," + Sink.number(forward.y) + ","
                + Sink.number(forward.z));
    }

    private void entity(UUID id, double x, double y, double z) {
        if (client.field_1687 == null) {
            Sink.line("not joined");
            return;
        }
        client.field_1687.addEntity(id, new class_1297(x, y, z));
        Sink.line("entity " + id + " at " + Sink.number(x) + "," + Sink.number(y) + "," + Sink.number(z));
    }

    private void key(int code) {
        List<class_304> bindings = Stream.concat(client.field_1690.all().stream(), KeyBindingHelper.registered().stream())
                .filter(binding -> binding.code() == code).toList();
        if (bindings.isEmpty()) Sink.line("no key binding has key " + code);
        else press(bindings);
    }

    /** The keys go down for one tick. */
    private void press(List<class_304> bindings) {
        for (class_304 binding : bindings) {
            binding.press();
            Sink.line("key " + binding.name() + " pressed");
        }
        tick();
        for (class_304 binding : bindings) binding.method_23481(false);
    }

    private record Frame(class_638 world, class_4184 camera, class_4604 frustum, class_9779 tickCounter, WorldRenderState worldState,
            class_4587 matrices, VertexConsumers consumers) implements WorldExtractionContext, WorldRenderContext { }
}
