// Part of the CameraX stand-in (not served here): lets the stand-in camera in
// androidx.camera.lifecycle reach the package-private frame hand-off of ImageAnalysis.
package androidx.camera.core;

public final class UseCaseFrames {
  private UseCaseFrames() {}

  public static void deliver(ImageAnalysis analysis, ImageProxy frame) {
    analysis.analyze(frame);
  }
}
