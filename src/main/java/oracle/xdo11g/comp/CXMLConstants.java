/*
 * Constants shared by the compressed XML writer and the handler that feeds it: a four-character
 * file marker, property keys, the format versions, the one-byte record codes that start each item
 * in the stream, type flag bits and standalone codes. Classes that implement this interface, such
 * as CXMLContext and CXMLHandlerBase, use them unqualified.
 */
package oracle.xdo11g.comp;

import oracle.xdo11g.util.StringHashtable;

public interface CXMLConstants{

    /**
     * Must equal the number of characters in cXMLFILE.
     */
    int cXMLFILE_LEN = 4;

    char[] cXMLFILE = {'c', 'x', 'm', 'l'};

    /**
     * Key under which CXMLHandlerBase.getProperty reports, and setProperty replaces, the stream
     * version string.
     */
    public static final String COMPRESSED_STREAM_VERSION = "oracle.xdo11g.comp.version";

    /**
     * CXMLContext starts at CXML_VERSION_2 unless setVersion changes it.
     */
    public static final byte CXML_VERSION_1 = 1;
    public static final byte CXML_VERSION_2 = 2;

    /**
     * Record codes: TAG_TOKEN is 0x0f and the rest run without gaps from 0x10 to 0x25, so each
     * code is a distinct byte.
     */
    public static final byte TAG_TOKEN = 0x0f;     //0b00001111
    public static final byte XMLDECL_DEF=0x10; // indicates that this contains the xml information stuff
    public static final byte ENTITY_DEF=0x11;
    public static final byte NOTATION_DEF=0x12;
    public static final byte ELEMENTDECL_DEF=0x13;
    public static final byte PI_DEF=0x14;                      //b00010100
    public static final byte CDATA_DEF=0x15;                   //b00010101
    public static final byte END=0x16;                         //b00010110
    public static final byte CHAR_DEF=0x17;                    //b00010111
    public static final byte ATTR_TOKEN=0x18;
    public static final byte ATTR_DEF=0x19;                    //b00011001
    public static final byte PREFIX_DEF=0x1a;
    public static final byte NS_DEF=0x1b;                      //b00011011
    public static final byte TAG_DEF=0x1c;                     // 0b00011100
    public static final byte COMMENT_DEF=0x1d;                 // 0b00011101
    public static final byte ENTITYREF_DEF=0x1e;               // 0b00011110
    public static final byte DTD_DEF=0x1f;                     // 0b00011111
    public static final byte ATTRDECL_DEF=0x20;                // 0b00100000
    public static final byte NS_TOKEN=0x21;                    // 0b00100001
    public static final byte ELEM_SIZE=0x22;           // 0b00100010
    public static final byte TYPE_DEF = 0x23;          // 0b00100011
    public static final byte TYPE_TOKEN = 0x24;
    public static final byte END_CXMLDOC=0x25;                 //b0100101

    /**
     * Bit flags OR-ed into a single type flag byte; CXMLHandlerBase sets TYPE_4BYTES when a type
     * index exceeds 0xffff and then writes the index as an int instead of a short.
     */
    public static final byte TYPE_GLOBAL = 0X01;
    public static final byte TYPE_NILLABLE = 0X02;
    public static final byte TYPE_SIMPLE = 0X04;
    public static final byte TYPE_4BYTES = 0X08;

    public static final byte STANDALONE_YES = 0x01;
    public static final byte STANDALONE_NO = 0x10;
    public static final byte STANDALONE_NONE = 0x11;

    /**
     * Written by the handler in place of any null or empty string value.
     */
    public static final String NULLSTR = "null";

    /**
     * A static field on an interface, so one table is created when the interface initializes and
     * is shared by every implementing class.
     */
    public static StringHashtable names = new StringHashtable(600);

        public static final String XMLVERSION = "oracle.xdo11g.version";
    public static final String STANDALONE = "oracle.xdo11g.comp.standalone";
    public static final String ENCODING = "oracle.xdo11g.comp.encoding";

}
