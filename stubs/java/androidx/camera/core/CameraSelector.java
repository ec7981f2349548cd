// Stand-in for CameraX's CameraSelector (not served here): which lens a use case binds to.
package androidx.camera.core;

public final class CameraSelector {
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
  public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
