// Stand-in for ML Kit's Korean recognizer options (not served here).
package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class KoreanTextRecognizerOptions implements TextRecognizerOptionsInterface {
  private KoreanTextRecognizerOptions() {}

  public static final class Builder {
    public KoreanTextRecognizerOptions build() {
      return new KoreanTextRecognizerOptions();
    }
  }
}
