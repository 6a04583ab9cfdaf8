// Stippled Gouraud shading: the halftone pattern, keeps only window pixels with x + y even.

in vec3 litColor;

out vec4 fragColor;

void main() {
	if (((int(gl_FragCoord.x) + int(gl_FragCoord.y)) & 1) != 0) {
		discard;
	}
	fragColor = vec4(litColor, 1.0);
}
