uniform mat4 g_WorldViewProjectionMatrix;
uniform mat4 g_WorldViewMatrix;

attribute vec3 inPosition;
attribute vec3 inNormal;
attribute vec4 inColor;

varying vec4 light;
varying float shade;
varying float dist;

void main() {
    light = inColor;
    // Tops brightest, bottoms darkest, the sides in between
    shade = 0.75 + 0.25 * inNormal.y + 0.1 * inNormal.x;
    dist = length((g_WorldViewMatrix * vec4(inPosition, 1.0)).xyz);
    gl_Position = g_WorldViewProjectionMatrix * vec4(inPosition, 1.0);
}
