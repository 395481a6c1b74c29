package oracle.xdo11g.comp;

import java.util.Hashtable;

/** This class represents one code space in the compressed infoset.
 *  There will be multiple instances of this class. Example: one for NSCodeSpace,
 *  one for ElementCodeSpace, etc.
 *
 */
public class CXMLCodeSpace{

    /**
     * Maps each token string to its index; tokenArray and byteArray hold the string and its
     * encoded bytes at that same index, so all three must be changed together.
     */
    Hashtable tokenTable;
    String[] tokenArray;
    byte[][] byteArray;

    public static final int DEFAULT_SMALL = 32;

    int stackSize = DEFAULT_SMALL;
    /**
     * Next free index, so indexes are handed out from 0 in the order tokens are first added.
     */
    int curToken = 0;

    public CXMLCodeSpace(){
        tokenTable = new Hashtable(DEFAULT_SMALL);
        tokenArray = new String[DEFAULT_SMALL];
        byteArray = new byte[DEFAULT_SMALL][];
    }


    /**Adds a string token into the stack.
    *If the token is already in the stack, the bytes already assigned to it are returned.
    *@param token The token that must be added
    *@return the byte array of an already known token, otherwise null
    */

    public byte[] addToken(String token){
        // A known token gets its stored bytes back. A new token is stored under the next index and
        // the call returns null, so a caller can tell a first sighting from a repeat.
        Integer TOKEN = (Integer)tokenTable.get(token);
        byte [] bytes = null;

        if(TOKEN != null)
            return byteArray[TOKEN.intValue()];

        synchronized(this){
        // The arrays grow one slot early: they double once curToken reaches stackSize-1, e.g. at
        // index 31 of 32 they become 64 long.
        if(curToken >= stackSize-1){
            String[] tmpArr = tokenArray;
            byte[][] byteTmpArr = byteArray;

            tokenArray = new String[2*stackSize];
            byteArray = new byte[2*stackSize][];

            System.arraycopy(tmpArr, 0, tokenArray, 0, stackSize);
            System.arraycopy(byteTmpArr, 0, byteArray, 0, stackSize);

            stackSize = 2*stackSize;
        }

        tokenArray[curToken] = token;
        byteArray[curToken] = tokenBytes(curToken);
        tokenTable.put(token, new Integer(curToken));
        curToken++;
        }

        return bytes;
    }

    /** Returns the length for writing this token, along with information about prefix and namespace
     *  @return byte length
     */
    public byte getTokenLength(String token){
        return getTokenLength(token, false, false);
    }

    /** Returns the token bytes of this token index in the form in which they should be written to the XMLStream.
     *  The first byte holds the number of following bytes.
     *  @param tokenIndex token index to return bytes for.
     *  @return a byte array filled with the byte values of this token
     */
    private byte[] tokenBytes(int tokenIndex){

       // Layout: bytes[0] is the count n (1 to 3) and bytes[1..n] the encoded index; the last slot
       // stays unused for shorter forms. E.g. index 300 gives {2, 0x84, 0x2C, 0}.
       byte[] bytes = new byte[4];
       int length = getTokenLength(tokenIndex);

       bytes[0] = (byte)length;

       for(int i = length; i > 0; i--)
           bytes[i] = getToken(tokenIndex, i-1);

       return bytes;

   }

    /** returns the number of bytes for this token in the output stream.
     *
     */
    private int getTokenLength(int token){
        // One byte holds 0..127, two bytes carry 12 index bits (up to 4095), three bytes carry 19
        // bits (up to 524287); any larger index throws an IllegalStateException.
        if (token < 128)
            return 1;
        else if (token < 4096)
            return 2;
        else if (token < 524288)
            return 3;
        else
        {
            System.out.println("Error: Too many tokens! Not supported!");
        }
        throw new IllegalStateException("Error: Too many tokens! Not supported!");
}


    /** Returns the length for writing this token, along with information about prefix and namespace
     *  @return byte length.
     */
    public byte getTokenLength(String token, boolean isNSPresent, boolean isPrefixPresent){
        // A token never added yields -1, which falls in the first two branches and so gets length
        // 1, or 2 with a flag.
        int tok = getTokenArrayIndexOf(token);

        // A namespace or prefix flag forces the two-byte form even for a small index, matching
        // getToken, which puts the flags in the lead byte.
        if(isNSPresent == false && isPrefixPresent == false && tok < 128)
            return 1;
        else if((isNSPresent == true || isPrefixPresent == true) && tok < 128)
            return 2;
        else if (tok >= 128 && tok < 4096)
            return 2;
        else if (tok >= 4096 && tok < 524288)
            return 3;
            else if(tok > 524288){
            System.out.println("Error: Too many tokens! Not supported!");
            throw new IllegalStateException("Error: Too many tokens! Not supported!");
        }
        return 0;
    }

    /** Return the byte information for this token, along with information about
     *  the prefix and namespace.
     */
    public byte getToken(String token, int indexInByte){
        return getToken(token, indexInByte, false, false);
    }

        /**Returns the 'index'th byte representation of this token index as a byte.
     *@param token The token index whose byte representation must be returned
     *@param indexInByte The index of the byte whose value must be returned
     *@return the byte data of the token
    */
    private byte getToken(int token, int indexInByte){
    // The lead byte tells the form. Top bit 0 means the byte is the index itself; 10 marks two
    // bytes with index bits 8-11 in bits 2-5; 11 marks three bytes with bits 16-18 in bits 2-4.
    // Bits 0-1 stay free for flags.
    byte b = 0x00;
    int i = (int)token;

        if(indexInByte == 0 ){
        if(token < 128){
            b = (byte)token;
            return b;
        }
        else if (token < 4096){
        int i1, mask;

            // E.g. 300: 300>>8 is 1, shifted to 0x04, giving lead 0x84; byte 1 is 0x2C.
            i1 = (int) (i >> 8);
            mask = 0x80;

            b = (byte)(i1 << 2);
            b = (byte)(mask | b);
            return b;
            }

        else{
        int i1, mask;

            // E.g. 70000 (0x11170): lead 0xC4, then 0x11, then 0x70.
            i1 = (int) (i >> 16);
            mask = 0x00c0;

            b = (byte)(i1 << 2);
            b = (byte)(mask | b);
            return b;
        }
        }
        else if(indexInByte == 1){
        if(token < 128){
            b = (byte)token;
            return b;
        }
        else if (token < 4096){
            b = (byte)(i & 0xff);
            return b;
        }
        else{
            b = (byte)((i >> 8) & 0xff);
            return b;
        }
        }
        else if(indexInByte == 2){
            b = (byte)(i & 0xff);
            return b;
        }
        else{
            System.out.println("Token is too large: Not supported yet!");
        }

        return b;
    }


    /** Returns the byte information for this token, along with information about
     *  the prefix and namespace.
     */
    public byte getToken(String token, int indexInByte, boolean isNSPresent, boolean isPrefixPresent){
    byte b = 0x00;

    int i = getTokenArrayIndexOf(token);

        if(indexInByte == 0 ){
            // Unflagged small indexes keep the one-byte form. With a flag, the flag byte becomes
            // the lead of a two-byte form whose high index bits are zero, and the index follows in
            // byte 1.
            if(isNSPresent == false && isPrefixPresent == false && i < 128){
                b = (byte)i;
                return b;
            }
            // 0x02 flags a namespace, 0x01 flags a prefix
            if(isNSPresent == true)
                b = (byte)(b | 0x02 | 0x80);
            if(isPrefixPresent == true)
                b = (byte)(b | 0x01 | 0x80);
            if (i < 128){
                return b;
            }
            else if (i >= 128 && i < 4096){
            int i1, mask;

                i1 = (int) (i >> 8);
                mask = b | 0x80;

                // The shift leaves bits 0-1 clear, so the flags set above survive the OR.
                b = (byte)(i1 << 2);
                b = (byte)(mask | b);
                return b;
                }

            else if(i >= 4096){
            int i1, mask;

                i1 = (int) (i >> 16);
                mask = b | 0x00c0;

                b = (byte)(i1 << 2);
                b = (byte)(mask | b);
                return b;
        }
        }
        else if(indexInByte == 1){
            if(i < 128){
                b = (byte)i;
                return b;
            }
            else if(i >= 128 && i < 4096){
                b = (byte)(i & 0xff);
                return b;
            }
            else if(i >= 4096){
                b = (byte)((i >> 8) & 0xff);
                return b;
            }
        }
        else if(indexInByte == 2){
            b = (byte)(i & 0xff);
            return b;
        }
        else{
            System.out.println("Token is too large: Not supported yet!");
        }

        return b;
    }

        /** Returns a String token stored in the tokenTable
     *  using the index of this token.
     *@param token The tokenIndex for which the String name must be returned.
     *@return The String name
     */
    public String getElementFromToken(int token){
        try{
            // An index inside the array that was never assigned returns null; one outside it
            // throws.
            return (String)tokenArray[token];
        }catch(ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException(token + " < " + 0);
        }
    }

    public static boolean isNamespacePresent(byte tag){
        // On a one-byte token these bits belong to the index, so only a lead byte with the top bit
        // set carries flags here.
        if((tag & 0x02) == 0x02)
                return true;
        else
            return false;
    }

    public static boolean isPrefixPresent(byte tag){
        if((tag & 0x01) == 0x01)
            return true;
        else
            return false;
    }

    /** Input: The two bytes bHi and bLow which are a part of the tag token.
     *  Returns an integer that is the required token index given by this byte pair.
     *  @param bHi The hi byte
     *  @param bLow The low byte
     *  @return integer token index value
     */
    public static int extractTokenValue(byte bHi, byte bLow){
        // Inverse of the two-byte form: four index bits from bits 2-5 of the lead byte, then the
        // low byte. E.g. 0x84, 0x2C gives 256 + 44 = 300.
        byte b = 0x0f;
        int token = 0;
        int remainder = 0x0000;

        int hi = (byte)((bHi >> 2) & b) << 8;

        remainder = (int)(0x00ff & bLow);           //Remainder could be the last 8 bits of the full token index

        token = hi | remainder;

        return token;
    }

    /** Extracts and returns the token index value from the three bytes passed in as
     *  parameters. This is an overloaded method
     *  @param bHi The hi byte
     *  @param bMid The middle byte
     *  @param bLow The low byte
     *  @return integer token index value
     */
    public static int extractTokenValue(byte bHi, byte bMid, byte bLow){
        // Only three bits come from the lead byte, so results stay below 524288. E.g. 0xC4, 0x11,
        // 0x70 gives 0x11170 = 70000.
        byte b = 0x07;
        int token = 0;
        int remainder = 0x0000;

        int hi = (byte)((bHi >> 2) & b) << 16;

        remainder = (int)(0x00ff & bLow);
        int mid = (0x00ff & bMid) << 8;
        token = hi | mid | remainder;

        return token;
    }

    /**
     * Returns -1 for a token never added.
     */
    private int getTokenArrayIndexOf(String token){
        synchronized(this){
        Integer TOKEN = (Integer)tokenTable.get(token);

        if(TOKEN != null)
        {
            return TOKEN.intValue();
        }
        else
            return -1;
    }

}

}
