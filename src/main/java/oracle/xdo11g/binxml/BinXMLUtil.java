/*
 * Static helpers for the binary XML code: Base64 and hexadecimal conversion between bytes and
 * strings, whitespace tokenizing and testing, hex parsing, and turning a URL string or file path
 * into a URL. One instance method decodes a binary XML stream through a SAX serializer into an
 * in-memory input stream, and switchRoot chooses which DOM document a schema node belongs to. The
 * static methods share only the two constant alphabets and keep no state between calls.
 */
package oracle.xdo11g.binxml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLSAXSerializer;

public class BinXMLUtil
{
  public BinXMLUtil()
  {
  }
    /**
     * The index of each character is its 6-bit value; '=' sits at index 64, which the decoder
     * masks to 0, so padding adds no bits.
     */
    private static final String base64Chars =
     "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private static final String hexChars = "0123456789ABCDEF";

    /**
     * Returns null unless the stripped text length is a multiple of four; a lone CR or LF is kept,
     * and only a CR directly followed by LF is removed.
     */
    public static byte[] convBase64StringToBytes(String base64Data)
    {
      int  pad ;
      char lastChar = ' ';
      StringBuffer sbuf = new StringBuffer(base64Data);
      for (int i=0; i<sbuf.length(); i++) {
        // curChar holds the previous character, so a CR/LF pair is spotted when the LF arrives.
        char curChar = lastChar;
        lastChar = sbuf.charAt(i);

        if ( curChar == '\r' && lastChar == '\n' ) {
          // found CR/LF - delete both characters

          sbuf.deleteCharAt(i);
          // Both deletes plus the extra decrement step i back, so the loop's increment lands on
          // the character that followed the LF.
          sbuf.deleteCharAt(--i);
          i--;
        } else if ( lastChar == '\t' ) {
          // found tab - throw it away

          sbuf.deleteCharAt(i--);
        } else if ( lastChar == ' ' ) {
          // found space - throw it away

          sbuf.deleteCharAt(i--);
        }
      }
      base64Data = sbuf.toString();

      if ((base64Data.length()%4)!=0)
        return null;

      // Each 4-character group yields 3 bytes, less one per trailing '='; e.g. "TWE=" gives 3 - 1
      // = 2 bytes.
      int numBytes = (base64Data.length()/4)*3;
      if (base64Data.endsWith("=="))
        numBytes-=2;
      else if (base64Data.endsWith("="))
        numBytes--;

      byte rawdata[] = new byte[numBytes];

      // Groups are decoded from last to first, each building a 24-bit value from four 6-bit
      // indices; e.g. T, W, E, = give 19, 22, 4, 0 and pad 0x4D6100, whose bytes 0x4D and 0x61 are
      // "Ma".
      for (int i=base64Data.length()/4 -1; i>=0; i--) {
        pad = base64Chars.indexOf(base64Data.charAt(i*4))&0x3f;
        pad<<=6;
        pad|= base64Chars.indexOf(base64Data.charAt(i*4+1))&0x3f;
        pad<<=6;
        pad|= base64Chars.indexOf(base64Data.charAt(i*4+2))&0x3f;
        pad<<=6;
        pad|= base64Chars.indexOf(base64Data.charAt(i*4+3))&0x3f;

        rawdata[i*3]=(byte)((pad>>16)&0xff);
        // A '=' in the third or fourth position marks that byte as padding, and it must not be
        // written because rawdata was sized without it.
        if (base64Data.charAt(i*4+2)!='=') {
          rawdata[i*3+1]=(byte)((pad>>8)&0xff);
          if (base64Data.charAt(i*4+3)!='=')
            rawdata[i*3+2]=(byte)((pad)&0xff);
        }
      }
      return rawdata;
    }

    public static String convBytesToBase64String(byte[] rawData)
    {
      StringBuffer result = new StringBuffer();

      int count=0;
      int index=0;

      // Each full 3-byte group becomes four characters; masking each shift with 0x3f or 0xf strips
      // the sign extension of negative bytes.
      for (index=0; index<rawData.length-rawData.length%3; index+=3) {
        result.append(base64Chars.charAt((byte)(rawData[index]>>2 & 0x3f)));
        result.append(base64Chars.charAt((byte)(((rawData[index] &0x3)<<4)+
                     (rawData[index+1]>>4 & 0xf))));
        result.append(base64Chars.charAt((byte)(((rawData[index+1] & 0xf)<<2)+
		     (rawData[index+2]>>6 & 0x3))));
	result.append(base64Chars.charAt((byte)(rawData[index+2] & 0x3f)));
      }

     // One or two leftover bytes form a final group of four padded with "==" or "="; e.g. "Ma"
     // ends as "TWE=".
     if (!(rawData.length%3==0)) {
       if (rawData.length%3==2) {
	 result.append(base64Chars.charAt((byte)(rawData[index]>>2 & 0x3f)));
         result.append(base64Chars.charAt((byte)(((rawData[index] &0x3)<<4)+
                      (rawData[index+1]>>4 & 0xf))));
         result.append(base64Chars.charAt((byte)((rawData[index+1] & 0xf)<<2)));
         result.append("=");
       }
       else if (rawData.length%3==1) {
         result.append(base64Chars.charAt((byte)(rawData[index]>>2 & 0x3f)));
         result.append(base64Chars.charAt((byte)((rawData[index] &0x3)<<4)));
         result.append("==");
       }
     }


      return(result.toString());
    }

  /**
   * Validates hex text and returns its characters as bytes with a-f raised to A-F, so "a1" gives
   * the bytes of "A1"; any other character returns null. The digits are not combined into byte
   * values.
   */
  static byte[] convHexStringToBytes(String hexData)
  {
    int length = hexData.length ();
    byte bytes [] = hexData.getBytes ();

    for(int i = 0; i < length; i++)
    {
	if ((bytes[i] >= '0')&& (bytes [i] <= '9'))
	    continue;
	if ((bytes[i] >= 'A') && (bytes [i] <= 'F'))
	    continue;

	if ((bytes[i] >= 'a')&& (bytes [i] <= 'f'))
	    bytes [i] = (byte)Character.toUpperCase ((char)(bytes[i]));
	else
	    return null;
    }
    return bytes;
  }

  /**
   * Writes each byte as two uppercase hex digits, high nibble first, so 0xAF becomes "AF"; an
   * empty array gives an empty string.
   */
  static String convBytesToHexString(byte[] bytes)
  {
    int octet;

    StringBuffer buffer = new StringBuffer(bytes.length*2);

    for (int index = 0; index < bytes.length; index ++) {
	octet=  0xF0 & bytes[index];

	buffer.append(hexChars.charAt((byte)((byte)(octet>>>4) & 0xf)));

	octet=0x0f&bytes[index];

	buffer.append(hexChars.charAt((byte)(octet&0xf)));
    }
    return buffer.toString();
  }

  /**
   * The decoder replays the stream as SAX events into the serializer, which is passed for both
   * handler arguments and writes XML text into the byte buffer; the whole document is held in
   * memory before the input stream is returned.
   */
  InputStream convertBinXMLStream2InputStream(final BinXMLStream intermediate) throws BinXMLException{
    ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
    XMLSAXSerializer saxSerializer = new XMLSAXSerializer(
                       outputByteStream);
                   
    intermediate.
            getDecoder().
                    decode(saxSerializer,saxSerializer);  

    byte[] outputPackage = outputByteStream.toByteArray();
    InputStream targetInputStream = new ByteArrayInputStream(outputPackage);

    return targetInputStream;
  }

  /**
   * Returns the document that owns the node's DOM node when there is one and it differs from doc;
   * otherwise returns doc itself.
   */
  public static XMLDocument switchRoot(XSDNode node, XMLDocument doc){
    XMLDocument _doc = node.getDomNode().getDocument();
    if(_doc==null || _doc==doc) return doc;
    return _doc;
  }

  public static String [] getTokens(String s)
  {
    if (s==null)
      return null;

    // Strings shorter than three characters are not split, only trimmed, so "ab" gives {"ab"} and
    // " " gives {""}.
    if (s.length() < 3) {
      String [] ret = new String[1];
      ret [0]=s.trim ();
      return ret;
    }

    // Longer strings split on StringTokenizer's default whitespace delimiters, so an
    // all-whitespace string yields an empty array.
    StringTokenizer st = new StringTokenizer(s);
    String [] vals = new String[st.countTokens ()];

    int i = 0;
    while (st.hasMoreElements ()) {
      vals[i] = st.nextToken ();
      i++;
    }

    return vals;
  }

  /**
   * Parses base-16 text, so "1F" gives 31; Long.parseLong throws NumberFormatException on empty or
   * non-hex input.
   */
  public static long hex2dec(String hex)
  {
    return Long.parseLong(hex,16);
  }

  /**
   * Checks data[start] through data[start+length-1] for space, LF, CR and tab only; a zero length
   * returns true.
   */
  public static boolean isPureWhiteSpace(char[] data, int start, int length)
  {
    for (int i = start; i < (start + length); i++) {
        if ( data[i] != ' '
             && data[i] != '\n'
             && data[i] != '\r'
             && data[i] != '\t' )
            return false;
    }
    return true;
  }

  // Helper method to create URL object
  public static URL createURL(String schemaURL)
  {
    URL url = null;
    try
    {
      url = new URL(schemaURL);
    }
    catch (MalformedURLException mue)
    {
      File schemaFile = new File(schemaURL);
      try 
      {
        String path = schemaFile.getAbsolutePath();
        String fSep = System.getProperty("file.separator");
        // Only single-character separators are rewritten; otherwise the absolute path is used as
        // returned.
        if (fSep.length() == 1)
        {
          char sep = fSep.charAt(0);
          if (sep != '/')
          {
            path = path.replace(sep, '/');
          }
          if (path.charAt(0) != '/')
          {
            path = '/' + path;
          }
        }
        String schemaURLStr = "file://" + path;
        url = new URL(schemaURLStr);
      }
      catch (MalformedURLException mue2)
      {
        // If even the file URL cannot be built, the message is printed and the JVM exits with
        // status 0.
        System.out.println("Cannot create url for: " + schemaURL);
        System.exit(0);
      }
    }
    return url;
  }
}
