uniform sampler2D m_MixMap;
uniform sampler2D m_ColorMap1;
uniform sampler2D m_ColorMap2;
uniform vec4 m_Color;

varying vec2 texCoord;

void main() {
    float mixValue = texture2D(m_MixMap, texCoord).r;
    vec4 color = mix(texture2D(m_ColorMap1, texCoord), texture2D(m_ColorMap2, texCoord), mixValue);
    gl_FragColor = color * m_Color;
}
