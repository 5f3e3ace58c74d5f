// Stand-in for the host (Mixin): a handler's callback with the target's return value; setting it cancels.
package org.spongepowered.asm.mixin.injection.callback;
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(R returnValue) { this.returnValue = returnValue; }

    public R getReturnValue() { return returnValue; }

    public void setReturnValue(R value) {
        returnValue = value;
        cancel();
    }
}
