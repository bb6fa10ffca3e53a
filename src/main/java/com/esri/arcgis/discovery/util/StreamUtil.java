package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class StreamUtil {

  /** @return a stream of the text's UTF-8 bytes */
  public static InputStream convertToStream(String text) {
    // Always UTF-8, whatever the platform's default charset.
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /** Reads the stream to its end and closes it. @return its bytes */
  public static byte[] readBytesFromStream(InputStream in) throws IOException {
    // The caller's stream is closed even on failure. The whole content is held in memory.
    try (InputStream s = in) {
      return s.readAllBytes();
    }
  }
}
