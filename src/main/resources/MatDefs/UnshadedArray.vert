uniform mat4 g_WorldViewProjectionMatrix;

in vec3 inPosition;
in vec3 inTexCoord;

out vec3 texCoord;

void main() {
    texCoord = inTexCoord;
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
}
