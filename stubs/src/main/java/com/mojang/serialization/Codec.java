// Stand-in for the host (Mojang serialization): decodes a value from data read through DynamicOps.
package com.mojang.serialization;
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
