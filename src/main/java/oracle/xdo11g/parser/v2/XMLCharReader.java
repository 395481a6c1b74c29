package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.Reader;

import oracle.xdo11g.util.ArrayPool;

/**
 * An input whose chars come from a String (entity or attribute text, already normalised, so
 * line ends are left alone) or from a java.io.Reader.
 */
class XMLCharReader extends XMLByteReader
{
  Reader reader;
  XMLByteReader prevReader;

  XMLCharReader(String s, String systemId, String publicId)
  {
    super(null, null, systemId);
    pubId = publicId;
    reset(s);
  }

  XMLCharReader(Reader r, String systemId, String publicId)
  {
    super(null, null, systemId);
    pubId = publicId;
    reader = r;
    charBuffer = ArrayPool.allocCharArrDefault();
  }

  /**
   * The whole string is the buffer, so the input ends with it.
   */
  void reset(String s)
  {
    reset();
    charBuffer = s.toCharArray();
    endPos = charBuffer.length;
    // A string input is complete once loaded, so no fillBuffer call reads more.
    setEOF(endPos);
  }

  /**
   * The including input, whose position is reported by the locator while this text is read.
   */
  void setPrevReader(XMLByteReader prev)
  {
    prevReader = prev;
  }

  void fillBuffer() throws IOException
  {
    int start = endPos, n = 0;
    // Reads until the buffer is full or the reader returns -1; a read of 0 chars just loops again.
    while (endPos < charBuffer.length &&
           (n = reader.read(charBuffer, endPos, charBuffer.length - endPos)) >= 0)
      endPos += n;
    // Only chars added by this call, from start on, are passed.
    normalize(start);
    // Only a -1 from the reader ends the input. When the buffer was already full, n stays 0 and no
    // EOF is set.
    if (n < 0)
      setEOF(endPos);
  }

  int getLineNumber(int pos)
  {
    // While included, positions are those of the including input at its saved pos, not of this
    // text.
    if (prevReader != null)
      return prevReader.getLineNumber(prevReader.pos);
    return super.getLineNumber(pos);
  }

  int getColumnNumber(int pos)
  {
    if (prevReader != null)
      return prevReader.getColumnNumber(prevReader.pos);
    return super.getColumnNumber(pos);
  }

  void close() throws IOException
  {
    if (reader != null)
      reader.close();
    super.close();
  }
}
