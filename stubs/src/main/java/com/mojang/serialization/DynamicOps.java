// Stand-in for the host (Mojang serialization): the kind of data a codec reads.
package com.mojang.serialization;
public interface DynamicOps<T> { }
