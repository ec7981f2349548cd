// Stand-in for CameraX's ImageInfo (not served here): the frame's rotation.
package androidx.camera.core;

public interface ImageInfo {
  int getRotationDegrees();
}
