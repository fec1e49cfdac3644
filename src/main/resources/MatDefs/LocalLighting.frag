uniform vec4 m_LocalLighting;
#ifdef DIFFUSEMAP
uniform sampler2D m_DiffuseMap;
#endif
#ifdef MATERIAL_COLORS
uniform vec4 m_Diffuse;
#endif
#ifdef EFFECT_TYPE
uniform vec4 m_EffectColor;
#endif
#ifdef DISCARD_ALPHA
uniform float m_AlphaDiscardThreshold;
#endif

varying vec2 texCoord;
varying vec3 worldNormal;

void main() {
    vec4 color = vec4(1.0);
    #ifdef DIFFUSEMAP
    color = texture2D(m_DiffuseMap, texCoord);
    #endif
    #ifdef MATERIAL_COLORS
    color *= m_Diffuse;
    #endif
    #ifdef DISCARD_ALPHA
    if( color.a < m_AlphaDiscardThreshold ) {
        discard;
    }
    #endif

    float sun = max(dot(normalize(worldNormal), normalize(vec3(0.4, 1.0, 0.6))), 0.0);
    vec3 light = max(vec3(m_LocalLighting.a), m_LocalLighting.rgb) * (0.45 + 0.55 * sun);
    color.rgb *= light;

    #ifdef EFFECT_TYPE
    float grey = dot(color.rgb, vec3(0.3, 0.59, 0.11));
    if( EFFECT_TYPE > 0 ) {
        color = vec4(m_EffectColor.rgb * grey, m_EffectColor.a);
    }
    #endif
    gl_FragColor = color;
}
