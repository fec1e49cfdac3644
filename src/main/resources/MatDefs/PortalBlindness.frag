#import "Common/ShaderLib/GLSLCompat.glsllib"
#import "Common/ShaderLib/MultiSample.glsllib"

uniform COLORTEXTURE m_Texture;
uniform DEPTHTEXTURE m_DepthTexture;
uniform vec2 m_FrustumNearFar;
uniform float m_FadeDistance;
uniform float m_FadeMinimum;
uniform float m_Alpha;

varying vec2 texCoord;

// What the blinded view turns to
const vec4 blindColor = vec4(1.0);

void main() {
    vec4 color = getColor(m_Texture, texCoord);
    float near = m_FrustumNearFar.x;
    float far = m_FrustumNearFar.y;
    float z = getDepth(m_DepthTexture, texCoord).r * 2.0 - 1.0;
    // The distance of the pixel along the view direction
    float dist = 2.0 * near * far / (far + near - z * (far - near));
    float blind = mix(m_FadeMinimum, 1.0, clamp(dist / max(m_FadeDistance, 0.001), 0.0, 1.0));
    gl_FragColor = mix(color, blindColor, blind * m_Alpha);
}
