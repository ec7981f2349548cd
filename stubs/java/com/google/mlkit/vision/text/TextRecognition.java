// Stand-in for ML Kit text recognition (no registry here serves the on-device Korean model): no
// model runs. A picture is given its text with givePicture, as a person would read it off the
// picture; the recognizer hands that text back for the picture, and an empty text for any other.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class TextRecognition {
  private static final Map<Object, String> PICTURES = Collections.synchronizedMap(new WeakHashMap<>());

  private TextRecognition() {}

  public static void givePicture(Object picture, String text) {
    PICTURES.put(picture, text);
  }

  public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
    return new TextRecognizer() {
      @Override
      public Task<Text> process(InputImage image) {
        String text = PICTURES.get(image.getPicture());
        return Tasks.forResult(new Text(text == null ? "" : text));
      }

      @Override
      public void close() {}
    };
  }
}
