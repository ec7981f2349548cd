// Map fragment shader for MapLayerRenderer. UseTexture samples Texture (tinted by the vertex
// colour, or by TexChannelColor where the texture holds only alpha); UseScaleColor fades the
// result by ScaleAlpha and the per-vertex ScaleColor; RgArrowHeight scales the alpha of arrow
// shadows and RemoveRouteLineAlpha hides passed route parts (FragmentType 1).
precision mediump float;

varying vec4 DestinationColor;
varying vec2 TexCoordOut;
varying float ScaleOut;

uniform sampler2D Texture;
uniform int UseTexture;
uniform int UseScaleColor;
uniform float ScaleAlpha;
uniform vec4 TexChannelColor;
uniform float RgArrowHeight;
uniform float RemoveRouteLineAlpha;
uniform int FragmentType;

void main() {
    vec4 color = DestinationColor;
    if (UseTexture == 1) {
        vec4 texel = texture2D(Texture, TexCoordOut);
        color = TexChannelColor.a > 0.0 ? vec4(TexChannelColor.rgb, texel.a * TexChannelColor.a) : texel * color;
        color.a *= RgArrowHeight > 0.0 ? RgArrowHeight : 1.0;
    }
    if (UseScaleColor == 1) {
        color.a *= ScaleAlpha * ScaleOut;
    }
    if (FragmentType == 1) {
        color.a *= RemoveRouteLineAlpha;
    }
    gl_FragColor = color;
}
