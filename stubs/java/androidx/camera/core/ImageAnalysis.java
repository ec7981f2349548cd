// Stand-in for CameraX's ImageAnalysis (not served here; the camera is a device): holds the analyzer
// and its executor; the stand-in camera (ProcessCameraProvider.deliverFrame) hands frames to it.
package androidx.camera.core;

import android.util.Size;
import java.util.concurrent.Executor;

public final class ImageAnalysis {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
  public static final int STRATEGY_BLOCK_PRODUCER = 1;

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  private Executor executor;
  private Analyzer analyzer;

  private ImageAnalysis() {}

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  public void clearAnalyzer() {
    analyzer = null;
  }

  void analyze(ImageProxy frame) {
    Analyzer a = analyzer;
    if (a == null) {
      frame.close();
      return;
    }
    executor.execute(() -> a.analyze(frame));
  }

  public static final class Builder {
    public Builder setTargetResolution(Size size) {
      return this;
    }

    public Builder setBackpressureStrategy(int strategy) {
      return this;
    }

    public ImageAnalysis build() {
      return new ImageAnalysis();
    }
  }
}
