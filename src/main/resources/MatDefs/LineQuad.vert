uniform mat4 g_WorldViewProjectionMatrix;

attribute vec3 inPosition;
attribute vec2 inTexCoord;
attribute vec4 inColor;

varying vec2 texCoord;
varying vec2 mapPos;
varying vec4 vertColor;

void main() {
    texCoord = inTexCoord;
    mapPos = inPosition.xy;
    vertColor = inColor;
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
}
