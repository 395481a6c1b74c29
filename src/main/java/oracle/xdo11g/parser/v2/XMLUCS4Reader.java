package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Four bytes make up each code point. Supplementary code points come out as a UTF-16 surrogate
 * pair.
 */
class XMLUCS4Reader extends XMLByteReader
{
  // Reads a UCS-4 encoded byte stream, rejecting invalid characters

  boolean surrogate = false;  // indicates surrogate created in UTF16 mode
  
  XMLUCS4Reader(InputStream is, String encoding, String baseURI)
    {
      super(is, encoding, baseURI);
    }
  
  void reset()
    {
      surrogate = false;
      super.reset();
    }
  
  void fillBuffer() throws IOException
    {
      try
	{
	  // convert into char from the next quartet of bytes
	  while(true)
	    {
	      if(byteIndex >= eofIndex) // remaining bytes < 4 can be ignored
		{
		  setEOF(endPos);
		  break;
		}
	      
	      // At the end of the loop each step has advanced byteIndex by 4, except the first half of
	      // a pair: nextChar rewinds for it.
	      // A full char buffer must stop here, before nextChar changes its state.
	      charBuffer[endPos] = 0;
	      charBuffer[endPos] = nextChar();   // check for invalid char
	      byteIndex += 4;
	      endPos ++;

	      // keep line number

	      if ((charBuffer[endPos-1] == '\r') || (charBuffer[endPos-1] == '\n'))
		{
		  char last = charBuffer[endPos-1];

		  setLineNumber(endPos-1);
		  charBuffer[endPos-1] = '\n';
		  
		  // The look-ahead needs the next bytes, even when this char ended the byte buffer.
		  if(byteIndex + 4 > byteBuffer.length)
		    fillByteBuffer();

		  /* [\r][\n] => [\n]; the loop reads any other char */

		  if ((last == '\r') && byteIndex < eofIndex &&
		      byteBuffer[byteIndex+first] == 0 && byteBuffer[byteIndex+second] == 0 &&
		      byteBuffer[byteIndex+third] == 0 && byteBuffer[byteIndex+fourth] == '\n')
		    byteIndex += 4;
		}
	    }
	} 
      catch(ArrayIndexOutOfBoundsException e)
	{
	  if(endPos < BUFSIZE)
	    {
	      fillByteBuffer();
	      fillBuffer();
	    }
	}
    }
  
  /**
   * A supplementary code point takes two calls on the same quartet. The first call returns the
   * high surrogate and rewinds byteIndex by 4, and the second returns the low one. Example:
   * U+1F600 gives 0xD83D, then 0xDE00.
   */
  char nextChar() throws IOException
    {
      // receives code points; supplementary ones are returned as a utf16 surrogate pair

      int next = ((((int) byteBuffer[byteIndex+first] & 0xff) << 24)|
		  (((int) byteBuffer[byteIndex+second] & 0xff) << 16)|
		  (((int) byteBuffer[byteIndex+third] & 0xff) << 8)|
		  ((int) byteBuffer[byteIndex+fourth] & 0xff)); //big or little
      
      // Surrogate code points and values above 0x10FFFF are not characters.
      if((next >= 0xd800 && next < 0xe000) || next > 0x10ffff)
	{
	  String message = 
	    err.getMessage1(171, 
			    Integer.toHexString(next));
	  throw new IOException(message);
	}

      if(next >= 0x10000)
	{
	  if(!surrogate) // first
	    {
	      next = ((next-0x10000)>>10)+0xd800;
	      surrogate = true;
	      byteIndex -= 4;
	    }
	  else           // second
	    {
	      next = ((next-0x10000)&0x3ff)+0xdc00;
	      surrogate = false;
	    }
	}

      // This check runs after conversion, so it only ever matches BMP values.
      if(next == 0xFFFF || next == 0xFFFE)
	{
	  String message = 
	    err.getMessage1(171, 
			    Integer.toHexString(next));
	  throw new IOException(message);
	}
	  
      return (char) next;
    }
  
  void setByteOrder(int order)
    {
      byteOrder = order;
      if (order == 1)
	{
	  // Order 1 is little-endian: the most significant byte is at offset 3. Other unlisted orders
	  // keep the current offsets.
	  first = 3; second = 2; third = 1; fourth = 0;
	}
      // 3412 octet order
      else if (order == 3)
	{
	  first = 1; second = 0; third = 3; fourth = 2;
	}
      // 2143 octet order
      else if (order == 4)
	{
	  first = 2; second = 3; third = 0; fourth = 1;
	}
    }
}
