// Stand-in for ML Kit's recognised Text (not served here): the whole recognised string.
package com.google.mlkit.vision.text;

public final class Text {
  private final String text;

  public Text(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
