// SSAO geometry pass: fills the G-buffer. Alpha 1 marks geometry (the clear leaves alpha 0).

in vec3 FragPos;
in vec3 Normal;
in vec3 Color;

layout(location = 0) out vec4 gPosition;
layout(location = 1) out vec4 gNormal;
layout(location = 2) out vec4 gAlbedo;

void main() {
	gPosition = vec4(FragPos, 1.0);
	gNormal = vec4(normalize(Normal), 1.0);
	gAlbedo = vec4(Color, 1.0);
}
