/*
 * Signals that input was not in the expected file format, keeping that format's name in the
 * exception.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import java.io.IOException;

public class UnknownFileFormatException extends IOException {
  public final String expectedFileFormat;

  public UnknownFileFormatException(String expectedFileFormat) {
    super(Msg.msg("unknownFileFormat", expectedFileFormat));
    this.expectedFileFormat = expectedFileFormat;
  }
}
