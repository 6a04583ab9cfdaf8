// SSAO pass: hemisphere sampling around each view-space position; 1 = unoccluded.

in vec2 TexCoords;

uniform sampler2D gPosition;
uniform sampler2D gNormal;
uniform sampler2D texNoise;

uniform vec3 samples[64];
uniform mat4 projection;
uniform vec2 noiseScale; // screen size / noise tile size

const int kernelSize = 64;
const float radius = 1.0; // sampling radius, Angstrom
const float bias = 0.05;  // depth bias, Angstrom

out float FragColor;

void main() {
	vec4 position = texture(gPosition, TexCoords);
	if (position.a == 0.0) {
		FragColor = 1.0; // background
		return;
	}
	vec3 p = position.xyz;
	vec3 n = normalize(texture(gNormal, TexCoords).xyz);
	vec3 r = normalize(texture(texNoise, TexCoords * noiseScale).xyz);

	// Tangent space with a random rotation about the normal (Gram-Schmidt).
	vec3 tangent = normalize(r - n * dot(r, n));
	vec3 bitangent = cross(n, tangent);
	mat3 TBN = mat3(tangent, bitangent, n);

	float occlusion = 0.0;
	for (int i = 0; i < kernelSize; ++i) {
		vec3 s = p + TBN * samples[i] * radius;

		// Sample position to screen texture coordinates.
		vec4 offset = projection * vec4(s, 1.0);
		vec2 uv = offset.xy / offset.w * 0.5 + 0.5;

		vec4 q = texture(gPosition, uv);
		if (q.a == 0.0) {
			continue; // background does not occlude
		}
		float rangeCheck = smoothstep(0.0, 1.0, radius / abs(p.z - q.z));
		occlusion += (q.z >= s.z + bias ? 1.0 : 0.0) * rangeCheck;
	}
	FragColor = 1.0 - occlusion / float(kernelSize);
}
