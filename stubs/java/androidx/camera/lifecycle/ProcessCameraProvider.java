// Stand-in for CameraX's ProcessCameraProvider (androidx.camera is not served here; the camera is a
// device): binds use cases while a lifecycle is started. deliverFrame plays the camera: it hands a
// frame to every bound ImageAnalysis.
package androidx.camera.lifecycle;

import android.content.Context;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCaseFrames;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
  private final List<ImageAnalysis> bound = new ArrayList<>();

  private ProcessCameraProvider() {}

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return new ListenableFuture<ProcessCameraProvider>() {
      @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
      @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
      @Override public boolean isCancelled() { return false; }
      @Override public boolean isDone() { return true; }
      @Override public ProcessCameraProvider get() { return INSTANCE; }
      @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
    };
  }

  public synchronized Object bindToLifecycle(LifecycleOwner owner, CameraSelector selector, ImageAnalysis... useCases) {
    for (ImageAnalysis useCase : useCases) bound.add(useCase);
    return this;
  }

  public synchronized void unbindAll() {
    bound.clear();
  }

  public synchronized boolean isBound() {
    return !bound.isEmpty();
  }

  /** The stand-in camera: hands one frame to each bound analyzer. */
  public void deliverFrame(ImageProxy frame) {
    List<ImageAnalysis> targets;
    synchronized (this) {
      targets = new ArrayList<>(bound);
    }
    for (ImageAnalysis analysis : targets) UseCaseFrames.deliver(analysis, frame);
  }
}
