package ch.admin.smclient.schema;

import java.io.IOException;
import java.io.StringReader;

/**
 * StringReader that is able to be close and finish like a normal Reader and at the same time the reader can read from
 * the beginning of the stream.
 */
public class RewindableStringReader extends StringReader {

  public RewindableStringReader(String s) {
    super(s);
  }

  @Override
  public void close() {
    try {
      this.reset();
    } catch (IOException e) {
      // this should not happen
      throw new RuntimeException("could not reset the stream", e);
    }
  }

}
