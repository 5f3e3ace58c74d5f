// Stand-in for the host (Mojang blaze3d): depth test functions.
package com.mojang.blaze3d.platform;
public enum DepthTestFunction { NO_DEPTH_TEST, LEQUAL_DEPTH_TEST }
