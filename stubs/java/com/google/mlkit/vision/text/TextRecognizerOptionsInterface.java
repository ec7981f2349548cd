// Stand-in for ML Kit's recognizer options type (not served here).
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {}
