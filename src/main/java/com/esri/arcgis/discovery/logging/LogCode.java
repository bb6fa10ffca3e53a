package com.esri.arcgis.discovery.logging;

/**
 * A message that can be logged or reported: a text whose placeholders <code>{0}</code>, <code>{1}</code>, ...
 * are filled by the arguments given to {@link #params(Object...)}.
 */
public interface LogCode {

  /**
   * @return the text of this message
   */
  String message();

  /**
   * Fills the placeholders of this message.
   * @param args the arguments, in the order of their placeholders
   * @return a log code whose message has the placeholders filled
   */
  default LogCode params(Object... args) {
    // Formatting happens once, here. The returned code's message is fixed and later changes to
    // args are not seen.
    final String text = format(message(), args);
    final LogCode code = this;
    return new LogCode() {
      public String message() {
        return text;
      }

      // Prints as the original code, for example its enum name.
      public String toString() {
        return code.toString();
      }
    };
  }

  /**
   * Replaces each placeholder <code>{n}</code> of a pattern by the n-th argument.
   * @param pattern the text with placeholders
   * @param args the arguments; placeholders without an argument stay as they are
   * @return the filled text
   */
  static String format(String pattern, Object... args) {
    String text = pattern;
    for (int i = 0; args != null && i < args.length; i++) {
      // Placeholders are replaced in index order, and a null argument becomes "null". An argument
      // containing "{1}" is itself replaced by the next argument.
      text = text.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return text;
  }
}
