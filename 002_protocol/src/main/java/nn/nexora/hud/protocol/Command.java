package nn.nexora.hud.protocol;

import java.util.UUID;

/** One scene update carried in a Batch. Components are in wire order. */
public sealed interface Command permits Command.Put, Command.Remove, Command.Clear, Command.Notify,
        Command.ShowTitle, Command.ShowEffect, Command.SetInput, Command.ShowAdvancedEffect, Command.PreloadImage,
        Command.ReleaseImage, Command.PutHighlight, Command.RemoveHighlight, Command.SetCamera,
        Command.ShakeCamera, Command.StopCamera, Command.StopCameraShake, Command.SetKeyRestrictions,
        Command.SetHudVisibility, Command.PutInteractiveObject, Command.RemoveInteractiveObject,
        Command.ShowScreenParticles, Command.SetWorldVisual, Command.ResetWorldVisual,
        Command.PutNavigationRoute, Command.RemoveNavigationRoute, Command.PlayMedia, Command.StopMedia,
        Command.PlayMediaWithLayout, Command.SetVhsEffect, Command.ResetVhsEffect, Command.SetPlayerSkin,
        Command.ResetPlayerSkin {

    /**
     * A record added to the permits list also needs a case in Features.supports, whose switch has
     * no default.
     */
    record Put(String namespace, Wire.Element element) implements Command {
    }

    /**
     * Remove, ReleaseImage, RemoveHighlight and the other id commands act only on the id inside
     * the given namespace.
     */
    record Remove(String namespace, String id) implements Command {
    }

    /** Removes everything the namespace owns. */
    record Clear(String namespace) implements Command {
    }

    /**
     * Notify, ShowTitle, ShowEffect, SetInput and ShowAdvancedEffect have no namespace component;
     * the payload carries whatever it needs.
     */
    record Notify(Wire.Notification notification) implements Command {
    }

    record ShowTitle(Wire.Title title) implements Command {
    }

    record ShowEffect(Wire.Effect effect) implements Command {
    }

    record SetInput(Wire.InputPolicy policy) implements Command {
    }

    record ShowAdvancedEffect(Wire.AdvancedEffect effect) implements Command {
    }

    record PreloadImage(String namespace, String id, Wire.ImageAsset image) implements Command {
    }

    record ReleaseImage(String namespace, String id) implements Command {
    }

    record PutHighlight(String namespace, Wire.WorldHighlight highlight) implements Command {
    }

    record RemoveHighlight(String namespace, String id) implements Command {
    }

    record SetCamera(String namespace, Wire.CameraControl camera) implements Command {
    }

    record ShakeCamera(String namespace, Wire.CameraShake shake) implements Command {
    }

    record StopCamera(String namespace, String id) implements Command {
    }

    record StopCameraShake(String namespace, String id) implements Command {
    }

    record SetKeyRestrictions(String namespace, Wire.KeyRestrictions restrictions) implements Command {
    }

    record SetHudVisibility(String namespace, Wire.HudVisibility visibility) implements Command {
    }

    record PutInteractiveObject(String namespace, Wire.InteractiveObject object) implements Command {
    }

    record RemoveInteractiveObject(String namespace, String id) implements Command {
    }

    record ShowScreenParticles(String namespace, Wire.ScreenParticles particles) implements Command {
    }

    record SetWorldVisual(String namespace, Wire.WorldVisual visual) implements Command {
    }

    /**
     * Reset commands without an id act on everything of that kind the namespace set.
     */
    record ResetWorldVisual(String namespace) implements Command {
    }

    record PutNavigationRoute(String namespace, Wire.NavigationRoute route) implements Command {
    }

    record RemoveNavigationRoute(String namespace, String id) implements Command {
    }

    record PlayMedia(String namespace, Wire.Media media) implements Command {
    }

    /** Stops one stream, or every stream of the namespace with the id "all". */
    record StopMedia(String namespace, String id) implements Command {
    }

    /**
     * The same MEDIA capability gates this as PlayMedia; only the layout is added.
     */
    record PlayMediaWithLayout(String namespace, Wire.Media media, Wire.MediaLayout layout) implements Command {
    }

    record SetVhsEffect(String namespace, Wire.VhsEffect effect) implements Command {
    }

    record ResetVhsEffect(String namespace) implements Command {
    }

    record SetPlayerSkin(String namespace, Wire.PlayerSkin skin) implements Command {
    }

    /**
     * Keyed by player rather than by an id string.
     */
    record ResetPlayerSkin(String namespace, UUID playerId) implements Command {
    }
}
