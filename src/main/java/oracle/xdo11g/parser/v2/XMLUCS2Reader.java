package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Two bytes make up each char. first and second give the byte order.
 */
class XMLUCS2Reader extends XMLByteReader
{
  // Reads a UCS-2 (or, in UTF-16 mode, UTF-16) encoded byte stream,
  // rejecting invalid characters.

  boolean utf16Mode = false;
  boolean surrogate = false;
  
  XMLUCS2Reader(InputStream is, String encoding, String baseURI)
    {
      super(is, encoding, baseURI);
    }

  /**
   * The surrogate state must be cleared, or a pair left open from the previous stream would reject
   * the next stream's first char.
   */
  void reset()
    {
      utf16Mode = false;
      surrogate = false;
      super.reset();
    }

  void fillBuffer() throws IOException
    {
      int next;

      try
	{
	  // convert into char from the next pair of byte

	  for(;;)
	    {
	      if(byteIndex >= eofIndex)
		{
		  setEOF(endPos);
		  break;
		}

	      // Example: with order 1 the bytes 0x3C 0x00 give 0x003C.
	      next = (((int) byteBuffer[byteIndex+first] & 0xff) << 8) |
		((int) byteBuffer[byteIndex+second] & 0xff); //big or little

	      // Stored first, so a full char buffer stops before checkSurrogate changes its state.
	      charBuffer[endPos] = (char)next;
	      // 0xFFFE and 0xFFFF are not legal XML characters. Surrogates pass only in UTF-16 mode
	      // and only as a proper pair.
	      if(checkSurrogate(next) ||
		 next == 0xFFFF || next == 0xFFFE)
		{
		  String message = 
		    err.getMessage1(171, 
				    Integer.toHexString(next));
		  throw new IOException(message);
		}

	      byteIndex += 2;
	      endPos ++;

	      // keep line number

	      if ((charBuffer[endPos-1] == '\r') || (charBuffer[endPos-1] == '\n'))
		{
		  char last = charBuffer[endPos-1];
		  
		  // The line break is recorded before it is rewritten to '\n'.
		  setLineNumber(endPos-1);
		  charBuffer[endPos-1] = '\n';
		  
		  // The look-ahead needs the next bytes, even when this char ended the byte buffer.
		  if(byteIndex + 2 > byteBuffer.length)
		    fillByteBuffer();

		  // This end check must come before the look-ahead read.
		  if(byteIndex >= eofIndex)
		    {
		      setEOF(endPos);
		      break;
		    }	    
		  
		  next = (((int) byteBuffer[byteIndex+first] & 0xff) << 8) | 
		    ((int) byteBuffer[byteIndex+second] & 0xff); //big or little
		  
		  /* [\r][\n] => [\n]; the loop checks and stores any other char */

		  if ((last == '\r') && next == '\n')
		    byteIndex += 2;
		}
	    } // for
	} 
      catch(ArrayIndexOutOfBoundsException e)
	{
	  // If endPos is below BUFSIZE, the char buffer still had room, so the overrun came from the
	  // byte buffer. Bytes are refilled and decoding resumes.
	  if(endPos < BUFSIZE)
	    {
	      fillByteBuffer(); // check for the rest
	      fillBuffer();
	    }
	}
    }

  /**
   * State machine across calls and refills. A high surrogate (D800-DBFF) must be followed directly
   * by a low one (DC00-DFFF). A second high, a lone low, or any other char after a high is
   * invalid.
   */
  boolean checkSurrogate(int value)
    {
      if(value >= 0xd800 && value < 0xe000)
	{
	  if(!utf16Mode) return true;

	  if(value < 0xdc00)
	    {
	      if(surrogate) 
		{
		  return true;
		}
	      surrogate = true;
	    }
	  else
	    {
	      if(!surrogate) return true;
	      surrogate = false;
	    }
	}
      else if(surrogate)
	{
	  return true;
	}
      return false;
    }

  void setUTF16Mode(boolean mode)
    {
      utf16Mode = mode;
    }

  /**
   * Order 1 reads the low byte first. Any other value keeps the current offsets.
   */
  void setByteOrder(int order)
    {
      byteOrder = order;
      if (order == 1)
	{
	  first = 1;
	  second = 0;
	}
    }
}
