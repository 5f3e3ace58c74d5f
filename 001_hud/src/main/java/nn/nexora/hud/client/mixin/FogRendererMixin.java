/*
 * Lets WorldVisualController override fog color and fog distances. Both hooks pack the original
 * color into an opaque ARGB int. They then sample the controller with the current time, the
 * level's method_29177() string and that color. When the sample is inactive, the original values
 * are left alone. The color hook replaces the returned vector but keeps its alpha. The distance
 * hook rewrites the start and end arguments passed to method_71110.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import nn.nexora.hud.client.world.WorldVisualController;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_758.class)
public abstract class FogRendererMixin {
    @Inject(method = "method_62185", at = @At("RETURN"), cancellable = true)
    private void nxhud$computeFogColor(
            class_4184 camera,
            float partialTick,
            class_638 level,
            int renderDistance,
            float darken,
            CallbackInfoReturnable<Vector4f> callback) {
        // A null result is passed through untouched, since there is no color to pack.
        Vector4f vanilla = callback.getReturnValue();
        if (vanilla == null) {
            return;
        }
        // Each channel is rounded to one byte. For example, 0.5 gives round(127.5) = 128 = 0x80 in
        // the red byte.
        int color = 0xff000000
                | (Math.round(vanilla.x() * 255.0F) << 16)
                | (Math.round(vanilla.y() * 255.0F) << 8)
                | Math.round(vanilla.z() * 255.0F);
        WorldVisualController.Sample sample = WorldVisualController.INSTANCE.sample(
                System.nanoTime(),
                level.method_27983().method_29177().toString(),
                color);
        if (!sample.active()) {
            return;
        }
        int custom = sample.fogColor();
        // Unpacking reverses the packing. For example, 0xff336699 gives red 0x33 / 255 = 0.2.
        callback.setReturnValue(new Vector4f(
                ((custom >>> 16) & 0xff) / 255.0F,
                ((custom >>> 8) & 0xff) / 255.0F,
                (custom & 0xff) / 255.0F,
                vanilla.w()));
    }

    @ModifyArgs(method = "method_3211", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_758;method_71110(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V"))
    private void nxhud$modifyFogDistances(Args args) {
        class_310 minecraft = class_310.method_1551();
        class_638 level = minecraft.field_1687;
        // With no current level there is no dimension to sample, so the arguments stay as they
        // are.
        if (level == null) {
            return;
        }
        Vector4f vanilla = args.get(2);
        int color = 0xff000000
                | (Math.round(vanilla.x() * 255.0F) << 16)
                | (Math.round(vanilla.y() * 255.0F) << 8)
                | Math.round(vanilla.z() * 255.0F);
        WorldVisualController.Sample sample = WorldVisualController.INSTANCE.sample(
                System.nanoTime(),
                level.method_27983().method_29177().toString(),
                color);
        // An active sample with neither a positive start nor a positive density leaves the
        // distances unchanged.
        if (!sample.active() || sample.fogStart() <= 0.0F && sample.fogDensity() <= 0.0F) {
            return;
        }
        float environmentalStart = ((Number) args.get(3)).floatValue();
        float renderStart = ((Number) args.get(4)).floatValue();
        float environmentalEnd = ((Number) args.get(5)).floatValue();
        float renderEnd = ((Number) args.get(6)).floatValue();
        // A positive sampled start wins. Otherwise the nearer of the two original starts is used.
        float start = sample.fogStart() > 0.0F
                ? sample.fogStart()
                : Math.min(environmentalStart, renderStart);
        float density = Math.max(0.0F, Math.min(1.0F, sample.fogDensity()));
        // The end is kept at least one unit past the start. With a start of 10, original ends of
        // 64 and 96, and density 0.5, the end becomes 10 + max(1, 86 × 0.5) = 53.
        float end = Math.max(start + 1.0F, Math.max(environmentalEnd, renderEnd));
        // Higher density pulls the fog end closer to its start.
        if (density > 0.0F) end = start + Math.max(1.0F, (end - start) * (1.0F - density));
        // Environmental and render distances are made equal, so a single fog range applies.
        args.set(3, start);
        args.set(4, start);
        args.set(5, end);
        args.set(6, end);
    }
}
