// Map vertex shader. MapLayerRenderer.onSurfaceCreated binds these attribute and uniform names.
// Position carries a map point; thick lines (VertexType 3) push it sideways by TexCoordIn, the
// unit side offset of gl/PolylineBuilder, times half of TrafficWidth. Buildings are raised by
// BuildingDegree. VertexType 2 draws in screen space through Ortho.
attribute vec4 Position;
attribute vec4 SourceColor;
attribute vec2 TexCoordIn;
attribute float ScaleColor;
attribute vec2 TrafficGapVector;
attribute vec2 TrafficWidthVector;

uniform mat4 Ortho;
uniform mat4 Projection;
uniform mat4 Camera;
uniform mat4 Model;
uniform float TrafficGap;
uniform float TrafficWidth;
uniform float BuildingDegree;
uniform int VertexType;
uniform float Time;

varying vec4 DestinationColor;
varying vec2 TexCoordOut;
varying float ScaleOut;

void main() {
    vec4 position = vec4(Position.xy, Position.z * BuildingDegree, 1.0);
    TexCoordOut = TexCoordIn;
    if (VertexType == 3) {
        position.xy += TexCoordIn * (TrafficWidth * 0.5);
    } else if (VertexType == 1) {
        position.xy += TrafficGapVector * TrafficGap + TrafficWidthVector * TrafficWidth;
        TexCoordOut = vec2(TexCoordIn.x, TexCoordIn.y + Time);
    }
    DestinationColor = SourceColor;
    ScaleOut = ScaleColor;
    if (VertexType == 2) {
        gl_Position = Ortho * Model * position;
    } else {
        gl_Position = Projection * Camera * Model * position;
    }
}
