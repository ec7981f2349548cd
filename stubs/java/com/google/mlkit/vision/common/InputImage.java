// Stand-in for ML Kit's InputImage (ML Kit is not served by any registry here): wraps the picture
// handed to a recognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

public final class InputImage {
  private final Object picture;
  private final int rotationDegrees;

  private InputImage(Object picture, int rotationDegrees) {
    this.picture = picture;
    this.rotationDegrees = rotationDegrees;
  }

  public static InputImage fromMediaImage(Image image, int rotationDegrees) {
    return new InputImage(image, rotationDegrees);
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap, rotationDegrees);
  }

  public Object getPicture() {
    return picture;
  }

  public int getRotationDegrees() {
    return rotationDegrees;
  }
}
