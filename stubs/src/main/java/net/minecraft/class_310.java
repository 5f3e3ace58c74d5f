// Stand-in for the host (Minecraft client): the client: its player, world, screen, input, font and textures; execute() queues tasks that run on the client thread at the next tick.
package net.minecraft;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public Screen field_1755;
    public final MouseHandler field_1729 = new MouseHandler();
    public final Options field_1690 = new Options();
    public GameMode field_1761;
    public final class_327 field_1772 = new class_327();
    private final Window window = new Window();
    private final class_1060 textures = new class_1060();
    private final class_276 mainTarget = new class_276();
    private final EntityRenderDispatcher entityRenderers = new EntityRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile class_634 connection;

    public static class_310 method_1551() { return INSTANCE; }

    /** The overlay in front of everything; there is none here. */
    public Object method_18506() { return null; }

    /** Whether the window has focus; it always has here. */
    public boolean method_1569() { return true; }

    public Window method_22683() { return window; }

    public class_634 method_1562() { return connection; }

    public class_1060 method_1531() { return textures; }

    public class_276 method_1522() { return mainTarget; }

    public EntityRenderDispatcher method_1561() { return entityRenderers; }

    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks; the host calls it at the start of each tick, on the client thread. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void setConnection(class_634 value) { connection = value; }
}
