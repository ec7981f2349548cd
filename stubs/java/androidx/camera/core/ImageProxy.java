// Stand-in for CameraX's ImageProxy (androidx.camera is not served by any registry here; the camera
// is a device): one frame handed to an analyzer, with the members the app calls.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;
import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
  interface PlaneProxy {
    ByteBuffer getBuffer();
  }

  @Override
  void close();

  ImageInfo getImageInfo();

  Image getImage();

  PlaneProxy[] getPlanes();

  Bitmap toBitmap();
}
