// Gouraud shading: writes the interpolated vertex colour, opaque.

in vec3 litColor;

out vec4 fragColor;

void main() {
	fragColor = vec4(litColor, 1.0);
}
