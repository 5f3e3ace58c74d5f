#version 330 core

// VHS look: red and blue drift apart sideways and every other row darkens, both scaled by Intensity (0 to 1).
uniform sampler2D InSampler;

layout(std140) uniform VhsConfig {
    float Intensity;
};

out vec4 fragColor;

void main() {
    vec2 size = vec2(textureSize(InSampler, 0));
    vec2 uv = gl_FragCoord.xy / size;
    vec2 shift = vec2(3.0 * Intensity / size.x, 0.0);
    vec3 color = vec3(texture(InSampler, uv + shift).r, texture(InSampler, uv).g, texture(InSampler, uv - shift).b);
    float scanline = mod(floor(gl_FragCoord.y), 2.0) < 1.0 ? 1.0 - 0.3 * Intensity : 1.0;
    fragColor = vec4(color * scanline, 1.0);
}
