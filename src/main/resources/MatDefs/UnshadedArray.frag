uniform sampler2DArray m_ColorMap;

in vec3 texCoord;

out vec4 outFragColor;

void main() {
    outFragColor = texture(m_ColorMap, texCoord);
}
