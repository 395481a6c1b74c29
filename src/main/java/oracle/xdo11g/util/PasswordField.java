/*
 * Reads one line from a stream into a growing char array while a MaskingThread runs on its own
 * thread. That thread is stopped in a finally block, so it stops even when reading fails. The
 * method then returns an exactly sized copy of the line and blanks the buffers it discards.
 */
package oracle.xdo11g.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class PasswordField {
  public final static char[] getPassword(InputStream in, String theMask)
    throws IOException {
    MaskingThread et = new MaskingThread(theMask);
    Thread mask = new Thread(et);
    mask.start();
    char[] lineBuffer;
    char[] buf;
    int i;

    buf = lineBuffer = new char[128];

    i = buf.length;
    int out = 0;

    int c;
    try {
      while (true) {
        switch(c = in.read()) {
        case -1:
        case '\n':
          break;
        // A lone '\r' pushes the following character back and falls through, so the '\r' itself is
        // stored; "\r\n" or "\r" at end of stream ends the line.
        case '\r':
          int c2 = in.read();
          if ((c2 != '\n') && (c2 != -1)) {
            if (!(in instanceof PushbackInputStream)) {
              in = new PushbackInputStream(in);
            }
            ((PushbackInputStream)in).unread(c2);
          } else {
            break;
          }
        default:
          // i counts free slots; when none remain the buffer grows by 128, e.g. out=128 gives a
          // 256-char buffer and i=127, one slot being taken next.
          if (--i < 0) {
            buf = new char[out + 128];
            i = buf.length - out - 1;
            System.arraycopy(lineBuffer, 0, buf, 0, out);
            Arrays.fill(lineBuffer, ' ');  //clean the temp buffer to prevent pwd is saved in it.
            lineBuffer = buf;
          }
          buf[out++] = (char) c;
          continue;
        }
        break;
      }
    } finally {
      //stop masking, also when the stream fails
      et.stopMasking();
    }
    // An empty line or immediate end of stream yields null, not an empty array.
    if (out == 0) {
      return null;
    }
    char[] ret = new char[out];
    System.arraycopy(buf, 0, ret, 0, out);
    Arrays.fill(buf, ' ');  //clean the buffer to prevent pwd is saved in it.
    return ret;
  }



};
