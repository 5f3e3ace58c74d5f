package nn.nexora.hud.client;

import java.util.HexFormat;
import java.util.List;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.PacketCodec;
import nn.nexora.hud.protocol.ProtocolException;

import nxhost.Host;

/**
 * Drives the mod through the host program in stubs/, as a server and the game would: packets in
 * through the registered receiver, ticks, frames, and the messages the mod sends back. The host is
 * one per JVM, so each session leaves and joins again with a new session id.
 */
final class HostSession {
    static final Host HOST = Host.start();
    /** Every capability the client accepts. */
    static final long ALL = 0xF7FFFFFFL;
    /**
     * Static, so session ids rise across every session of the JVM, starting at 101.
     */
    private static long lastSessionId = 100;

    final long sessionId = ++lastSessionId;
    private long sequence;

    /** Leaves, joins and completes a handshake offering the capabilities. */
    static HostSession connect(long capabilities) {
        HOST.run("leave");
        HOST.run("join");
        HostSession session = new HostSession();
        session.send(new Message.ServerHello(session.sessionId, 1, 1, capabilities, "test"));
        // Discards the handshake reply, so callers see only later messages.
        HOST.sent();
        return session;
    }

    /** Hands the message to the mod as one packet and runs a tick, so it is applied. */
    List<String> send(Message message) {
        try {
            HOST.run("packet " + HexFormat.of().formatHex(PacketCodec.encode(message)));
        } catch (ProtocolException exception) {
            throw new IllegalArgumentException(exception);
        }
        return HOST.run("tick");
    }

    /** Sends the commands as the next batch of this session; the first one is a reset batch. */
    List<String> batch(Command... commands) {
        // ++sequence is evaluated before the comparison, so only the first batch of a session has
        // the reset flag.
        return send(new Message.Batch(sessionId, ++sequence, sequence == 1, List.of(commands)));
    }

    List<String> run(String line) {
        return HOST.run(line);
    }

    List<Message> sent() {
        return HOST.sent();
    }

    /** The lines of a frame after the header line that starts with the prefix, up to the next header. */
    static List<String> section(List<String> frame, String header) {
        int start = 0;
        while (start < frame.size() && !frame.get(start).startsWith(header)) start++;
        int end = start + 1;
        while (end < frame.size() && !frame.get(end).startsWith("--")) end++;
        // When no header matches, the result is the empty list.
        return start < frame.size() ? frame.subList(start + 1, end) : List.of();
    }
}
