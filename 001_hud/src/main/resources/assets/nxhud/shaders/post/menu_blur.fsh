#version 330 core

// A 5x5 box blur of InSampler.
uniform sampler2D InSampler;

out vec4 fragColor;

void main() {
    ivec2 size = textureSize(InSampler, 0);
    ivec2 center = ivec2(gl_FragCoord.xy);
    vec4 sum = vec4(0.0);
    for (int y = -2; y <= 2; y++) {
        for (int x = -2; x <= 2; x++) {
            sum += texelFetch(InSampler, clamp(center + ivec2(x, y), ivec2(0), size - 1), 0);
        }
    }
    fragColor = sum / 25.0;
}
