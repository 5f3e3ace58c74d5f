/*
 * Runs after the camera's method_19321 setup and overrides its result. When CameraController
 * supplies a pose, the position and angles come from that pose, with the CameraShakeController
 * offset added to position and roll. With no pose, any non-zero shake is added to the camera's
 * existing position and rotation. Both controllers are sampled with the same nanoTime, so pose and
 * shake match in time.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import nn.nexora.hud.client.camera.CameraController;
import nn.nexora.hud.client.camera.CameraShakeController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void nxhud$apply(
            class_1937 level,
            class_1297 entity,
            boolean thirdPerson,
            boolean inverse,
            float partialTick,
            CallbackInfo callback) {
        long now = System.nanoTime();
        CameraController.Pose pose = CameraController.INSTANCE.pose(now);
        CameraShakeController.Offset shake = CameraShakeController.INSTANCE.offset(now);
        // Shake changes only position and roll. Yaw and pitch come from the pose alone.
        if (pose != null) {
            method_19327(
                    pose.x() + shake.x(),
                    pose.y() + shake.y(),
                    pose.z() + shake.z());
            method_19325(pose.yaw(), pose.pitch());
            // Roll is given in degrees and turned into radians. A total below 0.0001 skips the
            // extra rotateZ.
            if (Math.abs(pose.roll() + shake.roll()) > 0.0001F) {
                ((class_4184) (Object) this).method_23767().rotateZ((float) Math.toRadians(pose.roll() + shake.roll()));
            }
        } else if (shake.x() != 0.0F
                || shake.y() != 0.0F
                || shake.z() != 0.0F
                || shake.roll() != 0.0F) {
            // Starts from the position the original setup produced, so shake without a pose moves
            // the camera relative to where it already was.
            class_243 position = ((class_4184) (Object) this).method_71156();
            method_19327(
                    position.field_1352 + shake.x(),
                    position.field_1351 + shake.y(),
                    position.field_1350 + shake.z());
            ((class_4184) (Object) this).method_23767().rotateZ((float) Math.toRadians(shake.roll()));
        }
    }
}
