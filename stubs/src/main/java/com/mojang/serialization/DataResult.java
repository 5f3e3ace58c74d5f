// Stand-in for the host (Mojang serialization): a decoded value, or none with an error.
package com.mojang.serialization;
import java.util.Optional;

public final class DataResult<A> {
    private final Optional<A> result;
    private final String error;

    private DataResult(Optional<A> result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <A> DataResult<A> success(A value) { return new DataResult<>(Optional.of(value), null); }

    public static <A> DataResult<A> error(String message) { return new DataResult<>(Optional.empty(), message); }

    public Optional<A> result() { return result; }

    @Override public String toString() { return result.map(String::valueOf).orElse("error: " + error); }
}
