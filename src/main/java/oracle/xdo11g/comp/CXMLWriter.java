package oracle.xdo11g.comp;

import java.io.IOException;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.TypedAttributes;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.StreamWriter;
import oracle.xdo11g.util.QxName;

/**
 * Serializes infoset events into a byte buffer borrowed from the stream, flushing when it fills;
 * each save() call writes one event from the fields set since the last createEvent().
 */
public class CXMLWriter extends StreamWriter implements CXMLConstants {

  // Stream reference
  CXMLStream stream;

  // Document key context
  int pageid;

  // Document event data
  int eventType;

  // Document event data
  QxName qname;

  // Document event data
  CXMLReader.TypeInfo typeinfo;

  // Document event data
  int flags;

  // Document event data
  int chdataLen;

  // Document event data
  char[] chdata;

  // Data for the DTD
  DTD dtd;

  // Document event data
  SAXAttrList attrs;
  CXMLReader.TypeInfo attrtypeinfo;
  Stack skipOffsets;

  // Support for tokenized names and values
  Boolean tkDefs;    
  Stack tokenDefs;   

  // Buffer data
  byte[] buf;
  int writePos;
  int readPos;

  /**
  * Constructor
  *
  */
  CXMLWriter(CXMLStream stream) {
    this.stream     = stream;
    this.attrs      = new SAXAttrList(4);
    this.chdata     = new char[256];
    this.typeinfo   = new CXMLReader.TypeInfo();
    this.attrtypeinfo = new CXMLReader.TypeInfo();
    this.pageid     = 0;
    this.writePos   = 0;
    this.buf        = stream.getWriteBuffer();
    this.skipOffsets = new Stack();
    this.tokenDefs  = new Stack();
    this.tkDefs     = Boolean.FALSE;
    this.dtd        = null;
  }

  /**
  * Method for initializing this StreamWriter
  *
  */
  public void init() {
    buf = stream.getWriteBuffer();
    writePos = 0;
  }

  /**
  * Method for setting the document version
  *
  */
  public void setVersion(String version) {
    stream.setVersion(version);
  }

  /**
  * Method for setting the document encoding
  *
  */
  public void setEncoding(String encoding) {
    stream.setEncoding(encoding);
  }

  /**
  * Method for setting the document standalone value
  *
  */
  public void setStandalone(String standalone) {
    stream.setStandalone(standalone);
  }

  /**
  * Method for setting the document doctype
  *
  */
  public void setDoctype(DTD dtd) {
    this.dtd = dtd;
  }

  /**
  * Method for setting the qualified name of an element/entity/notation node
  *
  */
  public void setQName(QName qname) {
    this.qname = (QxName)qname;
  }
 
  /**
  * Method for setting the qualified name of a datatype
  *
  */
  public void setTypeName(QName value) {
    this.typeinfo.typename = (QxName)value;
  }

  /**
  * Method for setting a primitive type id
  *
  */
  public void setPrimitiveTypeId(int value) {
    this.typeinfo.typeid = value;
  }

  /**
  * Method for setting a global type
  *
  */
  public void setGlobal(boolean value) {
    this.typeinfo.global = value;
  }

  /**
  * Method for setting a nilled type
  *
  */
  public void setNilled(boolean value) {
    this.typeinfo.nillable = value;
  }
  
  /**
  * Method for setting element attributes
  *
  */
  public void setAttributes(TypedAttributes attrs) {
    this.attrs = (SAXAttrList)attrs;
  }

  /**
  * Method for setting attribute data
  *
  */
  public void setAttribute(QName qname, String value) {
    this.qname = (QxName)qname;
    setValue(value);
  }

  /**
  * Method for setting simple text data
  *
  */
  public void setValue(String value) {
    if (value == null) {
      value = "";
    }
    chdataLen = value.length();
    if (chdataLen > chdata.length) {
      chdata = new char[chdataLen];
    }
    value.getChars(0, chdataLen, chdata, 0);
  }

  /**
  * Method for setting character data
  *
  */
  public void setData(char[] chars, int offset, int numChars) {
    if (numChars > chdata.length) {
      chdata = new char[numChars];
    }
    this.chdataLen = numChars;
    System.arraycopy(chars, offset, chdata, 0, numChars);
  }

  /**
  * Method for setting flags by an enum int type
  *
  */
  public void setEventFlags(int flags) {
    this.flags = flags;
  }

  /**
  * Method for creating a document event
  *
  */
  public void createEvent(int type) {
    this.eventType = type;
    // Event data from the previous event is reset here, so the setters must be called after
    // createEvent and before save.
    clear();
  }

  /**
  * Method for saving references
  *
  */
  public boolean saveReference(InfosetReader reader, InfosetReader.Offset offset) {
    return false;
  }

  /**
  * Method for saving the current document event
  *
  */
  public void save() {
    
    try {

      switch (eventType) {
        
        case InfosetReader.START_ELEMENT:
        {
          writeElemQName(qname);
          writeTypeInfo(typeinfo);
          writeAttributes();
          // record the skip and the tokens on the stack
          startElementContent();
          break;
        }

        case InfosetReader.END_ELEMENT:
        {
          // record how many bytes to skip and check the tokens on the stack
          endElementContent();
          writeByte(END);
          break;
        }

        case InfosetReader.PROCESSING_INSTRUCTION:
        {
          writeByte(PI_DEF);
          writeUTF(qname.getQName());
          writeUTF(chdata, 0, chdataLen);
          writeBoolean((flags & 0x80) == 0x80);
          break;
        }

        case InfosetReader.CHARACTERS:
        case InfosetReader.SPACE:
        {
          writeByte(CHAR_DEF);
          writeUTF(chdata, 0, chdataLen);
          break;
        }

        case InfosetReader.COMMENT:
        {
          writeByte(COMMENT_DEF);
          writeUTF(chdata, 0, chdataLen);
          writeBoolean((flags & 0x80) == 0x80);
          break;
        }

        case InfosetReader.START_DOCUMENT:
        {
          writeDocument();
          break;
        }

        case InfosetReader.END_DOCUMENT:
        {
          writeByte(END_CXMLDOC);
          break;
        }

        case InfosetReader.ENTITY_REFERENCE:
        case InfosetReader.START_ENTITY:
        {
          writeByte(ENTITYREF_DEF);
          writeUTF(qname.getQName());
          break;
        }

        case InfosetReader.ATTRIBUTE:
        {
          writeAttrQName(qname);
          writeTypeInfo(typeinfo);
          writeUTF(chdata, 0, chdataLen);
          writeBoolean((flags & 0x10000) == 0x10000);
          break;
        }

        case InfosetReader.DTD:
        {
          // Write DTD info
          if (dtd != null) {
            dtd.writeNodeInfo(this, true, false);
          }
          break;
        }

        case InfosetReader.CDATA:
        {
          writeByte(CDATA_DEF);
          writeUTF(chdata, 0, chdataLen);
          break;
        }

        case InfosetReader.END_ENTITY:
        {
          writeByte(END);
          break;
        }

        default:
          // Event types not listed above are rejected rather than silently dropped.
          throw new RuntimeException();
      }

    } catch (IOException ioe) {
      // IOException is rethrown unchecked because save() cannot declare it, and the cause is kept.
      RuntimeException re = new RuntimeException(ioe.getMessage());
      re.initCause(ioe);
      throw re;
    }
  }

  /**
  * Method for writing attributes
  *
  */
  private void writeAttributes() throws IOException {
    int attrCnt = attrs.getLength();

    for (int i = 0; i < attrCnt; i++) {
      writeQName(attrs.getQName(i), attrs.getURI(i), false);
      attrtypeinfo.typename = (QxName)attrs.getTypeName(i);
      attrtypeinfo.typeid = attrs.getPrimitiveTypeId(i);
      writeTypeInfo(attrtypeinfo);
      writeUTF(attrs.getValue(i));
      writeBoolean(attrs.isSpecified(i));
    }
  }

  /**
  * Method called before writing any element content
  *
  */
  void startElementContent() throws IOException {
    // The offset is cast to short, so the buffer size must stay within the short range for the
    // later patch in endElementContent.
    CXMLReader.Offset offset = new CXMLReader.Offset(this.pageid, (short)this.writePos);
    this.skipOffsets.push(offset);

    this.tokenDefs.push(this.tkDefs);
    // Each element region tracks its own token definitions; the parent's flag is saved and
    // restored in endElementContent.
    this.tkDefs = Boolean.FALSE;

    // skip marker followed by a placeholder for the skip size
    writeByte(ELEM_SIZE);
    // This placeholder is overwritten with the content length when the element ends.
    writeShort(0);
  }

  /**
  * Method called after writing any element content
  *
  */
  void endElementContent() throws IOException {
    int skipSize, offsetPos;

    if (!this.skipOffsets.isEmpty()) {
      CXMLReader.Offset offset = (CXMLReader.Offset)this.skipOffsets.pop();
      // The 3 bytes subtracted are the marker and the two-byte placeholder, so the skip counts
      // only the content. For example, a start at offset 10 and an end at offset 50 gives a skip
      // of 37.
      skipSize = this.writePos - offset.pageoffset - 3;

      // The skip must fit in an unsigned short; 0 is written instead, so readers cannot use a skip
      // of 0 to jump over the content.
      if (skipSize >= 65535) {
        skipSize = 0;
      }

      Boolean lVal = (Boolean)this.tokenDefs.pop();
      // The skip is only patched when no token was defined inside the element, so a reader that
      // skips it never misses a token definition. Otherwise the flag passes up to the parent,
      // whose skip is then left at 0 too.
      if (this.tkDefs.booleanValue() != true)
      {
        this.tkDefs = lVal;
        offsetPos = offset.pageoffset;
        // This patches the buffer in place, so it is only correct while the start offset still
        // lies in the current buffer. flushBuffer clears skipOffsets, which makes the check above
        // skip the patch for elements that span a flush.
        this.buf[offsetPos+1] = (byte)(skipSize >>> 8 & 0xff);
        this.buf[offsetPos+2] = (byte)(skipSize >>> 0 & 0xff);
      }
      else
      {
        this.tkDefs = Boolean.TRUE;
      }
    }
  }

  // Write primitives

  public void writeByte(int value) throws IOException {
    // Flushing happens before the byte is stored, so writePos is always below BUFSIZE when
    // indexing buf.
    if (this.writePos == CXMLStream.BUFSIZE) {
      // flush the buffer
      flushBuffer();
    }
    this.buf[writePos++] = (byte)value;
  }

  public void writeBoolean(boolean value) throws IOException {
    writeByte((byte)( value ? 1 : 0 ));
  }

  public void writeShort(int value) throws IOException {
    writeByte((byte)(value >>> 8 & 0xff));
    writeByte((byte)(value >>> 0 & 0xff));
  }

  public void writeChar(int value) throws IOException {
    writeByte((byte)(value >>> 8 & 0xff));
    writeByte((byte)(value >>> 0 & 0xff));
  }

  public void writeInt(int value) throws IOException {
    writeByte((byte)(value >>> 24 & 0xff));
    writeByte((byte)(value >>> 16 & 0xff));
    writeByte((byte)(value >>> 8 & 0xff));
    writeByte((byte)(value >>> 0 & 0xff));
  }

  // Write Strings

  public void writeUTF(char[] data, int start, int length) throws IOException {
    writeUTF(new String(data, start, length));
  }

  public void writeUTF(String str) throws IOException {
    // A null string is written as the literal text "null", not as an empty string.
    if (str == null) str = "null";
    char[] data = str.toCharArray();
    int byteLength = getStrByteSize(data);    
    // Lengths of 65535 or more use an escape: two 0xFF bytes and then a four-byte length. For
    // example, 70000 bytes are written as FF FF 00 01 11 70.
    if (byteLength >= 65535)
    {
    	writeByte(255);
    	writeByte(255);
    	writeByte((byte)(byteLength >>> 24 & 0xff));
    	writeByte((byte)(byteLength >>> 16 & 0xff));
    	writeByte((byte)(byteLength >>> 8 & 0xff));
    	writeByte((byte)(byteLength >>> 0 & 0xff));
    }
    else
    {
    	writeByte((byte)(byteLength >>> 8 & 0xff));
    	writeByte((byte)(byteLength >>> 0 & 0xff));
    }

    for (int i = 0, ch; i < data.length; i++) {
      ch = data[i];
      // The NUL character falls through to the two-byte form (C0 80), so encoded text never
      // contains a zero byte. getStrByteSize must count it the same way, as 2 bytes.
      if ((ch >= 0x01) && (ch <= 0x7F)) {
        // write a single ASCII-7 byte
        writeByte((byte)ch);
      } else if (ch > 0x07FF) {
        // write a 3 byte sequence
        writeByte((byte)(0xE0 | ((ch >> 12) & 0x0F)));
        writeByte((byte)(0x80 | ((ch >> 6) & 0x3F)));
        writeByte((byte)(0x80 | ((ch >> 0) & 0x3F)));
      } else {
        // write a 2 byte sequence
        writeByte((byte)(0xC0 | ((ch >> 6) & 0x1F)));
        writeByte((byte)(0x80 | ((ch >> 0) & 0x3F)));
      }
    }

  }

  // Write QNames

  void writeElemQName(QxName qname) throws IOException {
    writeQName(qname.getQName(), qname.getNamespaceURI(), true);
  }

  void writeAttrQName(QxName qname) throws IOException {
    writeQName(qname.getQName(), qname.getNamespaceURI(), false);
  }

  void writeQName(String qname, String uri, boolean isElemQName) throws IOException {
    byte[] tokenCodes;

    // write the QName (prefix:localname)
    tokenCodes = ((isElemQName) ? stream.elemCodeSpace : stream.attrCodeSpace).addToken(qname);
    // A null result means the name is new. It is written in full with a definition marker, and the
    // enclosing element is flagged so its skip size is suppressed.
    if (tokenCodes == null) {
      writeByte(isElemQName ? 28 : 25);
      writeUTF(qname);
      // mark that a token was defined in this element region
      this.tkDefs = Boolean.TRUE;
    } else {
      writeByte(isElemQName ? 15 : 24);
      // tokenCodes[0] holds the code length, 1 to 3, and the code bytes follow it.
      writeByte(tokenCodes[1]);
      if (tokenCodes[0] > 1) writeByte(tokenCodes[2]);
      if (tokenCodes[0] > 2) writeByte(tokenCodes[3]);
    }

    // write the namespace uri
    tokenCodes = stream.nsCodeSpace.addToken(uri);
    if (tokenCodes == null) {
      writeByte(NS_DEF);
      writeUTF(uri);
      // mark that a token was defined in this element region
      this.tkDefs = Boolean.TRUE;
    } else {
      writeByte(NS_TOKEN);
      writeByte(tokenCodes[1]);
      if (tokenCodes[0] > 1) writeByte(tokenCodes[2]);
      if (tokenCodes[0] > 2) writeByte(tokenCodes[3]);
    }

  }

  // Write document document events

  void writeDocument() throws IOException {
    for (int i = 0; i < cXMLFILE_LEN; i++) {
      writeChar(cXMLFILE[i]);
    }

    writeByte(CXML_VERSION_2);

    if (stream.getVersion() != null) {
      writeByte(XMLDECL_DEF);
      writeUTF(stream.getVersion());
      writeUTF(stream.getEncoding());

      if (stream.getStandalone() != null) {
        if (stream.getStandalone().equalsIgnoreCase("yes")) {
          writeByte(STANDALONE_YES);
        } else {
          writeByte(STANDALONE_NO);
        }
      } else {
        writeByte(17);
      }
    }
  }

  // Write type info

  void writeTypeInfo(CXMLReader.TypeInfo typeinfo) throws IOException {
  }

  /**
  * This method should be called when the StreamWriter is done
  *
  */
  public void close() {
    try {
      stream.flush();
      this.writePos = 0;
    } catch (IOException e) {
      RuntimeException re = new RuntimeException(e.getMessage());
      re.initCause(e);
      throw re;
    } finally {
      stream.returnInfosetWriter(this);
    }
  }

  /**
  * This method will calculate the byte size for UTF-8 encoded String
  *
  */
  private int getStrByteSize(char[] data) {
    int length = 0;
    for (int i = 0, ch; i < data.length; i++) {
      ch = data[i];
      if ((ch >= 0x01) && (ch <= 0x7F)) {
        length++;
      } else if (ch > 0x07FF) {
        length += 3;
      } else {
        length += 2;
      }
    }
    return length;
  }

  /**
  * Method for flushing the current buffer
  *
  */
  void flushBuffer() throws IOException {
    skipOffsets.clear();

    // Hand the buffered data to the stream
    stream.flushWriBuffer();
    writePos = 0;
    buf = stream.getWriteBuffer();
  }

  /**
  * clone this object
  *
  */
  public Object clone() {
    // Cloning is refused because a copy would share the stream's buffer and offsets.
    throw new RuntimeException();
  }

  /**
  * Method for clearing the current document event data
  *
  */
  private void clear() {
    chdataLen = 0;
    flags = 0;
    qname = null;
    // typeinfo is reused across events, so it is cleared rather than replaced.
    typeinfo.clear();
    dtd = null;
  }
}
