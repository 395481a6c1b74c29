package oracle.xdo11g.comp;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.TypedAttributes;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

public class CXMLReader implements InfosetReader, CXMLConstants
{
    byte[]      buf;               // Page buffer
    char[]      chdata;            // Buffer for content (chars, PI, and COMMENT).
    int         chdataLen;         // Content length.
    int         eventType;
    int         flags;
    int         pageid;
    int         readPos;
    int         evtPageId;         // Current event page
    int         evtOffset;         // Current event offset
    boolean     evtInit;
    QxName      qname;             // Current event QName.
    SAXAttrList attrs;             // Current event Attributes.
    TypeInfo    typeinfo;          // Type info.
    TypeInfo    attrtypeinfo;      // Attribute type info.
    CXMLStream  stream;
    boolean     elemType;        

    //--------------------------------------------------------
    // Initializes the CXMLReader object.
    //--------------------------------------------------------
    CXMLReader(CXMLStream stream)
    {
        this.stream = stream;
        // evtInit starts true so the first next() does not try to decode an event that was never
        // located.
        this.evtInit = true;
        this.attrs = new SAXAttrList(4);
        this.chdata = new char[256];
        this.typeinfo = new TypeInfo();
        this.attrtypeinfo = new TypeInfo();
        this.init();
    }


    //========================================================
    // Interface Implemntation -- InfosetReader
    //========================================================
    public void init()
    {
        this.evtPageId = 0;
        this.pageid = 0;
        this.evtOffset = 0;
        this.readPos = 0;
        this.buf = this.stream.load(pageid, false);
    }
    
    public boolean isNSResolutionSupported()
    {
        return false;
    }

    public String getNamespaceURI(String prefix)
    {
        return null;
    }

    public String getPrefix(String uri)
    {
        return null;
    }
    
    public boolean isSeekSupported()
    {    
        return true;
    }

    public InfosetReader.Offset getOffset()
    {
        // Points at the start of the current event so that seek can return to it. The in-page
        // offset is narrowed to a short.
        return new CXMLReader.Offset(this.evtPageId, (short) this.evtOffset);
    }

    /**
     * Repositions to an offset from getOffset and reads the event found there.
     */
    public void seek(InfosetReader.Offset offset)
    {
        this.stream.unload(this.pageid, false);
        CXMLReader.Offset off = (CXMLReader.Offset) offset;
        this.pageid = off.pageid;
        this.readPos = off.pageoffset;
        // Marking the event as decoded stops next() from calling initEvent, which would reset
        // readPos to the old event's offset instead of this one.
        this.evtInit = true;
        this.buf = this.stream.load(this.pageid, false);
        this.next();
    }

    /**
     * Writes the offset big-endian as a 4-byte page id and a 2-byte in-page offset and returns 6.
     * It returns -1 without writing when fewer than 6 bytes fit. Page 0x00012345 at offset 0x0102
     * becomes 00 01 23 45 01 02.
     */
    public byte offsetToBytes(InfosetReader.Offset offset, byte[] buf, int pos)
    {
        CXMLReader.Offset off = (CXMLReader.Offset) offset;
        if( pos + 6 > buf.length )
        	return -1;
        buf[ pos++ ] = (byte) ((off.pageid >>> 24) & 0xFF);
        buf[ pos++ ] = (byte) ((off.pageid >>> 16) & 0xFF);
        buf[ pos++ ] = (byte) ((off.pageid >>>  8) & 0xFF);
        buf[ pos++ ] = (byte) ((off.pageid >>>  0) & 0xFF);
        buf[ pos++ ] = (byte) ((off.pageoffset >>> 8) & 0xFF);
        buf[ pos++ ] = (byte) ((off.pageoffset >>> 0) & 0xFF);
        return 6;
    }

    /**
     * Inverse of offsetToBytes. Returns null when fewer than 6 bytes remain after pos.
     */
    public InfosetReader.Offset offsetFromBytes(byte[] buf, int pos)
    {
    	if( pos + 6 > buf.length )
    		return null;
    	int pageid =
    		((buf[ pos++ ] & 0xFF) << 24) +
    		((buf[ pos++ ] & 0xFF) << 16) +
    		((buf[ pos++ ] & 0xFF) <<  8) +
    		((buf[ pos++ ] & 0xFF) <<  0);
    	short pageoffset =
    		(short) (((buf[ pos++ ] & 0xFF) << 8 ) +
    		((buf[ pos++ ] & 0xFF) << 0 ));
		return new Offset(pageid, pageoffset);
    }

    public int getEventType()
    {
        return this.eventType;
    }


    public boolean hasNext()
    {
        return this.eventType != END_DOCUMENT;
    }


    /**
     * Locates the next event and records where it starts. Its payload is decoded by initEvent the
     * first time an accessor needs it.
     */
    public void next()  
    {
        try
        {
            byte type;

            // An event that was never decoded still has readPos at its start, so it is decoded
            // here to move the read pointer past its payload before the following event is
            // located.
            if (this.evtInit == false)
            {
                this.initEvent();
            }

            // - Previous event offset is set to the current page offset of read
            //   pointer.
            // - Read byte is sort of an event type identifier and some of
            //   event bytes are itself an event id.
            this.evtPageId = this.pageid;
            this.evtOffset = this.readPos;
            this.evtInit = true;

            // The type byte is only peeked, so initEvent can re-read it from evtOffset. Events
            // that are a single byte consume it right here; the others leave evtInit false and are
            // decoded lazily.
            type = this.peekByte();
            this.flags = 0;

            switch (type)
            {
                // END_COMPACT_XML
                case END_CXMLDOC:
                    this.eventType = END_DOCUMENT;
                    this.readByte();
                    break;
                    
                // BEGIN_COMPACT_XML
                case 0x00:
                    this.eventType = START_DOCUMENT;
                    // The zero type byte is not consumed on its own. It is the high byte of the
                    // first two-byte signature char that readDocument reads.
                    readDocument();
                    break;
                    
                // START_ELEMENT (know token)
                case TAG_TOKEN:
                    
                // START_ELEMENT (unknow token)
                case TAG_DEF:
                    this.eventType = START_ELEMENT;
                    this.evtInit = false;
                    break;
                    
                case PI_DEF:
                    this.eventType = PROCESSING_INSTRUCTION;
                    this.evtInit = false;
                    break;
                    
                // END_ELEMENT
                case END:
                    this.eventType = END_ELEMENT;
                    this.readByte();
                    break;
                    
                case CDATA_DEF:
                    this.eventType = CDATA;
                    this.evtInit = false;
                    break;
                    
                // CHARS
                case CHAR_DEF:
                    this.eventType = CHARACTERS;
                    this.evtInit = false;
                    break;
                    
                // ATTRIBUTE (know token)
                case ATTR_TOKEN:

                // ATTRIBUTE (unknown token)
                case ATTR_DEF:
                    this.eventType = ATTRIBUTE;
                    this.evtInit = false;
                    break;
                    
                case COMMENT_DEF:
                    this.eventType = COMMENT;
                    this.evtInit = false;
                    break;
                    
                case ENTITYREF_DEF:
                    this.eventType = START_ENTITY;
                    this.evtInit = false;
                    break;
                    
                // DTD
                case DTD_DEF:
                    this.eventType = InfosetReader.DTD;
                    this.evtInit = false;
                    break;
                    
                default:
                    throw new RuntimeException("byte " + type + " at " + this.readPos + " in " + this.pageid);
            }
        }
        catch (IOException ex)
        {
            // next() declares no checked exception, so I/O failures are rethrown unchecked with
            // the original as cause.
            RuntimeException runtimeEx = new RuntimeException(ex.getMessage());
            runtimeEx.initCause(ex);
            throw runtimeEx;
        }
    }


    /**
     * Decodes the current event's payload, starting again from its recorded offset, and leaves
     * readPos just after it with evtInit true.
     */
    void initEvent() 
    {
        try 
        {
            this.readPos = this.evtOffset;
            this.flags   = 0;

            switch (this.eventType)
            {
                // START_ELEMENT
                case START_ELEMENT:
                    // readElemQName consumes the event byte itself. An element size marker may
                    // appear both before and after the attributes.
                    this.qname = this.readElemQName();
                    this.readTypeInfo(this.typeinfo);
                    this.skipElemSize();
                    this.readAttributes();
                    this.skipElemSize();
                    break;
    
                case PROCESSING_INSTRUCTION:
                    // The event byte is skipped. The target name is read before readChars, which
                    // reuses chdata.
                    readByte();
                    this.qname = readTagName();
                    readChars();
                    // The trailing boolean is reported as event flag 0x80.
                    if (readBoolean())
                        flags |= 0x80;
                    checkNullStr();
                    break;
    
                // CHARS
                case CHARACTERS:
                    readByte();
                    readChars();
                    checkNullStr();
                    break;
    
                // ATTRIBUTE
                case ATTRIBUTE:
                    // The name read consumes the event byte. The trailing boolean becomes flag
                    // 0x10000.
                    qname = readAttrQName();
                    readTypeInfo(this.typeinfo);
                    readChars();
                    checkNullStr();
                    if (readBoolean())
                        flags |= 0x10000;
                    break;
                    
                case COMMENT:
                    readByte();
                    readChars();
                    if (readBoolean())
                        flags |= 0x80;
                    checkNullStr();
                    break;
    
                case CDATA:
                    readByte();
                    readChars();
                    checkNullStr();
                    break;
    
                case START_ENTITY:
                    readByte();
                    qname = readTagName();
                    break;
                    
                // DTD
                case InfosetReader.DTD:
                    DTD dtd = this.stream.getDTD();
                    // The DTD object is shared by every reader of the stream. The first reader to
                    // get here parses it and records where it ends, and later readers jump
                    // straight to that position.
                    synchronized (dtd)
                    {
                        // -1 is the stream's initial value and means no reader has parsed the DTD
                        // yet.
                        if (this.stream.dtdEnd == -1)
                        {
                            dtd.readNodeInfo(this, true);
                            this.stream.dtdEnd = this.readPos;
                        }
                        else
                        {
                        	this.readPos = this.stream.dtdEnd;
                        }
                    }
                    break;
    
                default:
                    throw new RuntimeException("event " + this.eventType + " at " + this.readPos + " in " + this.pageid);
            }
    
            this.evtInit = true;
        }
        catch (IOException e)
        {
            RuntimeException ex = new RuntimeException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    
    /**
     * For a start tag, skips the whole subtree and leaves the reader on END_ELEMENT with the end
     * byte already consumed. Any other event just advances.
     */
    public void skip() 
    {
        // Decoding first moves readPos past the start tag and its attributes, so skipContent
        // starts inside the element at depth 1.
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        if (this.eventType == START_ELEMENT)
        {
            try
            {
                this.skipContent(true);
            }
            catch (IOException e)
            {
                RuntimeException ex = new RuntimeException(e.getMessage());
                ex.initCause(e);
                throw ex;
            }
            // eventType is set directly and evtInit stays true, so the next call to next() reads
            // the event after the end tag.
            this.eventType = END_ELEMENT;
        }
        else
        {
            // Just move to the next event.
            this.next();
        }
    }


    public String getEncoding()
    {
        return this.stream.getEncoding();
    }


    public String getVersion()
    {
        return this.stream.getVersion();
    }


    public String getStandalone()
    {
        return this.stream.getStandalone();
    }


    public DTD getDoctype()
    {
        return this.stream.getDTD();
    }


    public QName getQName()
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.qname;
    }


    public QName getTypeName()
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.typeinfo.typename;
    }


    public int getPrimitiveTypeId()
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.typeinfo.typeid;
    }


    public boolean isGlobal()
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.typeinfo.global; 
    }
    
    
    public boolean isNilled()
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.typeinfo.nillable;
    }


    public TypedAttributes getAttributes()
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.attrs;
    }


    public String getAttribute(javax.xml.namespace.QName qname)
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.attrs.getValue(qname.getNamespaceURI(), qname.getLocalPart());
    }


    public String getValue()
    {
        if (this.evtInit == false)
        { 
            this.initEvent();
        }
        
        return new String(this.chdata, 0, this.chdataLen);
    }


    /**
     * This is the reader's own buffer, which later decoding overwrites. Only the first
     * getDataLength() chars belong to the current event.
     */
    public char[] getData()
    {
        if (this.evtInit == false)
        { 
            this.initEvent();
        }

        return this.chdata;
    }

            
    public int getDataStart()
    {
        if (this.evtInit == false)
        { 
            this.initEvent();
        }

        // Content is always decoded from index 0 of chdata.
        return 0;
    }
            
        
    public int getDataLength()
    {
        if (this.evtInit == false)
        { 
            this.initEvent();
        }

        return this.chdataLen;
    }
    
        
    public int getEventFlags()
    {
        if (this.evtInit == false)
        {
            this.initEvent();
        }

        return this.flags;
    }


    /**
     * Deregistering the reader lets the stream grant a writer once no readers remain.
     */
    public void close()
    {
        this.stream.returnInfosetReader(this);
    }


    /**
     * A new reader from the stream releases its own page, loads this one's and copies the decoded
     * event state.
     */
    public Object clone()
    {
        CXMLReader that = (CXMLReader) this.stream.getInfosetReader();

        that.stream.unload(that.pageid, false);
        that.pageid       = this.pageid;
        that.buf          = this.stream.load(this.pageid, false);
        that.readPos      = this.readPos;
        that.eventType    = this.eventType;
        that.evtPageId    = this.evtPageId;
        that.evtOffset    = this.evtOffset;
        that.evtInit      = this.evtInit;
        that.qname        = this.qname;
        that.flags        = this.flags;
        that.chdataLen    = this.chdataLen;

        // Attributes and type info are copied into the new reader's own objects, while qname is
        // shared.
        that.attrs.copy(this.attrs);
        that.typeinfo.copy(this.typeinfo);
        that.attrtypeinfo.copy(this.attrtypeinfo);
        if (this.chdataLen > that.chdata.length)
        {
            that.chdata = new char[this.chdata.length];
        }
        System.arraycopy(this.chdata, 0, that.chdata, 0, this.chdataLen);

        return that;
    }


    //========================================================
    // Private Methods.
    //========================================================
    private void readChars() throws IOException
    {
        // Lengths count encoded bytes, and every char takes at least one byte, so a buffer of
        // length chars is always enough.
        int length = this.readUTF8Len();

        if (length > this.chdata.length)
        {
            this.chdata = new char[length];
        }
        
        this.chdataLen = readUTFChars(this.chdata, length);
    }


    /**
     * Reads the attribute entries after a start tag into the reused attrs list. The list is reset
     * first so the previous element's attributes never remain.
     */
    private void readAttributes() throws IOException
    {
        QxName  tmpQname;
        int     attrIndex = 0;
        byte    nextEvt = this.peekByte();
        boolean specified;
        String  value;

        this.attrs.reset();

        while (nextEvt == 25 || nextEvt == 24)
        {
            tmpQname = this.readQName(false);

            // Attribute type bytes are read only for an element that carried type info. Otherwise
            // none follow, and the attribute type is cleared.
            if (this.typeinfo.isClear())
            {
                this.attrtypeinfo.clear();
            }
            else
            {
                this.readTypeInfo(this.attrtypeinfo);
            }

            value = this.readUTF(true);

            if (value == null)
            {
                // A value stored as the text null is reported as the empty string.
                value = "";
            }

            specified = this.readBoolean();

            this.attrs.addAttr(tmpQname.getPrefix()   , 
                               tmpQname.getLocalPart(), 
                               tmpQname.getQName()    , 
                               value                  , 
                               specified              , 
                               0                      , 
                               tmpQname.getNamespaceURI());

            // attrIndex matches the position addAttr just filled, so the type info lands on the
            // right attribute.
            this.attrs.setTypeInfo(attrIndex, this.attrtypeinfo.typeid, this.attrtypeinfo.typename);

            nextEvt = this.peekByte();
            attrIndex++;
        }
    }



    /**
     * Reads cross page boundaries. Once a page is exhausted it is unloaded and the next page id is
     * loaded.
     */
    public byte readByte() throws IOException 
    {
        if (this.readPos >= CXMLStream.BUFSIZE)
        {
            // Unload previous page.
            this.stream.unload(this.pageid, false);

            // Load next page.
            this.buf = this.stream.load(++this.pageid, false);
            this.readPos = 0;
        }

        return this.buf[this.readPos++];
    }


    public boolean readBoolean() throws IOException
    {
        return this.readByte() != 0;
    }


    /**
     * Looks at the next byte without moving. At a page end the next page is loaded just long
     * enough to read its first byte and pageid stays unchanged, so the following readByte does the
     * real page switch.
     */
    public byte peekByte() throws IOException 
    {
        if (this.readPos >= CXMLStream.BUFSIZE)
        {
            byte peekByte = this.stream.load(this.pageid + 1, false)[0];
            this.stream.unload(this.pageid + 1, false);
            return peekByte;
        }

        return this.buf[this.readPos];
    }


    /**
     * Unsigned big-endian 16-bit value from 0 to 65535.
     */
    public int readShort() throws IOException
    {
        return ((this.readByte() & 0xFF) << 8) +
               ((this.readByte() & 0xFF) << 0);
    }


    public char readChar() throws IOException 
    {
        return (char) (((this.readByte() & 0xFF) << 8) +
                       ((this.readByte() & 0xFF) << 0));
    }


    public int readInt() throws IOException
    {
        return ((this.readByte() & 0xFF) << 24) + 
               ((this.readByte() & 0xFF) << 16) + 
               ((this.readByte() & 0xFF) << 8)  +
               ((this.readByte() & 0xFF) << 0);
    }


    public String readUTF() throws IOException
    {
        return this.readUTF(true);
    }


    /**
     * Decodes into the shared chdata buffer and replaces chdataLen, so content still needed must
     * be taken first. With utfNullable, the exact text null reads back as null; names pass false
     * so they are kept as written.
     */
    private final String readUTF(boolean utfNullable) throws IOException
    {
        int length;
        String str;

        length = this.readUTF8Len();

        if (length > this.chdata.length)
        {
            this.chdata = new char[length];
        }
                
        this.chdataLen = this.readUTFChars(this.chdata, length);

        str = new String(this.chdata, 0, this.chdataLen);

        if (utfNullable && str.equals("null"))
        {
            return null;
        }
        else 
        {
            return str;
        }
    }


    QxName readElemQName() throws IOException
    {
        return this.readQName(true);
    }


    QxName readAttrQName() throws IOException
    { 
        return this.readQName(false);
    }


    /**
     * The first byte says how the name is stored. An inline name (28 for elements, 25 for
     * attributes) is added to its code space so later tokens resolve; a token (15 or 24) is looked
     * up there.
     */
    QxName readQName(boolean isElem) throws IOException
    {
        String localName = "";
        String nsUri = "";
        CXMLCodeSpace nameCodeSpace;

        if (isElem == true)
        {
            nameCodeSpace = this.stream.elemCodeSpace;
        }
        else
        {
            nameCodeSpace = this.stream.attrCodeSpace;
        }

        byte nameByte = this.readByte();

        // Read from the UTF if only element name is not known yet.
        if (nameByte == (isElem ? 28 : 25))
        {
            localName = readUTF(false);
            nameCodeSpace.addToken(localName);
        }
        else
        {
            // Read from the codepage.
            if (nameByte == (isElem ? 15 : 24))
            {
                nameByte = this.readByte();
                int token;

                // The lead byte gives the token width: top bits 10 take one more byte, 11 take two
                // more, and anything else is the token itself.
                if ((nameByte & 0xC0) == 0x80)
                {
                    
                    byte tokenByteLO = readByte();
                    token = CXMLCodeSpace.extractTokenValue(nameByte, tokenByteLO);
                }
                else if ((nameByte & 0xC0) == 0xC0)
                {
                    byte tokenByteHI = readByte();
                    byte tokenByteLO = readByte();
                    token = CXMLCodeSpace.extractTokenValue(nameByte, tokenByteHI, tokenByteLO);
                }
                else 
                {
                    token = nameByte;
                }

                localName = nameCodeSpace.getElementFromToken(token);
            }
        }

        // Check for namespace.
        byte nextEvt = this.peekByte();
        int nsToken;

        // An optional namespace follows. 27 introduces an inline URI that is registered for later
        // tokens, and 33 introduces a namespace token. Without either, the URI stays empty.
        if ((nextEvt == 27) || (nextEvt == 33))
        {
            nextEvt = readByte();

            if (nextEvt == 27)
            {
                nsUri = readUTF(false);
                this.stream.nsCodeSpace.addToken(nsUri);
            }
            else
            {
                nextEvt = readByte();

                // 2-byte token.
                if ((nextEvt & 0xC0) == 0x80)
                {
                    byte tokenTmp;
                    tokenTmp = readByte();
                    nsToken = CXMLCodeSpace.extractTokenValue(nextEvt, tokenTmp);
                }
                else
                {
                    // 3-byte token.
                    if ((nextEvt & 0xC0) == 0xC0)
                    {
                        byte tokenByteHI;
                        byte tokenByteLO;
                        tokenByteHI = readByte();
                        tokenByteLO = readByte();
                        nsToken = CXMLCodeSpace.extractTokenValue(nextEvt, tokenByteHI, tokenByteLO);
                    }
                    else
                    {
                        // 1-byte token.
                        nsToken = nextEvt;
                    }
                }

                nsUri = this.stream.nsCodeSpace.getElementFromToken(nsToken);
            }
        }

        return QxNameHash.create(nsUri, localName);
    }


    /**
     * Fields are reset first, so when no type bytes follow the info is left clear and isClear()
     * holds.
     */
    void readTypeInfo(TypeInfo info)
      throws IOException 
    {
        int len;

        info.global = false;
        info.nillable = false;
        info.typename = null;
        info.typeid = -1;

        byte xsiType = this.peekByte();

        // 35 carries the type name inline and stores it at the given list index. 36 only gives the
        // index of a name stored earlier.
        if (xsiType == 35 || xsiType == 36)
        {
            String localName;
            String prefix;
            this.readByte();
            byte lenbyte = this.readByte();
            // Flag bits: 0x01 global, 0x02 nillable, 0x04 a type id byte follows, 0x08 the index
            // is a 4-byte int rather than a 2-byte short.
            info.nillable = (lenbyte & 0x02) == 0x02;
            info.global = (lenbyte & 0x01) == 0x01;

            if ((lenbyte & 0x04) == 0x04) 
            {
                info.typeid = this.readByte();
            }

            if ((lenbyte & 0x08) == 0x08) 
            {
                len = this.readInt();
            }
            else
            {
                len= this.readShort();                
            }

            if (xsiType == 35)
            {
                prefix = this.readUTF(false);
                localName = this.readUTF(false);
                info.typename = QxNameHash.create(prefix, localName);
                // Vector.set only replaces existing slots, so the list is padded with nulls up to
                // the index. For example, size 2 and index 5 adds four nulls.
                this.ensureTypeCapacity(len + 1);
                this.stream.getTypeList().set(len, info.typename);
            }
            else
            {
                info.typename = (QxName) this.stream.getTypeList().get(len);
            }
        }
    }


    /**
     * The header is a four-char signature stored as two-byte chars, then a version byte that must
     * be 2, then an optional declaration block introduced by 0x10.
     */
    void readDocument() throws IOException
    {
        char[] mavenXML = new char[4];
        
        for (int i = 0; i < 4; i++)
        {
            mavenXML[i] = this.readChar(); 
        }

        //C X M L
        if ((mavenXML[0] != 99) || (mavenXML[1] != 120) || (mavenXML[2] != 109) || (mavenXML[3] != 108))
        {
            throw new IOException("Error: The binary stream is not a compressed serialized stream");
        }

        //Parser Version
        byte version = this.readByte();

        if (version != 0x02)
        {
            throw new IOException("Error: The binary stream version is not compatible with this release of parser.");
        }
        
        if (this.peekByte() == 0x10)
        {
            this.readByte();
            String xmlVersion = readUTF(false);
            String encoding = readUTF(true);
            this.stream.setVersion(xmlVersion);
            this.stream.setEncoding(encoding);

            byte standalone = this.readByte();
            
            // Standalone byte: 0x01 yes, 0x10 no, 0x11 unset. Any other value leaves the stream's
            // setting as it was.
            if (standalone == 0x01)
            {
                this.stream.setStandalone("yes");
            }
            else if(standalone == 0x10)
            {
                this.stream.setStandalone("no");
            }
            else if(standalone == 0x11)
            {
                this.stream.setStandalone(null);
            }
        }
    }


    /**
     * A 2-byte length of 65535 escapes to a following 4-byte length. For example, FF FF 00 01 00
     * 00 gives 65536.
     */
    int readUTF8Len() throws IOException
    {
        int utflen;
        
        utflen = this.readShort();
        
        if (utflen == 65535)
        {
            utflen = this.readInt();
        }
        
        return utflen;
    }


     /**
      * Decodes len bytes of one- to three-byte UTF-8 and returns the char count, which can be
      * smaller than len. Four-byte lead bytes and stray continuation bytes are rejected. For
      * example, C3 A9 consumes 2 bytes and yields 0xE9.
      */
     int readUTFChars(char[] chars, int len) throws IOException
    {
        int c;
        int i = 0;
        int char2; 
        int char3;
        
        while (len > 0)
        {
            c = this.readByte() & 0xFF;
            
            switch (c >> 4)
            {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7:
                    // 0xxxxxxx 
                    len -= 1;
                    chars[i++] = (char)c;
                    break;
                    
                case 12:
                case 13:
                    // 110x xxxx   10xx xxxx
                    if (len < 2)
                    {
                        throw new UTFDataFormatException();
                    }

                    len -= 2;
                    char2 = this.readByte();
                    
                    if ((char2 & 0xC0) != 0x80)
                    {
                        throw new UTFDataFormatException();
                    }
                    
                    chars[i++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
                    break;
                    
                case 14:
                    // 1110 xxxx  10xxxxxx  10xxxxxx
                    if (len < 3)
                    {
                        throw new UTFDataFormatException();
                    }

                    len -= 3;
                    char2 = this.readByte();
                    char3 = this.readByte();
                    
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                    {
                        throw new UTFDataFormatException();
                    }
                    
                    chars[i++] = (char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | (char3 & 0x3F));
                    break;
                    
                default:
                    throw new UTFDataFormatException();
            }
        }
        
        return i;
    }


    private final QxName readTagName() throws IOException
    {
        String name = this.readUTF(false);
        return QxNameHash.create("", name, "", name);
    }


    /**
     * Walks events without building them, counting depth from 1 until the matching end tag. With
     * skipAttr false, only one event is consumed.
     */
    private void skipContent(boolean skipAttr) throws IOException
    {
        byte   evtByte;
        int    level;
        int    len;

        level = 1;

        do
        {
            evtByte = this.readByte();

            switch (evtByte)
            {
                case TAG_TOKEN:
                case TAG_DEF:
                    level++;
                    this.skipToken(evtByte);
                    this.skipAttrs();
                    break;

                case END:
                    level--;
                    break;

                case XMLDECL_DEF:
                case PI_DEF:
                    this.skipString();
                    this.skipString();
                    this.skipByte();
                    break;

                case CDATA_DEF:
                case CHAR_DEF:
                    this.skipString();
                    break;

                case ATTR_TOKEN:
                case ATTR_DEF:
                    this.skipToken(evtByte);
                    this.skipString();
                    this.skipByte();
                    break;

                case COMMENT_DEF:
                    this.skipString();
                    this.skipByte();
                    break;

                // Element size
                case ELEM_SIZE:
                    // Jumps over len bytes only when the target stays on the current page.
                    // Otherwise the following bytes are walked event by event.
                    len = this.readShort();
                    if (skipAttr && this.readPos + len <= CXMLStream.BUFSIZE)
                    {
                        this.readPos += len;
                    }
                    break;

                // DTD
                case DTD_DEF:
                    // Steps back over the marker byte so readNodeInfo sees the event from its
                    // first byte.
                    this.readPos--;
                    if (this.stream.getDTD() == null)
                    {
                        DTD dtd = new DTD();
                        dtd.readNodeInfo(this, true);
                        this.stream.setDTD(dtd);
                        this.stream.dtdEnd = this.readPos;
                    }
                    else
                    {
                        this.readPos = this.stream.dtdEnd;
                    }
                    break;
                    
                default:
                    throw new RuntimeException("byte " + evtByte + " at " + (this.readPos - 1) + " in " + this.pageid);
            }

        }
        while (skipAttr && (level != 0));
    }


    /**
     * The optional size entry is three bytes: the marker and a two-byte length.
     */
    void skipElemSize() throws IOException
    {
        if (this.peekByte() == 34)
        {
            this.skipByte();
            this.skipByte();
            this.skipByte();
        }
    }


    private void skipAttrs() throws IOException
    {
        byte evtByte;

        evtByte = this.peekByte();

        while ((evtByte == 25) || (evtByte == 24))
        {
            // Skip attribute event type.
            this.skipByte();

            // Skip next token.
            this.skipToken(evtByte);

            // Skip value.
            this.skipString();

            // Skip specified info.
            this.skipByte();
            
            evtByte = this.peekByte();
        } 
    }


    private void skipByte() throws IOException
    {
        if (this.readPos >= CXMLStream.BUFSIZE)
        {
            this.stream.unload(this.pageid, false);
            this.buf = this.stream.load(++this.pageid, false);
            this.readPos = 0;
        }

        this.readPos += 1;
    }


    /**
     * Advances past a length-prefixed string without decoding it and rolls over as many pages as
     * the length spans. For example, readPos at BUFSIZE-10 plus 25 ends 15 bytes into the next
     * page.
     */
    private void skipString() throws IOException
    {
        int len; 
        
        len = this.readShort();

        if (len == 65535)
        {
            len = this.readInt();
        }

        this.readPos += len;

        while (this.readPos >= CXMLStream.BUFSIZE)
        {
            this.readPos -= CXMLStream.BUFSIZE;
            this.stream.unload(this.pageid, false);
            this.buf = this.stream.load(++this.pageid, false);
        }
    }


    /**
     * Skips a name and its optional namespace and type info. Inline names, namespaces and type
     * names are still registered, because later tokens and type indexes refer to them in stream
     * order.
     */
    private void skipToken(byte evtByte) throws IOException
    {
        boolean type = false;
        String localName;

        // elemType is reset at each element and set again if that element carried type bytes. So,
        // as in readAttributes, type bytes after an attribute name are looked for only on a typed
        // element.
        if ((evtByte == 28) ||
            (evtByte == 15))
        {
            type = true;
            this.elemType=false;
        }

        // Read from the UTF if only element name is not known yet.
        if ((evtByte == 28) ||
            (evtByte == 25))
        {
            localName = readUTF(false);

            if (evtByte == 28)
            {
                this.stream.elemCodeSpace.addToken(localName);
            }
            else if (evtByte == 25)
            {
                this.stream.attrCodeSpace.addToken(localName);
            }
        }
        else
        {
            // Read from the codepage.
            evtByte = this.readByte();
           
            // Same width rule as readQName: bit 0x80 adds one byte, and both top bits add a
            // second.
            if ((evtByte & 0x80) == 0x80)
            {
                this.skipByte();
            }

            if ((evtByte & 0xC0) == 0xC0)
            {
                this.skipByte();
            }
        }

        // Check for namespace.
        byte nextEvt = this.peekByte();

        if (nextEvt == 27)
        {
            this.skipByte();
            String ns = readUTF(false);
            this.stream.nsCodeSpace.addToken(ns);
        }
        else if (nextEvt == 33)
        {
            this.skipByte();
            nextEvt = this.readByte();

            if ((nextEvt & 0x80) == 0x80)
            {
                this.skipByte();
            }

            if ((nextEvt & 0xC0) == 0xC0)
            {
                this.skipByte();
            }
        }

        nextEvt = this.peekByte();
        int nsLen;

        if ((type || this.elemType) && (nextEvt == 35 || nextEvt == 36))
        {
            this.readByte();
            byte lenbyte = this.readByte();

            if ((lenbyte & 0x04) == 0x04) 
            {
                this.readByte();
            }

            if ((lenbyte & 0x08) == 0x08) 
            {
               nsLen=this.readInt();
            }
            else
            {
                nsLen=this.readShort();                
            }
            
            if (nextEvt == 35)
            {
                String pref;
                String loc;
                pref=this.readUTF(false);
                loc=this.readUTF(false);
                QxName tname;
                tname=QxNameHash.create(pref, loc);
                this.ensureTypeCapacity(nsLen+1);
                this.stream.getTypeList().set(nsLen, tname);
            }
            if(type)
            {
                this.elemType = true;
            }
        }

    }


    private void ensureTypeCapacity(int len)
    {
        Vector list = this.stream.getTypeList();
        int size = list.size();

        for (int i = size; i < len; i++)
        {
            list.add(null);
        }
    }


    /**
     * Content stored as the four characters null means no content and is reported with length 0.
     */
    private void checkNullStr()
    {
        if (this.chdataLen == 4 && 
            (this.chdata[0] == 'n' && 
             this.chdata[1] == 'u' &&
             this.chdata[2] == 'l' && 
             this.chdata[3] == 'l'))
        {
            this.chdataLen = 0;
        }
    }


    //========================================================
    // Type information of an element or attribute
    //========================================================
    static class TypeInfo 
    {
        /**
         * typeid -1 together with a null typename means no type info.
         */
        QxName  typename;
        int     typeid;
        boolean global;
        boolean nillable;

        boolean isClear()
        {
            return ((this.typename == null) && (this.typeid == -1));
        }


        void clear()
        {
            this.typename = null;
            this.typeid   = -1;
            this.global   = false;
            this.nillable = false;
        }


        public void copy(TypeInfo typeinfo)
        {
            this.typename = typeinfo.typename;
            this.typeid   = typeinfo.typeid;
            this.global   = typeinfo.global;
            this.nillable = typeinfo.nillable;
        }
    }

    /**
     * Event position as a page id plus an offset within the page. Offsets order by page first,
     * then offset, and are equal when both match.
     */
    static class Offset implements InfosetReader.Offset
    {
    	int pageid;
    	short pageoffset;
    	
		Offset(int pageid, short pageoffset)
		{
			this.pageid = pageid;
			this.pageoffset = pageoffset;
		}
		
		public int compareTo(Object o)
		{
			CXMLReader.Offset that = (CXMLReader.Offset) o;
			int pageidDelta = this.pageid - that.pageid;
			return pageidDelta == 0 ? this.pageoffset - that.pageoffset : pageidDelta;
		}
		
		public String toString() { return "ID" + this.pageid + "-" + this.pageoffset; }
		
		public boolean equals(Object obj)
		{
			if (obj instanceof CXMLReader.Offset)
			{
				return this.compareTo((CXMLReader.Offset) obj) == 0;
			}
			else return false;
		}
    	
    }
}
