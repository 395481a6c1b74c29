package oracle.xdo11g.util;

import oracle.i18n.text.OraNormalizer;

public class UnicodeUtil {
  static OraNormalizer uninormalizer=OraNormalizer.getInstance();

    public static String  normalizeUnicodeNFC(String input){
      return uninormalizer.compose(input);
    }

    public static char[]  normalizeUnicodeNFC(char[] input, int start, int len){
      String inputs = new String(input, start, len);
      String ret = uninormalizer.compose(inputs);
      return (ret==null)?null:(ret.toCharArray());
    }

  public static String  normalizeUnicode(String input, int form){
    // Forms 0 to 3 are passed straight to OraNormalizer; 65537 composes like the NFC methods, and
    // 65536 or any other value returns the input unchanged.
    switch (form){
      case 0:
      case 1:
      case 2:
      case 3:
        return uninormalizer.normalize(input, form);
      case 65536:
        return input;
      case 65537:
        return uninormalizer.compose(input);
    default:
      return input;
    }
  }

  public static char[]  normalizeUnicode(char[] input, int start, int len, int form){
    String inputs = new String(input, start, len);
    String ret = normalizeUnicode(inputs, form);
    return (ret==null)?null:(ret.toCharArray());
  }

//-----------------------------------------
  private static String allHexDigits = "0123456789abcdefABCDEF";
    /**
     * Quotes illegal characters in the given string, escaping them as
     * percent-encoded UTF-8 sequences.
     *
     * @param inputurl
     *          the URI or IRI string to normalize.
     * @return the normalized string.
     *
     * @see   RFC 2396: Uniform Resource Identifiers (URI): Generic Syntax
     */
    public static String normalize2RFC2396 (String inputurl) {
      StringBuffer rfc2396 = new StringBuffer(inputurl.length());
      // turn illegal characters to UTF-8 escapes
      for (int i = 0; i < inputurl.length(); i++ )
      {
        // if char is not ASCII, convert to corresponding UTF-8 sequence
        char ch = inputurl.charAt(i);
        if ((ch >= 'a' && ch <= 'z') ||
            (ch >= 'A' && ch <= 'Z') ||
            (ch >= '0' && ch <= '9') )
          rfc2396.append(ch);

        else if (ch > 32 && ch < 127) {
          // encode: % represents the % to start with (%25)
          if (ch == '%') {
            // A '%' already followed by two hex digits is kept as an escape; any other '%' becomes
            // %25.
            if (i + 2 < inputurl.length() &&
                allHexDigits.indexOf(inputurl.charAt(i+1)) >= 0 &&
                allHexDigits.indexOf(inputurl.charAt(i+2)) >= 0)
              rfc2396.append(ch);
            else
              escape(ch, ' ', rfc2396);
          }
          else if ("-_.!~*'();/?:@&=+$,#".indexOf(ch) >= 0)
            rfc2396.append(ch);
          else
            escape(ch, ' ', rfc2396);
          }
        else { // ch is non-ASCII, a control character or a space
          // The following char is passed so a high surrogate can be paired with it; the low
          // surrogate then encodes to nothing.
          escape(ch, i+1 < inputurl.length()? inputurl.charAt(i+1) : ' ' , rfc2396);
        }
      }
      return rfc2396.toString();
    }

    private static void escape(char ch, char nextch, StringBuffer dest) {
        // string for upper case hex digits
        String ucaseHex = "0123456789ABCDEF";


        // We now have to get the UTF-8 encoding for this character(s)
        // nextch may be ' '

        byte[] encoding = new byte[4]; // max length UTF-8 encoding, including surrogates
        int nbytes = getUTF8Encoding(ch, nextch, encoding);

        // Now, for each byte we append the representation to the output string

        for (int j=0; j < nbytes; j++) {
          // get the unsigned int value of the byte
          int unsignedByte = (encoding[j] >= 0)? encoding[j] : 256 + encoding[j];
          dest.append('%');
          dest.append(ucaseHex.charAt(unsignedByte/16));       // look up upper hex digit
          dest.append(ucaseHex.charAt(unsignedByte%16));       // look up lower hex digit
        }
    }
    /**
     * Utility method<br>
     * The given Unicode character is encoded into bbuf; the number of
     * bytes written is returned.
     *
     * @param      ch The Unicode character.
     * @throws IllegalArgumentException if char is a high surrogate, but the following char is not a low surrogate
     */
    private static int getUTF8Encoding (char ch, char nextch, byte[] bbuf)
    {


       if (ch <= 0x7F)  {
            bbuf[0] = (byte) (ch);
            return 1;
       }

       // two byte encoding

       if (ch <= 0x7FF) {
            bbuf[0] = (byte) (0xC0 | (ch >> 6) & 0x1F);
            bbuf[1] = (byte) (0x80 | (ch     ) & 0x3F);
            return 2;
       }

         /* SURROGATE HANDLING
        * A high surrogate followed by a low surrogate is encoded as a
        * 4 byte UTF-8 sequence.
        */
       else if (ch >= 0xD800 && ch < 0xDC00) { // high surrogate
         if (nextch < 0xDC00 || nextch > 0xDFFF) {
           throw new IllegalArgumentException("Malformed Unicode Surrogate Pair (" +(int) ch + "," + (int) nextch + ")");
         }
         // b1 holds the top four bits of the surrogate's 10-bit payload; adding one below restores
         // the plane bits, since code point = 0x10000 + payload.
         byte b1 = (byte)((ch >> 6) & 0x0F);
         // These four bits go into the low half of the second byte.
         byte b2 = (byte)((ch >> 2) & 0x0F);
         // This combines the high surrogate's last two bits with four bits from the low surrogate.
         byte b3 = (byte)(((ch & 0x0003) << 4) | (((nextch >> 6) & 0x0F)));
         byte b4 = (byte)((nextch) & 0x003F);
         // For example U+1F600 is D83D DE00, which encodes as F0 9F 98 80.
         b1++;
         bbuf[0] = (byte) (0xF0 | ((b1>>2) & 0x07));
         bbuf[1] = (byte) (0x80 | (((b1 & 0x03)<<4) | b2));
         bbuf[2] = (byte) (0x80 | b3);
         bbuf[3] = (byte) (0x80 | b4);
         return 4;
       }

       else if (ch >= 0xDC00 && ch <= 0xDFFF ) { // stand-alone low surrogate
          // nothing is written for it
           return 0;
       }

       // three byte encoding
       else  {
         bbuf[0] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
          bbuf[1] = (byte) (0x80 | ((ch >>  6) & 0x3F));
          bbuf[2] = (byte) (0x80 | ((ch      ) & 0x3F));
          return 3;
       }

    }
}
