// Stand-in for the host (Mixin): the arguments of an intercepted call.
package org.spongepowered.asm.mixin.injection.invoke.arg;
public class Args {
    private final Object[] values;

    public Args(Object... values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(int index) { return (T) values[index]; }

    public <T> void set(int index, T value) { values[index] = value; }
}
