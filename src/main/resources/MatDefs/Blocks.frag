uniform vec4 m_Color;
uniform float m_SunLevel;
#ifdef USE_FOG
uniform float m_ExpFog;
uniform vec4 m_FogColor;
#endif
#ifdef FADE
uniform float m_FadeDistance;
#endif

varying vec4 light;
varying float shade;
varying float dist;

void main() {
    float level = max(light.a * m_SunLevel, max(light.r, max(light.g, light.b)));
    vec4 color = m_Color;
    #ifdef TEST_MODE
    color.rgb = vec3(1.0);
    #endif
    color.rgb *= shade * (0.2 + 0.8 * level);
    #ifdef USE_FOG
    float f = exp(-pow(dist * m_ExpFog * 1.5, 2.0));
    #ifdef FADE
    if( m_FadeDistance > 0.0 ) {
        f *= clamp((m_FadeDistance - dist) / (m_FadeDistance * 0.25), 0.0, 1.0);
    }
    #endif
    color.rgb = mix(m_FogColor.rgb, color.rgb, f);
    #endif
    gl_FragColor = color;
}
