package drarania.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text decoding.
 */
public class Base64 {

  /**
   * Decodes Base64 text to a UTF-8 string; null when the text is not Base64.
   */
  public static String decode(String text) {
    try {
      return new String(java.util.Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
