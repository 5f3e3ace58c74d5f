/*
 * Converts protocol messages to and from byte packets, and is the single place that fixes the wire
 * layout of every message, command and element. A packet is a fixed magic int, a format varInt
 * that must be 1, a message type varInt and then the message body inside a frame. Batches hold
 * commands, and Put commands hold elements; each of these carries its own type tag and frame.
 * Every writeX has a readX that must handle the same fields in the same order, so both sides
 * change together. Decoding bounds sizes and list counts, checks namespaces and ids, and requires
 * each frame to be read to its end.
 */
package nn.nexora.hud.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Static-only codec with no state, so encode and decode can be called from any thread at once
 * without coordination.
 */
public final class PacketCodec {
    /**
     * Message type tags written right after the format number. messageType maps each Message
     * record to one of these, and readMessage maps it back. Renumbering a tag breaks compatibility
     * with packets built by the other side.
     */
    private static final int SERVER_HELLO = 1;
    private static final int CLIENT_HELLO = 2;
    private static final int BATCH = 3;
    private static final int ACTION = 4;
    private static final int RESYNC = 5;
    private static final int PLAYER_PRESS = 6;
    private static final int OBJECT_ACTION = 7;
    private static final int SKIN_ASSET_REQUEST = 8;
    private static final int SKIN_ASSET_CHUNK = 9;
    private static final int SKIN_ASSET_ERROR = 10;
    private static final int SKIN_STATUS = 11;

    /**
     * Private so the class cannot be instantiated; all entry points are the static encode and
     * decode.
     */
    private PacketCodec() {
    }

    /**
     * Builds a whole packet in one PacketWriter: the header, then the message body inside a frame,
     * then a size check on the finished bytes. Any RuntimeException raised while writing, for
     * example from a null record field, is rethrown as ProtocolException, so callers handle only
     * that one type.
     */
    public static byte[] encode(Message message) throws ProtocolException {
        if (message == null) throw new ProtocolException("message cannot be null");
        try {
            PacketWriter output = new PacketWriter();
            // Magic header that decode compares against the first int of every packet; both
            // methods must use the same constant.
            output.intValue(1314408516);
            // Wire format number; decode rejects any value other than 1, so changing it here
            // requires the same change there.
            output.varInt(1);
            output.varInt(messageType(message));
            // The body goes in its own frame so decode can bound it and confirm with requireEnd
            // that the message reader consumed exactly what was written.
            output.frame(body -> writeMessage(body, message));
            byte[] packet = output.toByteArray();
            // The limit is checked after encoding because the size is only known once every field
            // is written. A message that encodes to 30001 bytes is refused here rather than sent
            // and then rejected by decode.
            if (packet.length == 0 || packet.length > 30000) {
                throw new ProtocolException("packet exceeds 30000 bytes");
            }
            return packet;
        } catch (RuntimeException exception) {
            throw new ProtocolException("could not encode packet", exception);
        }
    }

    /**
     * Mirrors encode step by step: size check, magic, format, type, framed body, then the message
     * reader. Failures thrown as RuntimeException by the reader or by record constructors come
     * back as ProtocolException with the cause attached.
     */
    public static Message decode(byte[] packet) throws ProtocolException {
        // Same 1..30000 byte window as encode, checked before any reading, so null or oversized
        // input never reaches PacketReader.
        if (packet == null || packet.length == 0 || packet.length > 30000) {
            throw new ProtocolException("invalid packet size");
        }
        try {
            PacketReader input = new PacketReader(packet);
            if (input.intValue() != 1314408516) throw new ProtocolException("invalid packet magic");
            int format = input.varInt();
            if (format != 1) throw new ProtocolException("unsupported packet format " + format);
            int type = input.varInt();
            // The body frame is capped at the packet limit; the message reader then works only
            // inside this frame.
            PacketReader body = input.frame(30000);
            Message message = readMessage(type, body);
            // Both ends are checked. Trailing bytes inside the body mean the message layout did
            // not match. Trailing bytes after the body mean the packet held more than one frame.
            // Either case is an error rather than being ignored.
            body.requireEnd();
            input.requireEnd();
            return message;
        } catch (RuntimeException exception) {
            throw new ProtocolException("invalid packet value", exception);
        }
    }

    /**
     * The pattern switch has no default, so it compiles only while every Message subtype has a
     * case. A new message type must get a tag here, a writer case and a readMessage case.
     */
    private static int messageType(Message message) {
        return switch (message) {
            case Message.ServerHello ignored -> SERVER_HELLO;
            case Message.ClientHello ignored -> CLIENT_HELLO;
            case Message.Batch ignored -> BATCH;
            case Message.Action ignored -> ACTION;
            case Message.Resync ignored -> RESYNC;
            case Message.PlayerPress ignored -> PLAYER_PRESS;
            case Message.ObjectAction ignored -> OBJECT_ACTION;
            case Message.SkinAssetRequest ignored -> SKIN_ASSET_REQUEST;
            case Message.SkinAssetChunk ignored -> SKIN_ASSET_CHUNK;
            case Message.SkinAssetError ignored -> SKIN_ASSET_ERROR;
            case Message.SkinStatus ignored -> SKIN_STATUS;
        };
    }

    /**
     * Writes the fields of each message in a fixed order that readMessage reads back in the same
     * order. Strings are written with a per-field maximum length, and enums as their ordinal, so
     * reordering enum constants changes what existing packets mean.
     */
    private static void writeMessage(PacketWriter output, Message message) {
        switch (message) {
            case Message.ServerHello hello -> {
                output.longValue(hello.sessionId());
                output.varInt(hello.minimumVersion());
                output.varInt(hello.maximumVersion());
                output.longValue(hello.capabilities());
                output.string(hello.adapterVersion(), 64);
            }
            case Message.ClientHello hello -> {
                output.longValue(hello.sessionId());
                output.varInt(hello.protocolVersion());
                output.longValue(hello.capabilities());
                output.string(hello.clientVersion(), 64);
            }
            case Message.Batch batch -> {
                output.longValue(batch.sessionId());
                output.longValue(batch.sequence());
                output.bool(batch.reset());
                output.varInt(batch.commands().size());
                for (Command command : batch.commands()) writeCommand(output, command);
            }
            case Message.Action action -> {
                output.longValue(action.sessionId());
                output.string(action.namespace(), 32);
                // The click source is sent as its ordinal; readMessage turns it back through
                // Wire.ClickSource.values() and enumValue, which rejects out-of-range numbers.
                output.varInt(action.source().ordinal());
                output.string(action.containerId(), 64);
                output.string(action.buttonId(), 64);
                output.longValue(action.revision());
                output.varInt(action.mouseButton());
            }
            case Message.PlayerPress press -> {
                output.longValue(press.sessionId());
                output.varInt(press.keyCode());
                output.varInt(press.scanCode());
                output.varInt(press.modifiers());
                output.varInt(press.action().ordinal());
            }
            case Message.ObjectAction action -> {
                output.longValue(action.sessionId());
                output.string(action.namespace(), 32);
                output.string(action.id(), 64);
                output.varInt(action.action().ordinal());
            }
            case Message.Resync resync -> {
                output.longValue(resync.sessionId());
                output.longValue(resync.lastSequence());
            }
            case Message.SkinAssetRequest request -> {
                output.longValue(request.sessionId());
                output.string(request.sha256(), 64);
            }
            case Message.SkinAssetChunk chunk -> {
                output.longValue(chunk.sessionId());
                output.string(chunk.sha256(), 64);
                output.varInt(chunk.totalBytes());
                output.varInt(chunk.offset());
                output.byteArray(chunk.bytes(), 24576);
            }
            case Message.SkinAssetError error -> {
                output.longValue(error.sessionId());
                output.string(error.sha256(), 64);
                output.string(error.reason(), 240);
            }
            case Message.SkinStatus status -> {
                output.longValue(status.sessionId());
                output.string(status.namespace(), 32);
                // A UUID is two longs, most significant half first. This is the same layout as
                // writeUuid, and readMessage rebuilds it with new UUID(most, least).
                output.longValue(status.playerId().getMostSignificantBits());
                output.longValue(status.playerId().getLeastSignificantBits());
                output.string(status.sha256(), 64);
                output.bool(status.ready());
                output.string(status.reason(), 240);
            }
        }
    }

    /**
     * Each case builds its record straight from reader calls in the argument list. This relies on
     * Java evaluating arguments left to right, so the argument order must match the order in
     * writeMessage exactly. An unknown type tag fails with the tag in the message.
     */
    private static Message readMessage(int type, PacketReader input) throws ProtocolException {
        return switch (type) {
            case SERVER_HELLO -> new Message.ServerHello(input.longValue(), input.varInt(), input.varInt(), input.longValue(), input.string(64));
            case CLIENT_HELLO -> new Message.ClientHello(input.longValue(), input.varInt(), input.longValue(), input.string(64));
            case BATCH -> readBatch(input);
            // Namespace and both ids go through readNamespace and readId, so decode applies the
            // Wire checks. The writer only enforces the length limits.
            case ACTION -> new Message.Action(input.longValue(), readNamespace(input), input.enumValue(Wire.ClickSource.values(), "click source"), readId(input), readId(input), input.longValue(), input.varInt());
            case PLAYER_PRESS -> new Message.PlayerPress(input.longValue(), input.varInt(), input.varInt(), input.varInt(), input.enumValue(Wire.PressAction.values(), "press action"));
            case OBJECT_ACTION -> new Message.ObjectAction(input.longValue(), readNamespace(input), readId(input), input.enumValue(Wire.ObjectAction.values(), "object action"));
            case RESYNC -> new Message.Resync(input.longValue(), input.longValue());
            // Hashes here are read with a 64-character length check only, not through readId, so
            // their content is left to the record constructors.
            case SKIN_ASSET_REQUEST -> new Message.SkinAssetRequest(input.longValue(), input.string(64));
            case SKIN_ASSET_CHUNK -> new Message.SkinAssetChunk(input.longValue(), input.string(64), input.varInt(), input.varInt(), input.byteArray(24576));
            case SKIN_ASSET_ERROR -> new Message.SkinAssetError(input.longValue(), input.string(64), input.string(240));
            // The two longValue calls in the UUID constructor run in order, so the first long read
            // becomes the most significant half, matching the writer.
            case SKIN_STATUS -> new Message.SkinStatus(input.longValue(), readNamespace(input), new UUID(input.longValue(), input.longValue()), input.string(64), input.bool(), input.string(240));
            default -> throw new ProtocolException("unknown message type " + type);
        };
    }

    /**
     * The header fields are read into locals first because the command list must be read after
     * them and before the record is built. The count limit stops a huge declared count from sizing
     * the list before any command is read.
     */
    private static Message.Batch readBatch(PacketReader input) throws ProtocolException {
        long sessionId = input.longValue();
        long sequence = input.longValue();
        boolean reset = input.bool();
        // At most 128 commands per batch on decode; a count of 0 is allowed and gives an empty
        // command list.
        int count = count(input, 128, "commands");
        List<Command> commands = new ArrayList<>(count);
        for (int index = 0; index < count; index++) commands.add(readCommand(input));
        return new Message.Batch(sessionId, sequence, reset, commands);
    }

    /**
     * Each command is written as a type varInt followed by its fields in a frame. The numbers form
     * a fixed table shared with readCommand: 1..28 and 31..34 are assigned, and 29 and 30 have no
     * command, so decoding them fails as an unknown command type.
     */
    private static void writeCommand(PacketWriter output, Command command) {
        int type = switch (command) {
            case Command.Put ignored -> 1;
            case Command.Remove ignored -> 2;
            case Command.Clear ignored -> 3;
            case Command.Notify ignored -> 4;
            case Command.ShowTitle ignored -> 5;
            case Command.ShowEffect ignored -> 6;
            case Command.SetInput ignored -> 7;
            case Command.ShowAdvancedEffect ignored -> 8;
            case Command.PreloadImage ignored -> 9;
            case Command.ReleaseImage ignored -> 10;
            case Command.PutHighlight ignored -> 11;
            case Command.RemoveHighlight ignored -> 12;
            case Command.SetCamera ignored -> 13;
            case Command.ShakeCamera ignored -> 14;
            case Command.StopCamera ignored -> 15;
            case Command.StopCameraShake ignored -> 16;
            case Command.SetKeyRestrictions ignored -> 17;
            case Command.SetHudVisibility ignored -> 18;
            case Command.PutInteractiveObject ignored -> 19;
            case Command.RemoveInteractiveObject ignored -> 20;
            case Command.ShowScreenParticles ignored -> 21;
            case Command.SetWorldVisual ignored -> 22;
            case Command.ResetWorldVisual ignored -> 23;
            case Command.PutNavigationRoute ignored -> 24;
            case Command.RemoveNavigationRoute ignored -> 25;
            case Command.PlayMedia ignored -> 26;
            case Command.StopMedia ignored -> 27;
            case Command.PlayMediaWithLayout ignored -> 28;
            case Command.SetVhsEffect ignored -> 31;
            case Command.ResetVhsEffect ignored -> 32;
            case Command.SetPlayerSkin ignored -> 33;
            case Command.ResetPlayerSkin ignored -> 34;
        };
        output.varInt(type);
        // The frame lets readCommand bound each command body and check with requireEnd that the
        // reader consumed exactly its fields. Most bodies start with the namespace string, limited
        // to 32 characters.
        output.frame(body -> {
            switch (command) {
                case Command.Put put -> {
                    body.string(put.namespace(), 32);
                    writeElement(body, put.element());
                }
                case Command.Remove remove -> {
                    body.string(remove.namespace(), 32);
                    body.string(remove.id(), 64);
                }
                case Command.Clear clear -> body.string(clear.namespace(), 32);
                // Notify, ShowTitle, ShowEffect and ShowAdvancedEffect carry no separate namespace
                // here; where one exists, it is written inside the nested value by its own writer.
                case Command.Notify notify -> writeNotification(body, notify.notification());
                case Command.ShowTitle title -> writeTitle(body, title.title());
                case Command.ShowEffect effect -> writeEffect(body, effect.effect());
                case Command.SetInput input -> writeInput(body, input.policy());
                case Command.ShowAdvancedEffect effect -> writeAdvancedEffect(body, effect.effect());
                case Command.PreloadImage preload -> {
                    body.string(preload.namespace(), 32);
                    body.string(preload.id(), 64);
                    writeImageAsset(body, preload.image());
                }
                case Command.ReleaseImage release -> {
                    body.string(release.namespace(), 32);
                    body.string(release.id(), 64);
                }
                case Command.PutHighlight put -> {
                    body.string(put.namespace(), 32);
                    writeWorldHighlight(body, put.highlight());
                }
                case Command.RemoveHighlight remove -> {
                    body.string(remove.namespace(), 32);
                    body.string(remove.id(), 64);
                }
                case Command.SetCamera camera -> {
                    body.string(camera.namespace(), 32);
                    writeCameraControl(body, camera.camera());
                }
                case Command.ShakeCamera shake -> {
                    body.string(shake.namespace(), 32);
                    writeCameraShake(body, shake.shake());
                }
                case Command.StopCamera stop -> {
                    body.string(stop.namespace(), 32);
                    body.string(stop.id(), 64);
                }
                case Command.StopCameraShake stop -> {
                    body.string(stop.namespace(), 32);
                    body.string(stop.id(), 64);
                }
                case Command.SetKeyRestrictions restrictions -> {
                    body.string(restrictions.namespace(), 32);
                    writeKeyRestrictions(body, restrictions.restrictions());
                }
                case Command.SetHudVisibility visibility -> {
                    body.string(visibility.namespace(), 32);
                    // Visibility is sent as its raw hidden bit mask, which Wire.HudVisibility
                    // checks again on decode.
                    body.varInt(visibility.visibility().hiddenMask());
                }
                case Command.PutInteractiveObject object -> {
                    body.string(object.namespace(), 32);
                    writeInteractiveObject(body, object.object());
                }
                case Command.RemoveInteractiveObject remove -> {
                    body.string(remove.namespace(), 32);
                    body.string(remove.id(), 64);
                }
                case Command.ShowScreenParticles particles -> {
                    body.string(particles.namespace(), 32);
                    writeScreenParticles(body, particles.particles());
                }
                case Command.SetWorldVisual visual -> {
                    body.string(visual.namespace(), 32);
                    writeWorldVisual(body, visual.visual());
                }
                case Command.ResetWorldVisual reset -> body.string(reset.namespace(), 32);
                case Command.PutNavigationRoute route -> {
                    body.string(route.namespace(), 32);
                    writeNavigationRoute(body, route.route());
                }
                case Command.RemoveNavigationRoute remove -> {
                    body.string(remove.namespace(), 32);
                    body.string(remove.id(), 64);
                }
                case Command.PlayMedia play -> {
                    body.string(play.namespace(), 32);
                    writeMedia(body, play.media());
                }
                case Command.PlayMediaWithLayout play -> {
                    body.string(play.namespace(), 32);
                    writeMedia(body, play.media());
                    // Layout follows the media fields in the same frame, so readCommand reads the
                    // media before the layout for type 28.
                    writeMediaLayout(body, play.layout());
                }
                case Command.SetVhsEffect effect -> {
                    body.string(effect.namespace(), 32);
                    body.floatValue(effect.effect().intensity());
                }
                case Command.ResetVhsEffect reset -> body.string(reset.namespace(), 32);
                case Command.SetPlayerSkin skin -> {
                    body.string(skin.namespace(), 32);
                    writePlayerSkin(body, skin.skin());
                }
                case Command.ResetPlayerSkin reset -> {
                    body.string(reset.namespace(), 32);
                    writeUuid(body, reset.playerId());
                }
                case Command.StopMedia stop -> {
                    body.string(stop.namespace(), 32);
                    body.string(stop.id(), 64);
                }
            }
        });
    }

    /**
     * Reads the type tag, opens the command frame, dispatches on the tag and then requires the
     * frame to be fully consumed. A body that is shorter or longer than its reader expects fails
     * here rather than corrupting the next command in the batch.
     */
    private static Command readCommand(PacketReader input) throws ProtocolException {
        int type = input.varInt();
        // Each command frame may use up to the whole packet limit; the outer body frame still
        // bounds the real size.
        PacketReader body = input.frame(30000);
        Command command = switch (type) {
            case 1 -> new Command.Put(readNamespace(body), readElement(body));
            case 2 -> new Command.Remove(readNamespace(body), readId(body));
            case 3 -> new Command.Clear(readNamespace(body));
            case 4 -> new Command.Notify(readNotification(body));
            case 5 -> new Command.ShowTitle(readTitle(body));
            case 6 -> new Command.ShowEffect(readEffect(body));
            case 7 -> new Command.SetInput(readInput(body));
            case 8 -> new Command.ShowAdvancedEffect(readAdvancedEffect(body));
            case 9 -> new Command.PreloadImage(readNamespace(body), readId(body), readImageAsset(body));
            case 10 -> new Command.ReleaseImage(readNamespace(body), readId(body));
            case 11 -> new Command.PutHighlight(readNamespace(body), readWorldHighlight(body));
            case 12 -> new Command.RemoveHighlight(readNamespace(body), readId(body));
            case 13 -> new Command.SetCamera(readNamespace(body), readCameraControl(body));
            case 14 -> new Command.ShakeCamera(readNamespace(body), readCameraShake(body));
            case 15 -> new Command.StopCamera(readNamespace(body), readId(body));
            case 16 -> new Command.StopCameraShake(readNamespace(body), readId(body));
            case 17 -> new Command.SetKeyRestrictions(readNamespace(body), readKeyRestrictions(body));
            // The hidden mask is taken as a raw varInt; Wire.HudVisibility rejects unknown bits.
            case 18 -> new Command.SetHudVisibility(readNamespace(body), new Wire.HudVisibility(body.varInt()));
            case 19 -> new Command.PutInteractiveObject(readNamespace(body), readInteractiveObject(body));
            case 20 -> new Command.RemoveInteractiveObject(readNamespace(body), readId(body));
            case 21 -> new Command.ShowScreenParticles(readNamespace(body), readScreenParticles(body));
            case 22 -> new Command.SetWorldVisual(readNamespace(body), readWorldVisual(body));
            case 23 -> new Command.ResetWorldVisual(readNamespace(body));
            case 24 -> new Command.PutNavigationRoute(readNamespace(body), readNavigationRoute(body));
            case 25 -> new Command.RemoveNavigationRoute(readNamespace(body), readId(body));
            case 26 -> new Command.PlayMedia(readNamespace(body), readMedia(body));
            case 27 -> new Command.StopMedia(readNamespace(body), readId(body));
            case 28 -> new Command.PlayMediaWithLayout(readNamespace(body), readMedia(body), readMediaLayout(body));
            // The intensity float is read as is; Wire.VhsEffect checks that it lies in 0..1.
            case 31 -> new Command.SetVhsEffect(readNamespace(body), new Wire.VhsEffect(body.floatValue()));
            case 32 -> new Command.ResetVhsEffect(readNamespace(body));
            case 33 -> new Command.SetPlayerSkin(readNamespace(body), readPlayerSkin(body));
            case 34 -> new Command.ResetPlayerSkin(readNamespace(body), readUuid(body));
            default -> throw new ProtocolException("unknown command type " + type);
        };
        body.requireEnd();
        return command;
    }

    /**
     * An image reference is a URL of up to 2048 characters and a hash of up to 64. The same pair
     * appears inline in Wire.Image elements.
     */
    private static void writeImageAsset(PacketWriter output, Wire.ImageAsset image) {
        output.string(image.url(), 2048);
        output.string(image.sha256(), 64);
    }

    private static Wire.ImageAsset readImageAsset(PacketReader input) throws ProtocolException {
        return new Wire.ImageAsset(input.string(2048), input.string(64));
    }

    /**
     * The player UUID comes first, then the texture, then the model ordinal; readPlayerSkin reads
     * them in that order.
     */
    private static void writePlayerSkin(PacketWriter output, Wire.PlayerSkin skin) {
        writeUuid(output, skin.playerId());
        writeImageAsset(output, skin.texture());
        output.varInt(skin.model().ordinal());
    }

    private static Wire.PlayerSkin readPlayerSkin(PacketReader input) throws ProtocolException {
        return new Wire.PlayerSkin(
            readUuid(input),
            readImageAsset(input),
            input.enumValue(Wire.PlayerSkinModel.values(), "player skin model")
        );
    }

    /**
     * The media id is bounded at 64 characters on write but goes through readId on read, so an id
     * the Wire check refuses will encode but not decode.
     */
    private static void writeMedia(PacketWriter output, Wire.Media media) {
        output.string(media.id(), 64);
        output.string(media.url(), 2048);
        output.varInt(media.kind().ordinal());
        output.floatValue(media.volume());
        output.bool(media.loop());
    }

    private static Wire.Media readMedia(PacketReader input) throws ProtocolException {
        return new Wire.Media(
            readId(input),
            input.string(2048),
            input.enumValue(Wire.MediaKind.values(), "media kind"),
            input.floatValue(),
            input.bool()
        );
    }

    /**
     * Width and height are varInts, the anchor is an ordinal, and the offsets are floats. The same
     * order must be kept in readMediaLayout.
     */
    private static void writeMediaLayout(PacketWriter output, Wire.MediaLayout layout) {
        output.varInt(layout.width());
        output.varInt(layout.height());
        output.varInt(layout.anchor().ordinal());
        output.floatValue(layout.x());
        output.floatValue(layout.y());
    }

    private static Wire.MediaLayout readMediaLayout(PacketReader input) throws ProtocolException {
        return new Wire.MediaLayout(
            input.varInt(),
            input.varInt(),
            input.enumValue(Wire.Anchor.values(), "media anchor"),
            input.floatValue(),
            input.floatValue()
        );
    }

    /**
     * The target is written as a tag and then its data: 1 for an entity with a UUID, 2 for a block
     * with three signedInt coordinates. After the target comes a long fixed run of fields that
     * readWorldHighlight lists argument by argument in the same order.
     */
    private static void writeWorldHighlight(PacketWriter output, Wire.WorldHighlight value) {
        output.string(value.id(), 64);
        output.string(value.dimension(), 128);
        Wire.HighlightTarget target = value.target();
        switch (target) {
            case Wire.EntityTarget entity -> {
                output.varInt(1);
                writeUuid(output, entity.entityId());
            }
            case Wire.BlockTarget block -> {
                output.varInt(2);
                output.signedInt(block.x());
                output.signedInt(block.y());
                output.signedInt(block.z());
            }
        }
        writeHighlightColor(output, value.color());
        writeAnimatedValue(output, value.thickness());
        writeAnimatedValue(output, value.glowRadius());
        output.varInt(value.glowLayers());
        writeAnimatedValue(output, value.opacity());
        output.floatValue(value.fillOpacity());
        output.varInt(value.effects());
        output.bool(value.throughWalls());
        output.floatValue(value.padding());
        output.floatValue(value.cornerRatio());
        output.floatValue(value.beamHeight());
        output.floatValue(value.minDistance());
        output.floatValue(value.maxDistance());
        output.floatValue(value.fadeDistance());
        writeAnimation(output, value.animation());
        output.varInt(value.ttlMillis());
    }

    /**
     * Id, dimension and target are read into locals before the remaining fields are read inside
     * the constructor call. A target tag other than 1 or 2 stops decoding before the rest of the
     * highlight.
     */
    private static Wire.WorldHighlight readWorldHighlight(PacketReader input) throws ProtocolException {
        String id = readId(input);
        String dimension = input.string(128);
        Wire.HighlightTarget target = switch (input.varInt()) {
            case 1 -> new Wire.EntityTarget(readUuid(input));
            case 2 -> new Wire.BlockTarget(input.signedInt(), input.signedInt(), input.signedInt());
            default -> throw new ProtocolException("unknown world highlight target");
        };
        return new Wire.WorldHighlight(
            id,
            dimension,
            target,
            readHighlightColor(input),
            readAnimatedValue(input),
            readAnimatedValue(input),
            input.varInt(),
            readAnimatedValue(input),
            input.floatValue(),
            input.varInt(),
            input.bool(),
            input.floatValue(),
            input.floatValue(),
            input.floatValue(),
            input.floatValue(),
            input.floatValue(),
            input.floatValue(),
            readAnimation(input),
            input.varInt()
        );
    }

    /**
     * Position is three doubles and rotation is three floats (yaw, pitch, roll). Mode and easing
     * are sent as enum ordinals.
     */
    private static void writeCameraControl(PacketWriter output, Wire.CameraControl value) {
        output.string(value.id(), 64);
        output.string(value.dimension(), 128);
        output.varInt(value.mode().ordinal());
        output.doubleValue(value.x());
        output.doubleValue(value.y());
        output.doubleValue(value.z());
        output.floatValue(value.yaw());
        output.floatValue(value.pitch());
        output.floatValue(value.roll());
        output.varInt(value.durationMillis());
        output.varInt(value.easing().ordinal());
        output.bool(value.lockInput());
    }

    /**
     * Argument order mirrors writeCameraControl exactly; swapping two float reads would compile
     * and silently exchange the values.
     */
    private static Wire.CameraControl readCameraControl(PacketReader input) throws ProtocolException {
        return new Wire.CameraControl(
            readId(input),
            input.string(128),
            input.enumValue(Wire.CameraMode.values(), "camera mode"),
            input.doubleValue(),
            input.doubleValue(),
            input.doubleValue(),
            input.floatValue(),
            input.floatValue(),
            input.floatValue(),
            input.varInt(),
            input.enumValue(Wire.Easing.values(), "camera easing"),
            input.bool()
        );
    }

    /**
     * Axes is sent as a plain varInt, not an ordinal, so it is passed to Wire.CameraShake
     * unchanged.
     */
    private static void writeCameraShake(PacketWriter output, Wire.CameraShake value) {
        output.string(value.id(), 64);
        output.varInt(value.durationMillis());
        output.floatValue(value.amplitude());
        output.floatValue(value.frequency());
        output.varInt(value.axes());
        output.varInt(value.easing().ordinal());
    }

    private static Wire.CameraShake readCameraShake(PacketReader input) throws ProtocolException {
        return new Wire.CameraShake(
            readId(input),
            input.varInt(),
            input.floatValue(),
            input.floatValue(),
            input.varInt(),
            input.enumValue(Wire.Easing.values(), "shake easing")
        );
    }

    /**
     * Two variable-length lists, each a count followed by its items, surround the flag and
     * pinned-slot fields. readKeyRestrictions caps the first list at 128 and the second at 9.
     */
    private static void writeKeyRestrictions(PacketWriter output, Wire.KeyRestrictions value) {
        output.varInt(value.blockedKeys().size());
        for (int key : value.blockedKeys()) output.varInt(key);
        output.bool(value.blockInventory());
        output.bool(value.blockHotbarScroll());
        output.bool(value.blockHotbarKeys());
        // The pinned slot uses signedInt, unlike the varInt slot numbers in the blocked slot list.
        output.signedInt(value.pinnedSlot());
        output.varInt(value.blockedSlots().size());
        for (int slot : value.blockedSlots()) output.varInt(slot);
        output.varInt(value.holdIntervalMillis());
    }

    /**
     * Each list is read with its own count limit before the next fields, because the list length
     * decides where those fields start.
     */
    private static Wire.KeyRestrictions readKeyRestrictions(PacketReader input) throws ProtocolException {
        int keyCount = count(input, 128, "blocked keys");
        List<Integer> keys = new ArrayList<>(keyCount);
        for (int index = 0; index < keyCount; index++) keys.add(input.varInt());
        boolean inventory = input.bool();
        boolean scroll = input.bool();
        boolean hotbar = input.bool();
        int pinned = input.signedInt();
        int slotCount = count(input, 9, "blocked slots");
        List<Integer> slots = new ArrayList<>(slotCount);
        for (int index = 0; index < slotCount; index++) slots.add(input.varInt());
        return new Wire.KeyRestrictions(keys, inventory, scroll, hotbar, pinned, slots, input.varInt());
    }

    /**
     * The three object visuals are written in the order normal, hovered, pressed, and read back
     * into the same constructor positions.
     */
    private static void writeInteractiveObject(PacketWriter output, Wire.InteractiveObject value) {
        output.string(value.id(), 64);
        output.string(value.dimension(), 128);
        output.doubleValue(value.x());
        output.doubleValue(value.y());
        output.doubleValue(value.z());
        output.floatValue(value.width());
        output.floatValue(value.height());
        output.floatValue(value.depth());
        output.floatValue(value.interactionRange());
        writeObjectVisual(output, value.normal());
        writeObjectVisual(output, value.hovered());
        writeObjectVisual(output, value.pressed());
        output.varInt(value.ttlMillis());
        output.bool(value.esp());
        // The ESP color is a full int, while ttlMillis before it is a varInt; the reader must use
        // the same two methods.
        output.intValue(value.espColor());
        output.floatValue(value.espThickness());
        output.floatValue(value.espGlow());
        output.bool(value.espThroughWalls());
    }

    private static Wire.InteractiveObject readInteractiveObject(PacketReader input) throws ProtocolException {
        return new Wire.InteractiveObject(
            readId(input),
            input.string(128),
            input.doubleValue(),
            input.doubleValue(),
            input.doubleValue(),
            input.floatValue(),
            input.floatValue(),
            input.floatValue(),
            input.floatValue(),
            readObjectVisual(input),
            readObjectVisual(input),
            readObjectVisual(input),
            input.varInt(),
            input.bool(),
            input.intValue(),
            input.floatValue(),
            input.floatValue(),
            input.bool()
        );
    }

    /**
     * Model JSON may be up to 32768 characters, which is more than the 30000-byte packet limit. In
     * practice a visual is bounded by the packet size, not by this string limit.
     */
    private static void writeObjectVisual(PacketWriter output, Wire.ObjectVisual value) {
        output.varInt(value.shape().ordinal());
        output.string(value.modelJson(), 32768);
        output.string(value.texture(), 128);
        output.intValue(value.color());
        output.floatValue(value.scale());
    }

    private static Wire.ObjectVisual readObjectVisual(PacketReader input) throws ProtocolException {
        return new Wire.ObjectVisual(
            input.enumValue(Wire.InteractiveShape.values(), "object shape"),
            input.string(32768),
            input.string(128),
            input.intValue(),
            input.floatValue()
        );
    }

    /**
     * The particle count is a plain varInt with no list behind it. The colors are a real list,
     * read back with a limit of 16.
     */
    private static void writeScreenParticles(PacketWriter output, Wire.ScreenParticles value) {
        output.string(value.id(), 64);
        output.varInt(value.pattern().ordinal());
        output.varInt(value.count());
        output.floatValue(value.areaWidth());
        output.floatValue(value.areaHeight());
        output.floatValue(value.speed());
        output.floatValue(value.size());
        output.varInt(value.durationMillis());
        output.varInt(value.colors().size());
        for (int color : value.colors()) output.intValue(color);
        output.longValue(value.seed());
        output.varInt(value.easing().ordinal());
    }

    /**
     * Fields are read into locals in wire order because the color list length must be known before
     * the seed and easing that follow it.
     */
    private static Wire.ScreenParticles readScreenParticles(PacketReader input) throws ProtocolException {
        String id = readId(input);
        Wire.ParticlePattern pattern = input.enumValue(Wire.ParticlePattern.values(), "particle pattern");
        int count = input.varInt();
        float areaWidth = input.floatValue();
        float areaHeight = input.floatValue();
        float speed = input.floatValue();
        float size = input.floatValue();
        int duration = input.varInt();
        int colorCount = count(input, 16, "particle colors");
        List<Integer> colors = new ArrayList<>(colorCount);
        for (int index = 0; index < colorCount; index++) colors.add(input.intValue());
        return new Wire.ScreenParticles(id, pattern, count, areaWidth, areaHeight, speed, size,
            duration, colors, input.longValue(), input.enumValue(Wire.Easing.values(), "particle easing"));
    }

    /**
     * The fog, sky and filter colors are ints and the transition time is a varInt, in the order
     * readWorldVisual uses.
     */
    private static void writeWorldVisual(PacketWriter output, Wire.WorldVisual value) {
        output.string(value.dimension(), 128);
        output.intValue(value.fogColor());
        output.floatValue(value.fogDensity());
        output.floatValue(value.fogStart());
        output.intValue(value.skyTint());
        output.intValue(value.colorFilter());
        output.varInt(value.transitionMillis());
        output.varInt(value.easing().ordinal());
    }

    private static Wire.WorldVisual readWorldVisual(PacketReader input) throws ProtocolException {
        return new Wire.WorldVisual(
            input.string(128),
            input.intValue(),
            input.floatValue(),
            input.floatValue(),
            input.intValue(),
            input.intValue(),
            input.varInt(),
            input.enumValue(Wire.Easing.values(), "world visual easing")
        );
    }

    /**
     * Each route point is three doubles with no per-point tag, so the count written first tells
     * the reader exactly how many triples to read.
     */
    private static void writeNavigationRoute(PacketWriter output, Wire.NavigationRoute value) {
        output.string(value.id(), 64);
        output.string(value.dimension(), 128);
        output.varInt(value.points().size());
        for (Wire.RoutePoint point : value.points()) {
            output.doubleValue(point.x());
            output.doubleValue(point.y());
            output.doubleValue(point.z());
        }
        output.varInt(value.parts());
        output.intValue(value.color());
        output.floatValue(value.thickness());
        output.floatValue(value.markerSize());
        output.bool(value.throughWalls());
        output.varInt(value.ttlMillis());
    }

    /**
     * At most 128 points; count 0 yields an empty list, which is then passed to
     * Wire.NavigationRoute.
     */
    private static Wire.NavigationRoute readNavigationRoute(PacketReader input) throws ProtocolException {
        String id = readId(input);
        String dimension = input.string(128);
        int count = count(input, 128, "route points");
        List<Wire.RoutePoint> points = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            points.add(new Wire.RoutePoint(input.doubleValue(), input.doubleValue(), input.doubleValue()));
        }
        return new Wire.NavigationRoute(id, dimension, points, input.varInt(), input.intValue(),
            input.floatValue(), input.floatValue(), input.bool(), input.varInt());
    }

    /**
     * Two color ints, a period, then the easing and mode ordinals.
     */
    private static void writeHighlightColor(PacketWriter output, Wire.HighlightColor value) {
        output.intValue(value.first());
        output.intValue(value.second());
        output.varInt(value.periodMillis());
        output.varInt(value.easing().ordinal());
        output.varInt(value.mode().ordinal());
    }

    private static Wire.HighlightColor readHighlightColor(PacketReader input) throws ProtocolException {
        return new Wire.HighlightColor(
            input.intValue(),
            input.intValue(),
            input.varInt(),
            input.enumValue(Wire.Easing.values(), "highlight color easing"),
            input.enumValue(Wire.HighlightColorMode.values(), "highlight color mode")
        );
    }

    /**
     * From, to, period and easing ordinal, a shape reused for the thickness, glow radius and
     * opacity of highlights.
     */
    private static void writeAnimatedValue(PacketWriter output, Wire.AnimatedValue value) {
        output.floatValue(value.from());
        output.floatValue(value.to());
        output.varInt(value.periodMillis());
        output.varInt(value.easing().ordinal());
    }

    private static Wire.AnimatedValue readAnimatedValue(PacketReader input) throws ProtocolException {
        return new Wire.AnimatedValue(
            input.floatValue(),
            input.floatValue(),
            input.varInt(),
            input.enumValue(Wire.Easing.values(), "animated value easing")
        );
    }

    /**
     * Same four fields and order that writeMeta writes inline for element animations, so both
     * produce identical bytes for the same Animation.
     */
    private static void writeAnimation(PacketWriter output, Wire.Animation value) {
        output.varInt(value.enterMillis());
        output.varInt(value.moveMillis());
        output.varInt(value.exitMillis());
        output.varInt(value.easing().ordinal());
    }

    private static Wire.Animation readAnimation(PacketReader input) throws ProtocolException {
        return new Wire.Animation(
            input.varInt(),
            input.varInt(),
            input.varInt(),
            input.enumValue(Wire.Easing.values(), "animation easing")
        );
    }

    /**
     * Elements follow the command pattern: a type tag from 1 to 10, then a frame holding the
     * shared Meta and then the fields for that type. The tag table must stay in step with
     * readElement.
     */
    private static void writeElement(PacketWriter output, Wire.Element element) {
        int type = switch (element) {
            case Wire.Text ignored -> 1;
            case Wire.Button ignored -> 2;
            case Wire.Panel ignored -> 3;
            case Wire.Head ignored -> 4;
            case Wire.BossBars ignored -> 5;
            case Wire.ProgressBar ignored -> 6;
            case Wire.NumberText ignored -> 7;
            case Wire.Image ignored -> 8;
            case Wire.Item ignored -> 9;
            case Wire.Block ignored -> 10;
        };
        output.varInt(type);
        output.frame(body -> {
            // Meta is always first inside the frame, which lets readElement read it before it
            // knows which element type to build.
            writeMeta(body, element.meta());
            switch (element) {
                case Wire.Text text -> {
                    writeText(body, text.text());
                    body.intValue(text.color());
                    body.floatValue(text.scale());
                    body.bool(text.shadow());
                    body.varInt(text.align().ordinal());
                }
                case Wire.NumberText text -> {
                    writeText(body, text.template());
                    body.doubleValue(text.value());
                    body.varInt(text.minimumFractionDigits());
                    body.varInt(text.maximumFractionDigits());
                    body.intValue(text.color());
                    body.floatValue(text.scale());
                    body.bool(text.shadow());
                    body.varInt(text.align().ordinal());
                }
                case Wire.Button button -> {
                    writeText(body, button.label());
                    writeText(body, button.tooltip());
                    body.floatValue(button.width());
                    body.floatValue(button.height());
                    body.intValue(button.color());
                    body.intValue(button.hoverColor());
                    body.intValue(button.disabledColor());
                    body.intValue(button.textColor());
                    body.bool(button.enabled());
                    body.longValue(button.revision());
                }
                case Wire.Panel panel -> {
                    body.floatValue(panel.width());
                    body.floatValue(panel.height());
                    body.intValue(panel.color());
                    body.intValue(panel.borderColor());
                    body.varInt(panel.borderWidth());
                }
                case Wire.Head head -> {
                    writeUuid(body, head.playerId());
                    body.floatValue(head.size());
                    body.bool(head.showHat());
                    body.intValue(head.borderColor());
                    body.varInt(head.borderWidth());
                }
                case Wire.BossBars bars -> {
                    body.floatValue(bars.width());
                    body.floatValue(bars.barHeight());
                    body.floatValue(bars.gap());
                    body.varInt(bars.bars().size());
                    for (Wire.Bar bar : bars.bars()) writeBar(body, bar);
                    writeButtons(body, bars.buttons());
                    body.longValue(bars.revision());
                }
                case Wire.ProgressBar bar -> {
                    body.floatValue(bar.width());
                    body.floatValue(bar.height());
                    body.floatValue(bar.progress());
                    body.intValue(bar.fillColor());
                    body.intValue(bar.backgroundColor());
                    body.intValue(bar.borderColor());
                    body.varInt(bar.borderWidth());
                    body.varInt(bar.fill().ordinal());
                }
                case Wire.Image image -> {
                    body.string(image.url(), 2048);
                    body.string(image.sha256(), 64);
                    body.floatValue(image.width());
                    body.floatValue(image.height());
                    body.varInt(image.fit().ordinal());
                    body.floatValue(image.opacity());
                    body.intValue(image.tint());
                }
                case Wire.Item item -> {
                    body.string(item.itemId(), 128);
                    body.varInt(item.count());
                    body.string(item.componentsJson(), 8192);
                    body.floatValue(item.size());
                    body.floatValue(item.rotationX());
                    body.floatValue(item.rotationY());
                    body.floatValue(item.rotationZ());
                    body.intValue(item.tint());
                }
                case Wire.Block block -> {
                    body.string(block.blockId(), 128);
                    body.string(block.stateJson(), 4096);
                    body.floatValue(block.size());
                    body.floatValue(block.rotationX());
                    body.floatValue(block.rotationY());
                    body.floatValue(block.rotationZ());
                    body.intValue(block.tint());
                }
            }
        });
    }

    /**
     * Reads Meta before dispatching, so even an unknown element type consumes its meta before
     * failing. requireEnd then ensures the element reader took exactly the bytes in its frame.
     */
    private static Wire.Element readElement(PacketReader input) throws ProtocolException {
        int type = input.varInt();
        PacketReader body = input.frame(30000);
        Wire.Meta meta = readMeta(body);
        Wire.Element element = switch (type) {
            // Text fields are read straight into the constructor in the order writeElement writes
            // them: runs, color, scale, shadow and alignment ordinal.
            case 1 -> new Wire.Text(meta, readText(body), body.intValue(), body.floatValue(), body.bool(), body.enumValue(Wire.Align.values(), "alignment"));
            case 2 -> new Wire.Button(meta, readText(body), readText(body), body.floatValue(), body.floatValue(), body.intValue(), body.intValue(), body.intValue(), body.intValue(), body.bool(), body.longValue());
            case 3 -> new Wire.Panel(meta, body.floatValue(), body.floatValue(), body.intValue(), body.intValue(), body.varInt());
            case 4 -> new Wire.Head(meta, readUuid(body), body.floatValue(), body.bool(), body.intValue(), body.varInt());
            // Boss bars need a count and loops, so they use a separate reader that receives the
            // meta already read.
            case 5 -> readBossBars(body, meta);
            case 6 -> new Wire.ProgressBar(meta, body.floatValue(), body.floatValue(), body.floatValue(), body.intValue(), body.intValue(), body.intValue(), body.varInt(), body.enumValue(Wire.Fill.values(), "fill direction"));
            case 7 -> new Wire.NumberText(meta, readText(body), body.doubleValue(), body.varInt(), body.varInt(), body.intValue(), body.floatValue(), body.bool(), body.enumValue(Wire.Align.values(), "alignment"));
            case 8 -> new Wire.Image(meta, body.string(2048), body.string(64), body.floatValue(), body.floatValue(), body.enumValue(Wire.ImageFit.values(), "image fit"), body.floatValue(), body.intValue());
            case 9 -> new Wire.Item(meta, body.string(128), body.varInt(), body.string(8192), body.floatValue(), body.floatValue(), body.floatValue(), body.floatValue(), body.intValue());
            case 10 -> new Wire.Block(meta, body.string(128), body.string(4096), body.floatValue(), body.floatValue(), body.floatValue(), body.floatValue(), body.intValue());
            default -> throw new ProtocolException("unknown element type " + type);
        };
        body.requireEnd();
        return element;
    }

    /**
     * Meta is id, position (anchor ordinal, x and y floats, z as signedInt, layer ordinal), the
     * four animation fields and the TTL. readMeta reads the same sequence into locals.
     */
    private static void writeMeta(PacketWriter output, Wire.Meta meta) {
        output.string(meta.id(), 64);
        output.varInt(meta.position().anchor().ordinal());
        output.floatValue(meta.position().x());
        output.floatValue(meta.position().y());
        output.signedInt(meta.position().z());
        output.varInt(meta.position().layer().ordinal());
        output.varInt(meta.animation().enterMillis());
        output.varInt(meta.animation().moveMillis());
        output.varInt(meta.animation().exitMillis());
        output.varInt(meta.animation().easing().ordinal());
        output.varInt(meta.ttlMillis());
    }

    /**
     * Rebuilds Position and Animation from the flat field list. The locals keep the read order
     * explicit even though the values are grouped into nested records.
     */
    private static Wire.Meta readMeta(PacketReader input) throws ProtocolException {
        String id = readId(input);
        Wire.Anchor anchor = input.enumValue(Wire.Anchor.values(), "anchor");
        float x = input.floatValue();
        float y = input.floatValue();
        int z = input.signedInt();
        Wire.Layer layer = input.enumValue(Wire.Layer.values(), "layer");
        int enter = input.varInt();
        int move = input.varInt();
        int exit = input.varInt();
        Wire.Easing easing = input.enumValue(Wire.Easing.values(), "easing");
        int ttl = input.varInt();
        return new Wire.Meta(id, new Wire.Position(anchor, x, y, z, layer),
                new Wire.Animation(enter, move, exit, easing), ttl);
    }

    /**
     * Allows one or two bars. Count 0 is rejected here, and a count above 2 is rejected by count.
     * Buttons and revision are read after the bars, matching the writer.
     */
    private static Wire.BossBars readBossBars(PacketReader input, Wire.Meta meta) throws ProtocolException {
        float width = input.floatValue();
        float height = input.floatValue();
        float gap = input.floatValue();
        int count = count(input, 2, "bars");
        if (count == 0) throw new ProtocolException("boss bars cannot be empty");
        List<Wire.Bar> bars = new ArrayList<>(count);
        for (int index = 0; index < count; index++) bars.add(readBar(input));
        return new Wire.BossBars(meta, width, height, gap, bars, readButtons(input), input.longValue());
    }

    /**
     * The mode is an ordinal, and the three colors are written in fill, background, text order.
     */
    private static void writeBar(PacketWriter output, Wire.Bar bar) {
        writeText(output, bar.title());
        output.varInt(bar.mode().ordinal());
        output.floatValue(bar.progress());
        output.varInt(bar.durationMillis());
        output.intValue(bar.fillColor());
        output.intValue(bar.backgroundColor());
        output.intValue(bar.textColor());
    }

    private static Wire.Bar readBar(PacketReader input) throws ProtocolException {
        return new Wire.Bar(readText(input), input.enumValue(Wire.ProgressMode.values(), "progress mode"),
                input.floatValue(), input.varInt(), input.intValue(), input.intValue(), input.intValue());
    }

    /**
     * The optional head UUID is preceded by a presence flag. For example, a null head writes only
     * false, while a set head writes true and then two longs; readNotification uses the flag to
     * decide whether to read the UUID.
     */
    private static void writeNotification(PacketWriter output, Wire.Notification value) {
        output.string(value.namespace(), 32);
        output.string(value.id(), 64);
        output.varInt(value.layer().ordinal());
        writeText(output, value.title());
        writeText(output, value.message());
        output.intValue(value.accentColor());
        output.varInt(value.durationMillis());
        output.bool(value.headPlayerId() != null);
        if (value.headPlayerId() != null) writeUuid(output, value.headPlayerId());
        writeButtons(output, value.buttons());
        output.longValue(value.revision());
    }

    /**
     * Reads into locals in wire order so the optional head and the button list land in the right
     * places before the record is built.
     */
    private static Wire.Notification readNotification(PacketReader input) throws ProtocolException {
        String namespace = readNamespace(input);
        // The notification id is read with a plain length check, not readId, because it may be
        // empty while no button is enabled; Wire.Notification checks it.
        String id = input.string(64);
        Wire.Layer layer = input.enumValue(Wire.Layer.values(), "layer");
        Wire.RichText title = readText(input);
        Wire.RichText message = readText(input);
        int accent = input.intValue();
        int duration = input.varInt();
        // The head is present only when the flag is true; otherwise it stays null and nothing more
        // is read for it.
        UUID head = input.bool() ? readUuid(input) : null;
        List<Wire.ActionButton> buttons = readButtons(input);
        long revision = input.longValue();
        return new Wire.Notification(namespace, id, layer, title, message, accent, duration,
                head, buttons, revision);
    }

    /**
     * Main text and up to eight extra lines, then colors, four timing varInts, two motion
     * ordinals, buttons and revision.
     */
    private static void writeTitle(PacketWriter output, Wire.Title value) {
        output.string(value.namespace(), 32);
        output.string(value.id(), 64);
        output.varInt(value.layer().ordinal());
        writeText(output, value.main());
        output.varInt(value.lines().size());
        for (Wire.RichText line : value.lines()) writeText(output, line);
        output.intValue(value.mainColor());
        output.intValue(value.lineColor());
        output.varInt(value.fadeInMillis());
        output.varInt(value.stayMillis());
        output.varInt(value.fadeOutMillis());
        output.varInt(value.lineDelayMillis());
        output.varInt(value.enterMotion().ordinal());
        output.varInt(value.exitMotion().ordinal());
        writeButtons(output, value.buttons());
        output.longValue(value.revision());
    }

    private static Wire.Title readTitle(PacketReader input) throws ProtocolException {
        String namespace = readNamespace(input);
        // As with notifications, the title id is read with a length check only; Wire.Title
        // checks it.
        String id = input.string(64);
        Wire.Layer layer = input.enumValue(Wire.Layer.values(), "layer");
        Wire.RichText main = readText(input);
        // Titles allow at most eight extra lines; zero lines is valid.
        int count = count(input, 8, "title lines");
        List<Wire.RichText> lines = new ArrayList<>(count);
        for (int index = 0; index < count; index++) lines.add(readText(input));
        int mainColor = input.intValue();
        int lineColor = input.intValue();
        int fadeIn = input.varInt();
        int stay = input.varInt();
        int fadeOut = input.varInt();
        int lineDelay = input.varInt();
        Wire.TitleMotion enter = input.enumValue(Wire.TitleMotion.values(), "title enter motion");
        Wire.TitleMotion exit = input.enumValue(Wire.TitleMotion.values(), "title exit motion");
        List<Wire.ActionButton> buttons = readButtons(input);
        long revision = input.longValue();
        return new Wire.Title(namespace, id, layer, main, lines, mainColor, lineColor,
                fadeIn, stay, fadeOut, lineDelay, enter, exit, buttons, revision);
    }

    /**
     * The edge mask is sent as a raw varInt; only the layer is an enum ordinal.
     */
    private static void writeEffect(PacketWriter output, Wire.Effect value) {
        output.string(value.namespace(), 32);
        output.varInt(value.layer().ordinal());
        output.varInt(value.edgeMask());
        output.intValue(value.color());
        output.floatValue(value.opacity());
        output.varInt(value.thickness());
        output.varInt(value.durationMillis());
    }

    private static Wire.Effect readEffect(PacketReader input) throws ProtocolException {
        return new Wire.Effect(readNamespace(input), input.enumValue(Wire.Layer.values(), "layer"),
                input.varInt(), input.intValue(), input.floatValue(), input.varInt(),
                input.varInt());
    }

    /**
     * Type, direction and easing are ordinals. The direction reuses Wire.Fill on decode, so its
     * ordinals must match that enum.
     */
    private static void writeAdvancedEffect(PacketWriter output, Wire.AdvancedEffect value) {
        output.string(value.namespace(), 32);
        output.varInt(value.layer().ordinal());
        output.varInt(value.type().ordinal());
        output.intValue(value.color());
        output.floatValue(value.opacity());
        output.varInt(value.thickness());
        output.floatValue(value.amount());
        output.floatValue(value.originX());
        output.floatValue(value.originY());
        output.varInt(value.direction().ordinal());
        output.varInt(value.durationMillis());
        output.varInt(value.fadeInMillis());
        output.varInt(value.fadeOutMillis());
        output.varInt(value.easing().ordinal());
    }

    private static Wire.AdvancedEffect readAdvancedEffect(PacketReader input) throws ProtocolException {
        return new Wire.AdvancedEffect(readNamespace(input), input.enumValue(Wire.Layer.values(), "layer"),
                input.enumValue(Wire.AdvancedEffectType.values(), "advanced effect type"),
                input.intValue(), input.floatValue(), input.varInt(), input.floatValue(), input.floatValue(),
                input.floatValue(), input.enumValue(Wire.Fill.values(), "effect direction"),
                input.varInt(), input.varInt(), input.varInt(),
                input.enumValue(Wire.Easing.values(), "effect easing"));
    }

    /**
     * Packs the boolean restrictions into one varInt of bits: 1 movement, 2 sprint, 4 jump, 8
     * attack, 16 full camera, 32 camera X, 64 camera Y. For example, blocking movement and jump
     * with a full camera lock gives 1 | 4 | 16 = 21.
     */
    private static void writeInput(PacketWriter output, Wire.InputPolicy value) {
        output.varInt(value.attackCps());
        output.varInt(value.useCps());
        int flags = (value.blockMovement() ? 1 : 0) | (value.blockSprint() ? 2 : 0)
                | (value.blockJump() ? 4 : 0) | (value.blockAttack() ? 8 : 0);
        // A full camera lock is sent as one bit; the per-axis bits only matter without it.
        if (value.blockCamera()) flags |= 16;
        else {
            if (value.blockCameraX()) flags |= 32;
            if (value.blockCameraY()) flags |= 64;
        }
        output.varInt(flags);
    }

    /**
     * Only bits up to 64 are allowed; 128 or any higher bit is rejected. Bit 16 turns on both
     * camera axes, so flags 21 decode to movement, jump and both camera axes set, with sprint and
     * attack clear.
     */
    private static Wire.InputPolicy readInput(PacketReader input) throws ProtocolException {
        int attack = input.varInt();
        int use = input.varInt();
        int flags = input.varInt();
        if ((flags & ~127) != 0) throw new ProtocolException("unknown input policy flags");
        boolean bothCameraAxes = (flags & 16) != 0;
        return new Wire.InputPolicy(attack, use, (flags & 1) != 0, (flags & 2) != 0,
                (flags & 4) != 0, (flags & 8) != 0, bothCameraAxes || (flags & 32) != 0,
                bothCameraAxes || (flags & 64) != 0);
    }

    /**
     * Writes a count and then each button's fields. readButtons caps the count at 4, so longer
     * lists encode but fail on decode.
     */
    private static void writeButtons(PacketWriter output, List<Wire.ActionButton> buttons) {
        output.varInt(buttons.size());
        for (Wire.ActionButton button : buttons) {
            output.string(button.id(), 64);
            writeText(output, button.label());
            writeText(output, button.tooltip());
            output.intValue(button.color());
            output.intValue(button.hoverColor());
            output.intValue(button.disabledColor());
            output.intValue(button.textColor());
            output.bool(button.enabled());
        }
    }

    /**
     * Each button is built from one constructor call whose arguments read id, label, tooltip, four
     * colors and the enabled flag in wire order.
     */
    private static List<Wire.ActionButton> readButtons(PacketReader input) throws ProtocolException {
        int count = count(input, 4, "buttons");
        List<Wire.ActionButton> buttons = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            buttons.add(new Wire.ActionButton(readId(input), readText(input), readText(input),
                    input.intValue(), input.intValue(), input.intValue(), input.intValue(),
                    input.bool()));
        }
        return buttons;
    }

    /**
     * Optional run fields are written only when their flag bit is set, so the flags must be
     * written before them. The reader uses the same bits to decide what follows.
     */
    private static void writeText(PacketWriter output, Wire.RichText text) {
        output.varInt(text.runs().size());
        for (Wire.TextRun run : text.runs()) {
            output.varInt(run.flags());
            if ((run.flags() & Wire.HAS_COLOR) != 0) output.intValue(run.color());
            if ((run.flags() & Wire.HAS_SHADOW) != 0) output.intValue(run.shadowColor());
            if ((run.flags() & Wire.HAS_FONT) != 0) output.string(run.font(), 128);
            output.string(run.text(), 4096);
        }
    }

    /**
     * Rich text needs 1..256 runs; zero runs is rejected. Flag bits outside Wire.TEXT_FLAGS are
     * refused. Absent optional values become 0 for colors and an empty string for the font.
     */
    private static Wire.RichText readText(PacketReader input) throws ProtocolException {
        int count = count(input, 256, "text runs");
        if (count == 0) throw new ProtocolException("rich text cannot have zero runs");
        List<Wire.TextRun> runs = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int flags = input.varInt();
            if ((flags & ~Wire.TEXT_FLAGS) != 0) throw new ProtocolException("unknown text flags");
            int color = (flags & Wire.HAS_COLOR) == 0 ? 0 : input.intValue();
            int shadow = (flags & Wire.HAS_SHADOW) == 0 ? 0 : input.intValue();
            String font = (flags & Wire.HAS_FONT) == 0 ? "" : input.string(128);
            // The run text is read last, after the optional fields, matching writeText, even
            // though it is the first constructor argument.
            runs.add(new Wire.TextRun(input.string(4096), flags, color, shadow, font));
        }
        return new Wire.RichText(runs);
    }

    /**
     * The most significant half is written first; readUuid and the inline UUID reads depend on
     * this order.
     */
    private static void writeUuid(PacketWriter output, UUID value) {
        output.longValue(value.getMostSignificantBits());
        output.longValue(value.getLeastSignificantBits());
    }

    private static UUID readUuid(PacketReader input) throws ProtocolException {
        return new UUID(input.longValue(), input.longValue());
    }

    /**
     * Reads a list length and rejects only values above the given maximum. For example, with
     * maximum 4, a count of 5 throws "too many buttons" before any item is read or any list is
     * sized.
     */
    private static int count(PacketReader input, int maximum, String name) throws ProtocolException {
        int value = input.varInt();
        if (value > maximum) throw new ProtocolException("too many " + name);
        return value;
    }

    /**
     * Length-bounds the namespace to 32 characters and then validates it through Wire.namespace.
     * The IllegalArgumentException from that check becomes a ProtocolException that names the
     * field.
     */
    private static String readNamespace(PacketReader input) throws ProtocolException {
        String value = input.string(32);
        try {
            return Wire.namespace(value);
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException("invalid namespace", exception);
        }
    }

    /**
     * Same pattern as readNamespace with a 64-character limit and Wire.id. Fields read with plain
     * string(64) skip this check.
     */
    private static String readId(PacketReader input) throws ProtocolException {
        String value = input.string(64);
        try {
            return Wire.id(value);
        } catch (IllegalArgumentException exception) {
            throw new ProtocolException("invalid id", exception);
        }
    }
}
