/*
 * Runs a two-pass post effect on the main render target: a treatment shader writes into a swap
 * target, and a blit shader copies the result back. Each namespace registers an intensity, and the
 * strongest one drives the VHS shader. A menu-blur flag swaps in a blur shader that takes no
 * uniforms. The built chain is reused until the intensity or blur mode changes, and a failure
 * while building or applying logs an error and turns the effect off.
 */
package nn.nexora.hud.client.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_11278;
import net.minecraft.class_11287;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9909;
import net.minecraft.class_9960;
import net.minecraft.class_9962;

import nn.nexora.hud.NxHudMod;
import nn.nexora.hud.protocol.Wire;

public final class VhsEffectRenderer {
    public static final VhsEffectRenderer INSTANCE = new VhsEffectRenderer();
    private static final class_2960 SWAP_TARGET = class_2960.method_60655("nxhud", "vhs_swap");
    private static final class_2960 FRAGMENT_SHADER = class_2960.method_60655("nxhud", "post/vhs");
    private static final class_2960 BLIT_SHADER = class_2960.method_60655("nxhud", "post/vhs_blit");

    /**
     * Holds the intensity registered by each namespace; only the maximum is used.
     */
    private final Map<String, Float> namespaces = new HashMap<>();
    private class_11278 projectionBuffer;
    private class_279 chain;
    /**
     * The value -1 marks a closed chain, so the stored intensity does not match a later request.
     */
    private float chainIntensity = -1F;
    private boolean chainBlur;
    private boolean menuBlur;
    private boolean blurFailed;

    private VhsEffectRenderer() { }

    public void set(String namespace, Wire.VhsEffect effect) {
        namespaces.put(namespace, effect.intensity());
    }

    public void reset(String namespace) {
        namespaces.remove(namespace);
    }

    public void clear() {
        namespaces.clear();
        menuBlur = false;
    }

    public void setMenuBlur(boolean active) {
        // A blur chain that failed stays off until the menu marker is gone.
        if (!active) blurFailed = false;
        this.menuBlur = active && !blurFailed;
    }

    public void close() {
        closeChain();
        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }
        namespaces.clear();
    }

    public void addToFrame(class_310 minecraft, class_9909 graph, class_9960 targets) {
        // An empty map gives 0, so with blur off nothing is added to the frame.
        float intensity = namespaces.values().stream().max(Float::compare).orElse(0F);
        if (!menuBlur && intensity <= 0F) return;
        try {
            ensureChain(minecraft, intensity, menuBlur);
            class_276 main = minecraft.method_1522();
            chain.method_62234(graph, main.field_1482, main.field_1481, targets);
        } catch (Exception exception) {
            NxHudMod.LOGGER.error("Could not apply nxhud VHS post effect", exception);
            // On failure the chain and all intensities are discarded, so the effect stays off
            // until set is called again. blurFailed records whether blur was on at the time.
            closeChain();
            namespaces.clear();
            blurFailed = menuBlur;
            menuBlur = false;
        }
    }

    private void ensureChain(class_310 minecraft, float intensity, boolean blur) throws Exception {
        // Reuses the chain only on an exact match; any change in intensity rebuilds the whole
        // chain.
        if (chain != null && Float.compare(chainIntensity, intensity) == 0 && chainBlur == blur) return;
        closeChain();
        // The projection buffer outlives chain rebuilds and is released only in close.
        if (projectionBuffer == null) projectionBuffer = new class_11278("nxhud-vhs", 1_000F, 11_000F, true);
        class_2960 mainTarget = class_279.field_53104;
        class_9962.class_9966 swap = new class_9962.class_9966(Optional.empty(), Optional.empty(), false, 0);
        class_2960 treatmentShader = blur ? class_2960.method_60655("nxhud", "post/menu_blur") : FRAGMENT_SHADER;
        // The blur pass gets no uniforms; the VHS pass gets a VhsConfig block holding the
        // intensity.
        Map<String, List<class_11287>> uniforms = blur ? Map.of() : Map.of("VhsConfig", List.of(new class_11287.class_11288(intensity)));
        class_9962.class_9967 treatment = new class_9962.class_9967(class_2960.method_60656("core/screenquad"), treatmentShader,
                List.of(new class_9962.class_9968("In", mainTarget, false, true)), SWAP_TARGET, uniforms);
        class_9962.class_9967 blit = new class_9962.class_9967(class_2960.method_60656("core/screenquad"), BLIT_SHADER,
                List.of(new class_9962.class_9968("In", SWAP_TARGET, false, true)), mainTarget, Map.of());
        // Declares the swap target and the two passes, which run in list order: treatment first,
        // then blit.
        class_9962 config = new class_9962(Map.of(SWAP_TARGET, swap), List.of(treatment, blit));
        chain = class_279.method_1256(config, minecraft.method_1531(), class_9960.field_53902,
                class_2960.method_60655("nxhud", "post_effect/vhs"), projectionBuffer);
        chainIntensity = intensity;
        chainBlur = blur;
    }

    private void closeChain() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        chainIntensity = -1F;
        chainBlur = false;
    }
}
