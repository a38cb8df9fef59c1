package ch.admin.smclient.schema;

import java.io.IOException;
import java.io.Reader;

/**
 * Reader that caches all the characters read from the underlying reader so it can be reset and read from again. It needs
 * to be assured that the inner reader is closed.
 */
public class CachingRewindableReader extends Reader {

  private Reader source;
  private boolean sourceClosed;
  private RewindableStringReader cache;
  private StringBuilder strBuilder;

  public CachingRewindableReader(Reader source) {
    this.source = source;
    strBuilder = new StringBuilder();
  }

  /**
   * Until the source returns -1, reads pass through and are recorded. That first -1 freezes the
   * record into a cache that serves every later read.
   */
  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    int charsRead = 0;

    if (cache == null) {

      charsRead = source.read(cbuf, off, len);

      if (charsRead != -1) {
        strBuilder.append(cbuf, off, charsRead);
      } else {
        cache = new RewindableStringReader(strBuilder.toString());
      }

    } else {
      charsRead = cache.read(cbuf, off, len);
    }

    return charsRead;
  }

  /**
   * Closes and resets the reader of the inner resource.
   */
  @Override
  public void close() throws IOException {
    // Closing rewinds instead of ending. A first close before end of stream caches only what was
    // read so far; later closes reset the cache to its start.
    if (!sourceClosed) {
      source.close();
      sourceClosed = true;
    }

    if (cache == null) {
      cache = new RewindableStringReader(strBuilder.toString());
    } else {
      cache.reset();
    }
  }
}
