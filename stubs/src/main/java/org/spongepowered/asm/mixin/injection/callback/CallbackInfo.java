// Stand-in for the host (Mixin): a handler's callback; cancel() stops the target method.
package org.spongepowered.asm.mixin.injection.callback;
public class CallbackInfo {
    private boolean cancelled;

    /**
     * cancel() always succeeds here; Mixin throws when the injection is not cancellable.
     */
    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
