package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

import oracle.xdo11g.util.ArrayPool;

/**
 * One input of an XMLReader: a byte stream decoded into charBuffer. Line ends are normalised to
 * LF and every line break is recorded, so line and column can be worked out for any position.
 * Charsets are decoded through the JDK; XMLUCS2Reader and XMLUCS4Reader decode by themselves.
 */
class XMLByteReader
{
  /** Length of charBuffer and of byteBuffer (a multiple of 4). */
  static final int BUFSIZE = ArrayPool.DEFAULT_BUFSIZE;

  InputStream is;
  String encoding;
  String sysId;
  String pubId;
  XMLError err;

  byte[] byteBuffer;
  /**
   * Both start at BUFSIZE, so the first fillByteBuffer keeps no bytes and reads from the stream.
   */
  int byteIndex = BUFSIZE;             // next byte to decode
  int byteEnd = BUFSIZE;               // number of valid bytes
  /**
   * Integer.MAX_VALUE means the stream has not ended; fillBuffer tests for it to tell the decoder
   * that input is complete.
   */
  int eofIndex = Integer.MAX_VALUE;    // valid whole units, once the stream has ended
  int unit;                            // bytes per unit
  int first = 0, second = 1, third = 2, fourth = 3;
  int byteOrder;

  char[] charBuffer;
  int endPos;                          // number of valid chars
  boolean eof;                         // the last char has been decoded
  CharsetDecoder decoder;
  boolean declMode;                    // one char per fill, up to the first '>'
  boolean replaceChars;                // illegal chars are replaced instead of reported
  boolean lastCR, highSurrogate;

  int[] lines = new int[16];           // positions of the line breaks in charBuffer
  int nlines;
  int lineBase;                        // line breaks before charBuffer[0]
  int lineStart;                       // start of the line holding charBuffer[0]

  int pos;                             // read position, saved while other inputs are on top

  // Kept by XMLReader: the entity this input expands, the name reported to the lexical
  // handler, and for external inputs the declaration they start with.
  XMLEntity entity;
  String reportName;
  boolean external;
  XMLReader owner;
  boolean xmlDecl;
  String version, declEncoding, standalone;

  XMLByteReader(InputStream is, String encoding, String baseURI)
  {
    this.is = is;
    this.encoding = encoding;
    this.sysId = baseURI;
    // Set from the runtime class, so fillByteBuffer can leave out a trailing partial unit.
    unit = (this instanceof XMLUCS4Reader) ? 4 : (this instanceof XMLUCS2Reader) ? 2 : 1;
    // A reader without a stream gets no buffers, and close then has nothing to return to the pool.
    if (is != null)
    {
      byteBuffer = ArrayPool.allocByteArrDefault();
      charBuffer = ArrayPool.allocCharArrDefault();
    }
  }

  /**
   * Maps an IANA encoding name to the Java name, through the encoding tables.
   */
  static String javaEncoding(String name)
  {
    // The lookup uses the upper-cased name; an unknown name goes to Charset.forName unchanged.
    String enc = XMLUtil.getJavaEncoding(name.toUpperCase());
    return (enc != null) ? enc : name;
  }

  void reset()
  {
    byteIndex = byteEnd = BUFSIZE;
    endPos = 0;
    eofIndex = Integer.MAX_VALUE;
    eof = lastCR = highSurrogate = false;
    nlines = lineBase = lineStart = 0;
    first = 0; second = 1; third = 2; fourth = 3;
    byteOrder = 0;
  }

  void setError(XMLError err)
  {
    this.err = err;
  }

  String getSystemId()
  {
    return sysId;
  }

  String getPublicId()
  {
    return pubId;
  }

  /**
   * Moves the unread bytes to the front and reads until the buffer is full or the stream ends.
   */
  void fillByteBuffer() throws IOException
  {
    // r stays 0 when the buffer is already full, so eofIndex is set only after read returns -1.
    int n = byteEnd - byteIndex, r = 0;
    System.arraycopy(byteBuffer, byteIndex, byteBuffer, 0, n);
    byteIndex = 0;
    // read may return fewer bytes than asked, so it loops until the buffer is full or the stream
    // ends.
    while (n < byteBuffer.length &&
           (r = is.read(byteBuffer, n, byteBuffer.length - n)) >= 0)
      n += r;
    byteEnd = n;
    // For example, with unit 2 and 7 bytes left, eofIndex is 6.
    if (r < 0)
      eofIndex = n - n % unit;
  }

  /**
   * Decodes until charBuffer is full or the stream ends.
   */
  void fillBuffer() throws IOException
  {
    // the declaration ends at the first '>'; the bytes after it may need another decoder
    if (declMode && endPos > 0 && charBuffer[endPos - 1] == '>')
      return;
    if (decoder == null)
      decoder = Charset.forName(javaEncoding(encoding)).newDecoder();
    int start = endPos;
    boolean end = false;
    CharBuffer out = CharBuffer.wrap(charBuffer, endPos,
                                     declMode ? 1 : charBuffer.length - endPos);
    while (true)
    {
      ByteBuffer in = ByteBuffer.wrap(byteBuffer, byteIndex, byteEnd - byteIndex);
      // endOfInput is true only once the stream has ended, so the decoder reports a truncated
      // sequence only then.
      CoderResult res = decoder.decode(in, out, eofIndex != Integer.MAX_VALUE);
      // The position is absolute, because the ByteBuffer wraps byteBuffer starting at byteIndex.
      byteIndex = in.position();
      if (res.isError())
      {
        // the chars decoded before the bad bytes come first
        if (out.position() > start)
          break;
        // byteIndex points at the first bad byte; UTF-8 lead bytes from 0xf8 and from 0xfc each
        // get their own message.
        int b = byteBuffer[byteIndex] & 0xff;
        if (!decoder.charset().name().equals("UTF-8"))
          throw new IOException(err.getMessage1(171, Integer.toHexString(b)));
        throw new IOException(err.getMessage0((b >= 0xfc) ? 173 : (b >= 0xf8) ? 172 : 170));
      }
      if (res.isOverflow())
      {
        // in declMode a char needing two slots gets them
        if (out.position() > start || out.limit() == charBuffer.length)
          break;
        out.limit(out.limit() + 1);
      }
      else if (eofIndex != Integer.MAX_VALUE)
      {
        end = true;
        break;
      }
      else
        fillByteBuffer();
    }
    endPos = out.position();
    // Normalising can only shorten the text, so endPos is reset from the write index.
    normalize(start);
    if (end)
      setEOF(endPos);
  }

  /**
   * Normalises the chars from start to endPos: CR and CRLF become LF and each line break is
   * recorded; chars XML does not allow are reported (171) or replaced.
   */
  void normalize(int start) throws IOException
  {
    int w = start;
    for (int r = start; r < endPos; r++)
    {
      char c = charBuffer[r];
      // An LF right after a CR is dropped; lastCR carries across fills, so a CRLF split between
      // two fills still counts as one break.
      if (c == '\n' && lastCR)
      {
        lastCR = false;
        continue;
      }
      lastCR = (c == '\r');
      if (c == '\r' || c == '\n')
      {
        // Recorded at the write index, which is where the LF ends up once the dropped chars are
        // removed.
        setLineNumber(w);
        c = '\n';
      }
      else if ((c < 0x20 && c != '\t') || c >= 0xfffe ||
               (c >= 0xdc00 && c < 0xe000) != highSurrogate)
      {
        if (!replaceChars)
          throw new IOException(err.getMessage1(171, Integer.toHexString(c)));
        c = '\ufffd';
      }
      // Taken from the char actually written, so a replacement char never counts as a high
      // surrogate; a high surrogate at the end of a fill carries into the next one.
      highSurrogate = (c >= 0xd800 && c < 0xdc00);
      charBuffer[w++] = c;
    }
    endPos = w;
  }

  /**
   * The input ends at char position pos; a '\uFFFF' there stops direct reads.
   */
  void setEOF(int pos)
  {
    eof = true;
    // When the text fills charBuffer exactly there is no room for the marker, and only eof shows
    // the end.
    if (pos < charBuffer.length)
      charBuffer[pos] = '\uffff';
  }

  /**
   * A line break is at char position pos.
   */
  void setLineNumber(int pos)
  {
    // The array doubles when full: 16, 32, 64, and so on.
    if (nlines == lines.length)
    {
      int[] l = new int[2 * nlines];
      System.arraycopy(lines, 0, l, 0, nlines);
      lines = l;
    }
    lines[nlines++] = pos;
  }

  // number of line breaks before pos
  private int breaks(int pos)
  {
    int i = nlines;
    // lines is ascending. A break at pos itself is not counted, so it belongs to the line it ends.
    while (i > 0 && lines[i - 1] >= pos)
      i--;
    return i;
  }

  int getLineNumber(int pos)
  {
    return lineBase + breaks(pos) + 1;
  }

  int getColumnNumber(int pos)
  {
    int i = breaks(pos);
    // Columns count from 1; for example, with a break at 3, pos 5 is column 2, because that line
    // starts at 4.
    return pos - ((i == 0) ? lineStart : lines[i - 1] + 1) + 1;
  }

  /**
   * Drops the first n chars of charBuffer, keeping the line data.
   */
  void compact(int n)
  {
    int i = breaks(n);
    // lineStart goes negative when the current line began before the dropped chars; for example,
    // with lineStart 0, n 10 and no break, it becomes -10, and pos 2 is column 13.
    lineStart = (i == 0) ? lineStart - n : lines[i - 1] + 1 - n;
    lineBase += i;
    nlines -= i;
    // Breaks before n are added to lineBase; the remaining ones shift down by n.
    for (int k = 0; k < nlines; k++)
      lines[k] = lines[k + i] - n;
    // n must not exceed endPos.
    System.arraycopy(charBuffer, n, charBuffer, 0, endPos - n);
    endPos -= n;
  }

  void close() throws IOException
  {
    if (is != null)
      is.close();
    if (byteBuffer != null)
      ArrayPool.freeByteArrDefault(byteBuffer);
    if (charBuffer != null)
      ArrayPool.freeCharArrDefault(charBuffer);
    is = null;
    // Nulling the fields makes a second close do nothing, so no buffer goes back to the pool
    // twice.
    byteBuffer = null;
    charBuffer = null;
  }
}
