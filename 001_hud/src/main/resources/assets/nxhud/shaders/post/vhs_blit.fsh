#version 330 core

// Copies InSampler unchanged.
uniform sampler2D InSampler;

out vec4 fragColor;

void main() {
    fragColor = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0);
}
