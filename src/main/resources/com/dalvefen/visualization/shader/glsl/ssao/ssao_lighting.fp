// SSAO lighting pass: deferred Blinn-Phong from the G-buffer, ambient scaled by the blurred AO.

in vec2 TexCoords;

uniform sampler2D gPosition;
uniform sampler2D gNormal;
uniform sampler2D gAlbedo;
uniform sampler2D ssao;

struct Light {
	vec3 Direction; // view space
	vec3 Color;
	float Linear;
	float Quadratic;
};
uniform Light light;
uniform mat4 projection; // to write the geometry's depth, for what is drawn after this pass

const float ambientStrength = 0.3;
const float specularStrength = 0.2;
const float shininess = 32.0;

out vec4 FragColor;

void main() {
	vec4 albedo = texture(gAlbedo, TexCoords);
	if (albedo.a == 0.0) {
		FragColor = vec4(albedo.rgb, 1.0); // background colour from the clear
		gl_FragDepth = 1.0;
		return;
	}
	vec3 FragPos = texture(gPosition, TexCoords).xyz;
	vec4 clip = projection * vec4(FragPos, 1.0);
	gl_FragDepth = clip.z / clip.w * 0.5 + 0.5;
	vec3 N = normalize(texture(gNormal, TexCoords).xyz);
	float ao = texture(ssao, TexCoords).r;

	vec3 ambient = ambientStrength * albedo.rgb * ao;

	vec3 L = normalize(-light.Direction);
	vec3 V = normalize(-FragPos);
	vec3 H = normalize(L + V);
	vec3 diffuse = max(dot(N, L), 0.0) * albedo.rgb * light.Color;
	vec3 specular = specularStrength * pow(max(dot(N, H), 0.0), shininess) * light.Color;

	float d = length(FragPos);
	float attenuation = 1.0 / (1.0 + light.Linear * d + light.Quadratic * d * d);

	FragColor = vec4(ambient + (diffuse + specular) * attenuation, 1.0);
}
