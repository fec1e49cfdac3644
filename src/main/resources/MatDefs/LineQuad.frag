uniform vec4 m_Color;
#ifdef HAS_TEXTURE
uniform sampler2D m_Texture;
#endif
#ifdef HAS_CLIP
uniform vec2 m_ClipRadius;
#endif

varying vec2 texCoord;
varying vec2 mapPos;
varying vec4 vertColor;

void main() {
    #ifdef HAS_CLIP
    if( abs(mapPos.x) > m_ClipRadius.x || abs(mapPos.y) > m_ClipRadius.y ) {
        discard;
    }
    #endif
    vec4 color = m_Color * vertColor;
    #ifdef HAS_TEXTURE
    color *= texture2D(m_Texture, vec2(fract(texCoord.x), texCoord.y));
    #endif
    gl_FragColor = color;
}
