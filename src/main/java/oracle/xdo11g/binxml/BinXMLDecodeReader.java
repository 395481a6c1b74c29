package oracle.xdo11g.binxml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.XMLLocator;
import oracle.xdo11g.scalable.BinaryStream;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.util.XMLError;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Reads the stream BinXMLEncoderImpl writes. getNextEvent decodes opcodes up to the next infoset
 * event; decode pushes the events to SAX handlers and BinXMLInfosetReader serves them through the
 * pull API. The bottom of elemStack is a document pseudo-element. For every event but text the
 * node itself is on top (an ended element until the next event, a PI, comment or CDATA as a
 * transient entry), so its parent is second from top. eventMark and mark are byte offsets in the
 * stream: the first opcode of the current event and the read position.
 */
class BinXMLDecodeReader implements BinXMLConstants
{
  static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
  /**
   * Prefixes of the predefined namespace ids, used when no binding for the id is in scope.
   */
  static final String[] RESERVED_PFX = { null, "xml", "xmlns", "xsi", "xsd", "csx", null, null, "xi" };

  BinXMLStreamImpl        binStream;
  BinXMLDecoderImpl       decoder;
  BinXMLTokenManager      tokenMngr;
  BinXMLVocabularyManager vocabMngr;
  XMLError                err;

  int     event;
  /**
   * 2 after the start of an element written in one opcode, 3 on its text.
   */
  int     state;
  /**
   * What the next event drops from elemStack first: 1 an ended element, 2 a transient entry.
   */
  int     popKind;
  DecodeElemStack       elemStack = new DecodeElemStack();
  Stack<PrefixInfo>     nsStack   = new Stack<PrefixInfo>();
  /**
   * DEFPFX definitions in stream order.
   */
  ArrayList<PrefixInfo> pfxTable  = new ArrayList<PrefixInfo>();
  /**
   * The current element; between the children of an array-mode parent it is the array's template.
   */
  DecodeElem curElem;
  /**
   * The last ended child of the top element, which ARRBEG takes as the array's template.
   */
  DecodeElem prevSibling;
  int        eventMark;
  int        mark;
  short      oldKidnum;

  BinXMLSchema            schema;
  Stack<BinXMLSchema>     schemaStack = new Stack<BinXMLSchema>();
  ArrayList<BinXMLSchema> schemas     = new ArrayList<BinXMLSchema>();
  DecodeStream            curStream   = new DecodeStream();
  boolean                 printLocator = false;
  long                    locId;
  BinXMLVocabId           vocabId = new BinXMLVocabId();

  SAXAttrList attrlist = new SAXAttrList(16);
  String      value, piTarget, dtdName, publicId, systemId, elemName, contentSpec;
  String      attrName, attrType, attrMode, entName, notName;
  long        datalen;
  String      encoding, version, standalone;

  private byte[]  page = new byte[BinaryStream.BUFSIZE];
  private int     pageNo = -1;
  private int     pageLen;
  /* header of the last start, PRPT or PRPK opcode read */
  private boolean opByKid;
  private long    opId;
  private short   opKid;
  private int     opFlags;
  private int     opType;
  private short   opPfx;

  BinXMLDecodeReader( BinXMLStreamImpl stream, BinXMLDecoderImpl decoder ) throws BinXMLException
  {
    BinXMLProcessorImpl proc = (BinXMLProcessorImpl)stream.getBinXMLProcessor();

    binStream    = stream;
    this.decoder = decoder;
    tokenMngr    = proc.getTokenManager();
    vocabMngr    = proc.getVocabularyManager();
    err          = (decoder != null) ? decoder.getXMLError() : stream.err;
    // This is the document pseudo-element at the bottom of the stack.
    pushElem( elemStack.getNew() );
  }

  /**
   * Pushes the whole document to SAX. Comments, CDATA and DTD declarations go to the decoder's
   * handlers, or to the content handler when it implements the handler interface itself.
   */
  void decode( ContentHandler cntHdlr, ErrorHandler errHdlr ) throws BinXMLException
  {
    LexicalHandler lexHdlr = (decoder != null) ? decoder.lexHdlr : null;
    DeclHandler    decHdlr = (decoder != null) ? decoder.decHdlr : null;
    DTDHandler     dtdHdlr = (decoder != null) ? decoder.dtdHdlr : null;

    // Decoder handlers take precedence over a content handler that also implements the interface.
    if( lexHdlr == null && cntHdlr instanceof LexicalHandler )
      lexHdlr = (LexicalHandler)cntHdlr;
    if( decHdlr == null && cntHdlr instanceof DeclHandler )
      decHdlr = (DeclHandler)cntHdlr;
    if( dtdHdlr == null && cntHdlr instanceof DTDHandler )
      dtdHdlr = (DTDHandler)cntHdlr;
    try
    {
      // Event 8 ends the loop; endDocument is sent once after it.
      while( getNextEvent() != 8 )
      {
        switch( event )
        {
          case 7 :
            // A locator is only given when the DOC header carried a version.
            if( version != null )
              cntHdlr.setDocumentLocator( new DocLocator() );
            cntHdlr.startDocument();
            break;
          case 1 :
            // Mappings declared on this element have depth equal to the stack size once it is
            // pushed. They are reported in declaration order, before startElement.
            for( PrefixInfo p : nsStack )
              if( p.depth == elemStack.size() )
                cntHdlr.startPrefixMapping( p.prefix, nsURI( p.nsid ) );
            cntHdlr.startElement( curElem.uri, curElem.local,
                                  qname( curElem.prefix, curElem.local ), attrlist );
            break;
          case 2 :
            cntHdlr.endElement( curElem.uri, curElem.local,
                                qname( curElem.prefix, curElem.local ) );
            // The ended element is still on elemStack here, so the size still matches the depth of
            // its declarations.
            for( PrefixInfo p : nsStack )
              if( p.depth == elemStack.size() )
                cntHdlr.endPrefixMapping( p.prefix );
            break;
          case 4 :
            cntHdlr.characters( value.toCharArray(), 0, value.length() );
            break;
          case 12 :
            if( lexHdlr != null )
              lexHdlr.startCDATA();
            cntHdlr.characters( value.toCharArray(), 0, value.length() );
            if( lexHdlr != null )
              lexHdlr.endCDATA();
            break;
          case 5 :
            if( lexHdlr != null )
              lexHdlr.comment( value.toCharArray(), 0, value.length() );
            break;
          case 3 :
            cntHdlr.processingInstruction( piTarget, value );
            break;
          case 100 :
            if( lexHdlr != null )
              lexHdlr.startDTD( dtdName, publicId, systemId );
            break;
          case 108 :
            if( lexHdlr != null )
              lexHdlr.endDTD();
            break;
          case 101 :
            if( decHdlr != null )
              decHdlr.elementDecl( elemName, contentSpec );
            break;
          case 102 :
            if( decHdlr != null )
              decHdlr.attributeDecl( elemName, attrName, attrType, attrMode, value );
            break;
          case 103 :
            if( decHdlr != null )
              decHdlr.internalEntityDecl( entName, value );
            break;
          case 105 :
            if( decHdlr != null )
              decHdlr.externalEntityDecl( entName, publicId, systemId );
            break;
          case 104 :
            if( dtdHdlr != null )
              dtdHdlr.unparsedEntityDecl( entName, publicId, systemId, notName );
            break;
          case 107 :
            if( dtdHdlr != null )
              dtdHdlr.notationDecl( notName, publicId, systemId );
            break;
          default :
            break;
        }
      }
      cntHdlr.endDocument();
    }
    catch( SAXException ex )
    {
      // SAX errors from any handler surface as BinXMLException.
      throw new BinXMLException( ex );
    }
  }

  /**
   * Reads a stream of token definitions into tm, up to ENDSEC or the first other opcode.
   */
  void decodeVocabDoc( BinXMLTokenManager tm ) throws BinXMLException
  {
    while( true )
    {
      int op = readByte();

      if( op >= DEFNM4L1 && op <= DEFQ8N8L2 )
        readDef( op, tm );
      else if( op == STRTSEC )
        readHeader();
      else if( op == DOC )
        readDoc();
      else if( op == CHUNK )
        skipBytes( binStream, 5 );
      else
        return;
    }
  }

  /**
   * Decodes opcodes from the read position until one event is produced and returns its code.
   */
  int getNextEvent() throws BinXMLException
  {
    boolean fresh = true;
    int     op;

    // Drops what the previous event left on elemStack. An ended element stays on top during its
    // END_ELEMENT so its name, prefix mappings and depth can still be read. A transient entry
    // stays on top while its PI, comment or CDATA is the current event.
    if( popKind != 0 )
      popPending();
    // A one-opcode element yields START, then TEXT only if the value is non-empty, then END. For
    // example, "ab" gives a text event with datalen 2, while "" goes straight to the end.
    if( state == 2 && value.length() > 0 )
    {
      state   = 3;
      datalen = value.length();
      return event = 4;
    }
    if( state != 0 )
      return endElement();

    while( true )
    {
      DecodeElem top = elemStack.peek();

      // Definitions and section opcodes belong to no event, so the mark moves past them.
      if( fresh )
      {
        eventMark = mark;
        // The top element's kid number before this event's opcodes advance it.
        oldKidnum = top.kidnum;
      }
      fresh = false;
      op    = readByte();
      // a stream starts with a section header; anything else is not binary XML
      if( eventMark == 0 && op != STRTSEC )
        throw new BinXMLException( err.getMessage0( CSX_INVALID_BINXML_ERR ) );
      if( op >= DEFNM4L1 && op <= DEFQ8N8L2 )
      {
        readDef( op, tokenMngr );
        fresh = true;
        continue;
      }
      // Data written alone: a repeated element in array mode, the next kid in sequential mode,
      // text otherwise.
      if( op <= DATEMPT )
      {
        String text = readData( op );
        if( top.isArrMode() || top.isSeqMode() )
          return startElement( nextElem( top ), 0, text );
        value   = text;
        datalen = text.length();
        return event = 4;
      }
      if( op >= PRPK1L1 && op <= PRPT8L2 )
      {
        String text = readSimple( op );
        // Outside a start tag, a PRPK/PRPT opcode is an element with a simple value.
        return startElement( namedElem( top ), 0, text );
      }
      if( op >= PRPSTK1 && op <= PRPSTT8V )
      {
        readStartHeader( op );
        return startElement( namedElem( top ), opFlags, null );
      }
      switch( op )
      {
        case STRTSEC :
          readHeader();
          fresh = true;
          continue;
        case CHUNK :
          skipBytes( binStream, 5 );
          fresh = true;
          continue;
        case SCHSST1 :
        case SCHSST4 :
          // The id length comes in one byte, followed by a 1- or 4-byte number that is skipped,
          // then the id bytes.
          int idLen = readByte();
          readNum( (op == SCHSST1) ? 1 : 4 );
          BinXMLSchema sch = vocabMngr.getBinXMLSchema( readArray( idLen ) );
          if( sch == null )
            throw new BinXMLException( err.getMessage0( CSX_NOT_FOUND_ERR ) );
          addSchema( sch );
          pushSchema( sch );
          fresh = true;
          continue;
        case SCHSEND :
          // An unmatched SCHSEND leaves no active schema instead of failing.
          if( !schemaStack.isEmpty() )
            schemaStack.pop();
          schema = schemaStack.isEmpty() ? null : schemaStack.peek();
          fresh = true;
          continue;
        case DOC :
          readDoc();
          return event = 7;
        case ENDSEC :
          // Nothing can follow a section end as an array template.
          prevSibling = null;
          return event = 8;
        case DATNULL :
          // A null kid produces no event; it only advances the parent's kid number.
          top.kidnum++;
          continue;
        case NOSEQ :
          continue;
        case ARRBEG :
          top.setArrMode( true );
          continue;
        case ARREND :
          top.setArrMode( false );
          continue;
        // The ending element is on top, so the saved kid number is taken from its parent.
        case ENDPRP :
          if( elemStack.size() >= 2 )
            oldKidnum = elemStack.get( elemStack.size() - 2 ).kidnum;
          return endElement();
        case ELMSTART :
        case ELMSTSSEQ :
          return startElement( nextElem( top ), (op == ELMSTSSEQ) ? STARTELEM_FLAG_SSEQ : 0, null );
        case TEXT1 :
        case TEXT2 :
        case TEXT8 :
          value   = readString( readNum( lenWidth( op - TEXT1 ) ) );
          datalen = value.length();
          return event = 4;
        case SPACE1 :
        case SPACE2 :
        case SPACE8 :
          StringBuilder sb = new StringBuilder();
          readSpace( op, sb );
          // consecutive runs of different characters make one text event
          while( (op = nextByte()) >= SPACE1 && op <= SPACE8 )
          {
            mark++;
            readSpace( op, sb );
          }
          value   = sb.toString();
          datalen = value.length();
          return event = 4;
        case CDATA1 :
        case CDATA2 :
        case CDATA8 :
          value = readString( readNum( lenWidth( op - CDATA1 ) ) );
          return pushTransient( 12 );
        case CMT1 :
        case CMT2 :
        case CMT8 :
          value = readString( readNum( lenWidth( op - CMT1 ) ) );
          return pushTransient( 5 );
        case PI1L1 :
        case PI2L4 :
          // total covers the target and the data, and tlen is the target's length. With total 10
          // and tlen 3, bytes 0-2 are the target and the last 7 bytes are the data.
          int    total = (int)readNum( (op == PI1L1) ? 1 : 4 );
          int    tlen  = (int)readNum( (op == PI1L1) ? 1 : 2 );
          byte[] pi    = readArray( total );
          piTarget = new String( pi, 0, tlen, StandardCharsets.UTF_8 );
          value    = new String( pi, tlen, total - tlen, StandardCharsets.UTF_8 );
          return pushTransient( 3 );
        case DTDSTR :
        case DTDELEM :
        case DTDALIST :
        case DTDENT :
        case DTDNOT :
          return readDTD( op );
        case DTDEND :
          return event = 108;
        default :
          throw new BinXMLException( err.getMessage0( CSX_INVALID_BINXML_ERR ) );
      }
    }
  }

  /**
   * Steps past the item the read position points at.
   */
  void getNext() throws BinXMLException
  {
    getNextEvent();
  }

  /**
   * From a START_ELEMENT, reads up to the matching END_ELEMENT; from any other event, reads the
   * next event.
   */
  void skipNode() throws BinXMLException
  {
    int depth = elemStack.size();

    if( event != 1 )
    {
      getNextEvent();
      return;
    }
    // depth includes the started element. Its END leaves it on top with the same stack size, so
    // that END is the match. The loop also stops at end of document.
    while( !(getNextEvent() == 2 && elemStack.size() == depth) && event != 8 )
      ;
  }

  short nextByte() throws BinXMLException
  {
    // Peeks without consuming, but it still loads a page and throws at end of stream.
    int   at = mark;
    short b  = (short)readByte();

    mark = at;
    return b;
  }

  short nextByte2() throws BinXMLException
  {
    int   at = mark;
    short b;

    readByte();
    b    = (short)readByte();
    mark = at;
    return b;
  }

  String getEventText() throws BinXMLException
  {
    return value;
  }

  char[] getEventChars() throws BinXMLException
  {
    return value.toCharArray();
  }

  long readBytes( BinXMLStreamImpl stream, byte[] buff, long len ) throws BinXMLException
  {
    int done = 0;

    while( done < len )
    {
      // A copy that crosses a page end is split. n is the room left on the current page, and the
      // rest comes from the next page.
      int off = mark % BinaryStream.BUFSIZE;
      int n   = (int)Math.min( len - done, BinaryStream.BUFSIZE - off );

      loadPage( mark / BinaryStream.BUFSIZE );
      if( off + n > pageLen )
        throw new BinXMLException( err.getMessage0( CSX_UNEXPECTED_EOF_ERR ) );
      System.arraycopy( page, off, buff, done, n );
      done += n;
      mark += n;
    }
    return len;
  }

  long skipBytes( BinXMLStreamImpl stream, long len ) throws BinXMLException
  {
    // Only the position moves; running past the end is detected by the next read.
    mark += (int)len;
    return len;
  }

  /**
   * A negative id is a schema property id; any other id is a token id.
   */
  DecodeElem getDecodeElem( long id ) throws BinXMLException
  {
    DecodeElem elem = elemStack.getNew();

    if( id < 0 )
    {
      setProp( elem, (schema != null) ? schema.getProperty( (int)-id ) : null );
      return elem;
    }
    BinXMLQNameToken tok = tokenMngr.getToken( id );
    elem.id    = id;
    elem.local = tok.getLocalName();
    elem.nsid  = tok.getNamespaceId();
    elem.uri   = nsURI( elem.nsid );
    elem.setPrefix( lookupPrefix( elem.nsid, false ) );
    return elem;
  }

  /**
   * An element known only by its xsi:type; its children are named through the type's property.
   */
  DecodeElem getDecodeElemByTypeId( int typeid )
  {
    DecodeElem elem = elemStack.getNew();

    elem.typeid = typeid;
    // Needs an active schema.
    elem.prop   = schema.getTypeProperty( typeid );
    return elem;
  }

  void pushElem( DecodeElem elem )
  {
    elem.streamId = curStream.id;
    elemStack.push( elem );
  }

  void pushNamespace( PrefixInfo pinfo )
  {
    nsStack.push( pinfo );
  }

  void pushStreamMark( int mark )
  {
    this.mark = mark;
  }

  /**
   * Only one stream is read, so the parent stream is this one.
   */
  void pushStreamParentMark( byte streamId, int mark ) throws BinXMLException
  {
    pushStreamMark( mark );
  }

  void resetSimple()
  {
    // Leaves elemStack without the document pseudo-element.
    elemStack.clear();
    nsStack.clear();
    schemaStack.clear();
    schema      = null;
    state       = 0;
    popKind     = 0;
    curElem     = null;
    prevSibling = null;
  }

  /**
   * Puts every prefix defined so far in scope; the declaring elements are unknown after a seek.
   */
  void copyPrefixTable( Stack<PrefixInfo> ns )
  {
    for( PrefixInfo p : pfxTable )
      ns.push( p );
  }

  String getPrefix( short pfxid )
  {
    PrefixInfo p = getPrefixInfo( pfxid );

    return (p != null) ? p.prefix : null;
  }

  BinXMLSchema getSchema( short id )
  {
    // Schema ids are positions in schemas. addSchema never adds a schema twice, so an id stays
    // fixed once assigned.
    return (id >= 0 && id < schemas.size()) ? schemas.get( id ) : null;
  }

  int getSchemaId( BinXMLSchema sch )
  {
    return (sch == null) ? -1 : schemas.indexOf( sch );
  }

  void pushSchema( BinXMLSchema sch )
  {
    schemaStack.push( sch );
    schema = sch;
  }

  void addSchema( BinXMLSchema sch )
  {
    if( !schemas.contains( sch ) )
      schemas.add( sch );
  }

  /**
   * A new reader over the same stream, at this reader's position; it shares the prefix
   * definitions and schemas read so far.
   */
  Object getReader()
  {
    try
    {
      BinXMLInfosetReader reader = new BinXMLInfosetReader( binStream, decoder );

      // The lists are shared with the new reader, so definitions either reader reads appear in
      // both.
      reader.pfxTable = pfxTable;
      reader.schemas  = schemas;
      // Event 0 means nothing has been read yet, so the new reader starts at the beginning.
      if( event != 0 )
        reader.seek( ((InfosetReader)this).getOffset() );
      return reader;
    }
    catch( BinXMLException ex )
    {
      // Failure to create or position the new reader gives null.
      return null;
    }
  }

  String getlocator()
  {
    return ((InfosetReader)this).getOffset().toString();
  }

  // Private methods ------------------------------------------------------

  private void loadPage( int p )
  {
    // Only one page is cached, so a re-read of the same page costs no load.
    if( p == pageNo )
      return;
    // The page is copied, so no buffer of the stream stays pinned between calls.
    byte[] buf = binStream.load( p, false );
    System.arraycopy( buf, 0, page, 0, page.length );
    pageLen = binStream.getDataLength( p );
    binStream.unload( p, false );
    pageNo = p;
  }

  private int readByte() throws BinXMLException
  {
    loadPage( mark / BinaryStream.BUFSIZE );
    // An offset past the data length of its page is the end of the stream.
    if( mark % BinaryStream.BUFSIZE >= pageLen )
      throw new BinXMLException( err.getMessage0( CSX_UNEXPECTED_EOF_ERR ) );
    // Masked so the byte reads as 0-255.
    return page[mark++ % BinaryStream.BUFSIZE] & 0xff;
  }

  /**
   * Big-endian unsigned number of n bytes.
   */
  private long readNum( int n ) throws BinXMLException
  {
    long v = 0;

    while( n-- > 0 )
      v = (v << 8) | readByte();
    return v;
  }

  private byte[] readArray( int len ) throws BinXMLException
  {
    byte[] buf = new byte[len];

    readBytes( binStream, buf, len );
    return buf;
  }

  private String readString( long len ) throws BinXMLException
  {
    return new String( readArray( (int)len ), StandardCharsets.UTF_8 );
  }

  /**
   * Width of the length after TEXT1/2/8, CDATA1/2/8 and CMT1/2/8.
   */
  private static int lenWidth( int i )
  {
    // Offset 0 gives 1, offset 1 gives 2, and any other offset gives 8.
    return (i == 0) ? 1 : (i == 1) ? 2 : 8;
  }

  /**
   * A schema property id is written negated, in two bytes.
   */
  private long readId( int width ) throws BinXMLException
  {
    long id = readNum( width );

    // Two bytes above 0x7fff become negative, but only when a schema is active. For example,
    // 0xfffe becomes -2, which names schema property 2.
    if( width == 2 && schema != null && id > 0x7fff )
      id -= 0x10000;
    return id;
  }

  private void readHeader() throws BinXMLException
  {
    byte   ver   = (byte)readByte();
    int    opts  = readByte();
    byte[] docid = null;
    byte[] guid  = null;

    // The document id has a 1-byte length. The GUID is always 16 bytes.
    if( (opts & HDR_FLAG_DOCID) != 0 )
      docid = readArray( readByte() );
    if( (opts & HDR_FLAG_RGUID) != 0 )
      guid = readArray( 16 );
    if( decoder != null )
    {
      decoder.version = ver;
      decoder.hdrflg  = (byte)opts;
      decoder.docid   = docid;
      decoder.rguid   = guid;
      decoder.bigeflt = (opts & HDR_FLAG_BIGEFLT) != 0;
    }
  }

  private void readDoc() throws BinXMLException
  {
    int encLen = readByte();
    int flags  = (int)readNum( 2 );

    // An encoding length of 0 means no encoding.
    encoding   = (encLen > 0) ? readString( encLen ) : null;
    version    = ((flags & 2) == 0) ? null : ((flags & 0x1108) == 0x1108) ? "1.1" : "1.0";
    standalone = ((flags & 0x11) == 0x11) ? "yes" : null;
  }

  /**
   * DEFNM, DEFPFX and DEFQ. Ids already known to tm keep their token.
   */
  private void readDef( int op, BinXMLTokenManager tm ) throws BinXMLException
  {
    // The DEFNM, DEFPFX and DEFQ opcodes are told apart only by these range bounds.
    if( op <= DEFNM8L2 )
    {
      int    len  = (int)readNum( (op == DEFNM4L1 || op == DEFNM8L1) ? 1 : 2 );
      long   nsid = readNum( (op < DEFNM8L1) ? 4 : 8 );
      String uri  = readString( len ).intern();

      // The first registration of a namespace id wins, and later definitions of the same id are
      // ignored.
      if( tm.namespaceIdTokens.get( nsid ) == null )
        tm.registerNamespace( nsid, uri );
    }
    else if( op <= DEFPFX8 )
    {
      int   len   = readByte();
      long  nsid  = readNum( (op == DEFPFX4) ? 4 : 8 );
      short pfxid = (short)readNum( 2 );

      // Appended in stream order. Lookups search from the end, so the latest definition of a
      // prefix id wins.
      pfxTable.add( new PrefixInfo( readString( len ).intern(), nsid, pfxid, 0 ) );
    }
    else
    {
      // Bit 0 of the DEFQ offset selects a 1- or 2-byte length, and bit 1 selects a 4- or 8-byte
      // namespace id.
      int     len    = (int)readNum( ((op - DEFQ4N4L1) & 1) + 1 );
      boolean isAttr = readByte() != 0;
      long    id     = readNum( (op < DEFQ8N4L1) ? 4 : 8 );
      long    nsid   = readNum( (((op - DEFQ4N4L1) & 2) == 0) ? 4 : 8 );
      String  local  = readString( len ).intern();

      // An id already known as an element or an attribute keeps its first token.
      if( tm.elementIdTokens.get( id ) == null && tm.attrIdTokens.get( id ) == null )
        tm.registerTokenId( id, local, nsid, isAttr );
    }
  }

  /**
   * Start opcodes 198-212: [inner flags], kid number or token, [flags], [type id], [prefix id].
   */
  private void readStartHeader( int op ) throws BinXMLException
  {
    // k 0-1 selects a kid number of 1 or 2 bytes. k 2-4 selects a token id of 1 << (k - 1) bytes,
    // that is 2, 4 or 8.
    int k  = (op - PRPSTK1) % 5;
    // Only opcodes from PRPSTK1V on carry inner flags. Bit 4 adds a u4 type id and bit 2 adds a u2
    // prefix id.
    int f1 = (op >= PRPSTK1V) ? readByte() : 0;

    opByKid = k < 2;
    if( opByKid )
      opKid = (short)readNum( k + 1 );
    else
      opId = readId( 1 << (k - 1) );
    opFlags = (op >= PRPSTK1F) ? readByte() : 0;
    opType  = ((f1 & 4) != 0) ? (int)readNum( 4 ) : 0;
    opPfx   = ((f1 & 2) != 0) ? (short)readNum( 2 ) : 0;
  }

  /**
   * PRPK/PRPT: value type or length, kid number or token, value. Returns the value.
   */
  private String readSimple( int op ) throws BinXMLException
  {
    // An even offset has a 1-byte data opcode before the value. An odd offset has a u2 length
    // carrying the binary mask.
    boolean l1 = ((op - PRPK1L1) & 1) == 0;
    long    lw = readNum( l1 ? 1 : 2 );

    opByKid = op < PRPT2L1;
    if( opByKid )
      opKid = (short)readNum( (op < PRPK2L1) ? 1 : 2 );
    else
      opId = readId( 2 << ((op - PRPT2L1) / 2) );
    opFlags = 0;
    opType  = 0;
    opPfx   = 0;
    return l1 ? readData( (int)lw ) : readData( lw & DATL2MAXLEN, (lw & DATL2BINMSK) != 0 );
  }

  /**
   * Value of a value-type opcode: strings, binary (as hex), QNames, empty values and the
   * DATAL2/DATAL8 length forms.
   */
  private String readData( int op ) throws BinXMLException
  {
    long lw;

    // Opcode n up to DATSTR64 is a string of n + 1 bytes, so opcode 0 is one byte. Binary values
    // come back as hex text, two characters per byte.
    if( op <= DATSTR64 )
      return readString( op + 1 );
    if( op <= DATBIN32 )
      return BinXMLUtil.convBytesToHexString( readArray( op - DATBIN1 + 1 ) );
    switch( op )
    {
      case DATEMPT :
        return "";
      case DATQNM :
        readByte();
        BinXMLQNameToken tok = tokenMngr.getToken( readNum( 4 ) );
        int   pflag = readByte();
        short pfxid = (short)readNum( 2 );
        // Only pflag 2 puts the prefix on the local name.
        return (pflag == 2) ? qname( getPrefix( pfxid ), tok.getLocalName() ) : tok.getLocalName();
      case DATAL2 :
        lw = readNum( 2 );
        return readData( lw & DATL2MAXLEN, (lw & DATL2BINMSK) != 0 );
      case DATAL8 :
        lw = readNum( 8 );
        return readData( lw & DATL8MAXLEN, (lw & DATL8BINMSK) != 0 );
      default :
        throw new BinXMLException( err.getMessage0( CSX_INVALID_ENCTYPE_ERR ) );
    }
  }

  private String readData( long len, boolean binary ) throws BinXMLException
  {
    return binary ? BinXMLUtil.convBytesToHexString( readArray( (int)len ) ) : readString( len );
  }

  /**
   * SPACE1: kind<<5 | count; SPACE2: kind<<13 | count; SPACE8: kind<<5, 3 zero bytes, u4 count.
   * Kinds 0-3 are space, tab, LF and CR; kind 4 is a newline followed by spaces.
   */
  private void readSpace( int op, StringBuilder sb ) throws BinXMLException
  {
    int kind;
    int count;

    if( op == SPACE1 )
    {
      int b = readByte();
      kind  = b >> 5;
      count = b & SPACE1_IDMASK;
    }
    else if( op == SPACE2 )
    {
      int v = (int)readNum( 2 );
      kind  = v >> 13;
      count = v & SPACE2_IDMASK;
    }
    else
    {
      kind  = readByte() >> 5;
      readNum( 3 );
      count = (int)readNum( 4 );
    }
    // Kinds 4-7 all give a newline followed by count - 1 spaces. Count 5 gives "\n" and 4 spaces,
    // and count 0 gives just "\n".
    if( kind >= 4 )
    {
      sb.append( '\n' );
      count--;
      kind = 0;
    }
    while( count-- > 0 )
      sb.append( " \t\n\r".charAt( kind ) );
  }

  private int readDTD( int op ) throws BinXMLException
  {
    // The total is read and not used, because the fields carry their own lengths.
    readNum( 2 ); // total length
    switch( op )
    {
      case DTDSTR :
        dtdName  = readField();
        publicId = readField();
        systemId = readField();
        return event = 100;
      case DTDELEM :
        elemName    = readField();
        contentSpec = readField();
        return event = 101;
      case DTDALIST :
        elemName = readField();
        attrName = readField();
        attrType = readField();
        attrMode = readField();
        value    = readField();
        return event = 102;
      case DTDENT :
        entName  = readField();
        value    = readField();
        publicId = readField();
        systemId = readField();
        notName  = readField();
        // A value marks an internal entity and a notation marks an unparsed one. Any other entity
        // is external.
        return event = (value != null) ? 103 : (notName != null) ? 104 : 105;
      default :
        notName  = readField();
        publicId = readField();
        systemId = readField();
        return event = 107;
    }
  }

  /**
   * A DTD field: u2 length and UTF-8; an empty field stands for null.
   */
  private String readField() throws BinXMLException
  {
    int len = (int)readNum( 2 );

    return (len == 0) ? null : readString( len );
  }

  private int startElement( DecodeElem elem, int flags, String text ) throws BinXMLException
  {
    // The new element has no ended children yet, so there is no array template.
    elem.setSeqMode( (flags & STARTELEM_FLAG_SSEQ) != 0 );
    pushElem( elem );
    curElem     = elem;
    prevSibling = null;
    if( text == null )
      readStartTag( elem );
    else
    {
      // written in one opcode: the text and the end follow as events of their own
      attrlist.reset();
      elem.setPrefix( elemPrefix( elem ) );
      value = text;
      state = 2;
    }
    return event = 1;
  }

  /**
   * Namespace declarations and attributes follow the start opcode; the first other opcode ends
   * the start tag and is left for the next event.
   */
  private void readStartTag( DecodeElem elem ) throws BinXMLException
  {
    // Taken after the element was pushed, so its NMSPC entries get the same depth that decode and
    // popPending compare with.
    int depth = elemStack.size();

    attrlist.reset();
    while( true )
    {
      int at = mark;
      int op = readByte();

      if( op >= DEFNM4L1 && op <= DEFQ8N8L2 )
        readDef( op, tokenMngr );
      else if( op == NMSPC )
      {
        PrefixInfo p = getPrefixInfo( (short)readNum( 2 ) );
        if( p == null )
          throw new BinXMLException( err.getMessage0( CSX_INVALID_BINXML_ERR ) );
        nsStack.push( new PrefixInfo( p.prefix, p.nsid, p.pfxid, depth ) );
        // An empty prefix is the default namespace, declared by the plain xmlns attribute.
        if( p.prefix.length() == 0 )
          attrlist.addAttr( "", "xmlns", "xmlns", nsURI( p.nsid ), true, 0, XMLNS_URI );
        else
          attrlist.addAttr( "xmlns", p.prefix, ("xmlns:" + p.prefix).intern(), nsURI( p.nsid ),
                            true, 0, XMLNS_URI );
      }
      else if( op != NOSEQ && !readAttribute( op, elem ) )
      {
        // readAttribute may already have read this opcode's header and value. Rewinding to at
        // undoes that, so the same opcode is read again as the next event.
        mark = at;
        break;
      }
    }
    elem.setPrefix( elemPrefix( elem ) );
  }

  /**
   * Adds the attribute written by op to attrlist; false when op is not an attribute of elem.
   */
  private boolean readAttribute( int op, DecodeElem elem ) throws BinXMLException
  {
    String text = null;

    if( op >= PRPK1L1 && op <= PRPT8L2 )
      text = readSimple( op );
    else if( op >= PRPSTK1 && op <= PRPSTT8V )
      readStartHeader( op );
    else
      return false;
    if( opByKid ? !kidProp( elem, opKid ).isAttribute()
                : (opId < 0 || !tokenMngr.getToken( opId ).isAttr()) )
      return false;
    if( text == null )
    {
      // a prefixed or long value: data opcodes up to ENDPRP
      StringBuilder sb = new StringBuilder();
      while( (op = readByte()) != ENDPRP )
        sb.append( readData( op ) );
      text = sb.toString();
    }
    DecodeElem attr = namedElem( elem );
    // An explicit prefix id wins. Otherwise the attribute takes an in-scope prefix that is not the
    // default one.
    String     pfx  = (attr.pfxid != 0) ? getPrefix( attr.pfxid ) : lookupPrefix( attr.nsid, true );
    attrlist.addAttr( pfx, attr.local, qname( pfx, attr.local ), text, true, 0, attr.uri );
    return true;
  }

  /**
   * The node named by the last header read: by kid number under parent, or by token/property id.
   */
  private DecodeElem namedElem( DecodeElem parent ) throws BinXMLException
  {
    DecodeElem elem;

    if( opByKid )
    {
      elem = elemStack.getNew();
      setProp( elem, kidProp( parent, opKid ) );
    }
    else
      elem = getDecodeElem( opId );
    elem.pfxid = opPfx;
    if( opType != 0 )
    {
      elem.typeid = opType;
      elem.prop   = schema.getTypeProperty( opType );
    }
    return elem;
  }

  /**
   * The child named by ELMSTART/ELMSTSSEQ or by data alone: a copy of the array's template, or
   * the parent's next kid in sequential mode.
   */
  private DecodeElem nextElem( DecodeElem parent ) throws BinXMLException
  {
    DecodeElem elem = elemStack.getNew();

    if( parent.isArrMode() )
    {
      // The array template is the last ended sibling, falling back to the current element.
      DecodeElem tmpl = (prevSibling != null) ? prevSibling : curElem;
      elem.id     = tmpl.id;
      elem.pfxid  = tmpl.pfxid;
      elem.typeid = tmpl.typeid;
      elem.nsid   = tmpl.nsid;
      elem.local  = tmpl.local;
      elem.uri    = tmpl.uri;
      elem.prop   = tmpl.prop;
    }
    else
    {
      // The kid number is pre-incremented, so a DATNULL that already bumped kidnum makes this
      // element the kid after the skipped one.
      parent.kidnum++;
      setProp( elem, kidProp( parent, parent.kidnum ) );
    }
    return elem;
  }

  private BinXMLProperty kidProp( DecodeElem parent, short kid ) throws BinXMLException
  {
    // Kid numbers only mean something under a schema property. Without one, the stream is
    // rejected.
    if( schema == null || parent.prop == null )
      throw new BinXMLException( err.getMessage0( CSX_INVALID_BINXML_ERR ) );
    return schema.getProperty( parent.prop, kid );
  }

  private void setProp( DecodeElem elem, BinXMLProperty prop ) throws BinXMLException
  {
    if( prop == null )
      throw new BinXMLException( err.getMessage0( CSX_INVALID_BINXML_ERR ) );
    QName qn   = prop.getQName();
    elem.prop  = prop;
    // The id is negated to follow getDecodeElem's convention that negative ids are schema
    // properties.
    elem.id    = -prop.getPropId();
    elem.local = qn.getLocalPart().intern();
    elem.uri   = qn.getNamespaceURI();
    elem.nsid  = nsidOf( elem.uri );
    elem.setPrefix( lookupPrefix( elem.nsid, false ) );
  }

  private int endElement()
  {
    state   = 0;
    // The ended element becomes current but is only popped at the next event.
    curElem = elemStack.peek();
    popKind = 1;
    return event = 2;
  }

  /**
   * PIs, comments and CDATA are on top of elemStack while they are the current event.
   */
  private int pushTransient( int ev )
  {
    pushElem( elemStack.getNew() );
    popKind = 2;
    return event = ev;
  }

  private void popPending()
  {
    int depth = elemStack.size();

    if( popKind == 2 )
      elemStack.pop();
    else
    {
      // the pseudo-element of a seek stays, standing for the parent it replaced
      prevSibling = (depth > 1) ? elemStack.pop() : elemStack.peek();
      // Namespace entries of the popped element and anything deeper go out of scope. Entries at
      // depth 0 from copyPrefixTable are never popped, since depth is at least 1.
      while( !nsStack.isEmpty() && nsStack.peek().depth >= depth )
        nsStack.pop();
    }
    popKind = 0;
  }

  private PrefixInfo getPrefixInfo( short pfxid )
  {
    for( int i = pfxTable.size() - 1; i >= 0; i-- )
      if( pfxTable.get( i ).pfxid == pfxid )
        return pfxTable.get( i );
    return null;
  }

  private String elemPrefix( DecodeElem elem )
  {
    return (elem.pfxid != 0) ? getPrefix( elem.pfxid ) : lookupPrefix( elem.nsid, false );
  }

  /**
   * Without a prefix id in the stream, a name takes the innermost prefix in scope for its
   * namespace (never the default one for an attribute), else the latest one defined.
   */
  private String lookupPrefix( long nsid, boolean attr )
  {
    // Names without a namespace have an empty prefix.
    if( nsid == NAMESPACEID_NONAMESPACE )
      return "";
    for( int i = nsStack.size() - 1; i >= 0; i-- )
    {
      PrefixInfo p = nsStack.get( i );
      if( p.nsid == nsid && !(attr && p.prefix.length() == 0) )
        return p.prefix;
    }
    for( int i = pfxTable.size() - 1; i >= 0; i-- )
    {
      PrefixInfo p = pfxTable.get( i );
      if( p.nsid == nsid && !(attr && p.prefix.length() == 0) )
        return p.prefix;
    }
    // Falls back to the prefix of a predefined namespace id; id 0 and unlisted ids give "".
    if( nsid > 0 && nsid < RESERVED_PFX.length && RESERVED_PFX[(int)nsid] != null )
      return RESERVED_PFX[(int)nsid];
    return "";
  }

  private String nsURI( long nsid ) throws BinXMLException
  {
    if( nsid == NAMESPACEID_NONAMESPACE )
      return "";
    BinXMLNamespaceToken tok = tokenMngr.getNamespaceToken( nsid );
    if( tok == null )
      throw new BinXMLException( err.getMessage0( CSX_INVALID_BINXML_ERR ) );
    return tok.getNamespaceURI();
  }

  private long nsidOf( String uri ) throws BinXMLException
  {
    return (uri.length() == 0) ? NAMESPACEID_NONAMESPACE : tokenMngr.getNamespaceTokenId( uri );
  }

  private static String qname( String prefix, String local )
  {
    // Interned so equal qualified names share one instance.
    return (prefix == null || prefix.length() == 0) ? local : (prefix + ":" + local).intern();
  }

  // Nested classes -------------------------------------------------------

  static class DecodeElemStack extends Stack<DecodeElem>
  {
    DecodeElem getNew()
    {
      return new DecodeElem();
    }
  }

  /**
   * The stream being read; a single stream has id 0 and no locator.
   */
  static class DecodeStream
  {
    byte   id;
    String locator;
  }

  /**
   * Hands the XML declaration of the DOC header to the content handler.
   */
  class DocLocator implements XMLLocator
  {
    public String getXMLVersion()   { return version; }
    public String getEncoding()     { return encoding; }
    public String getStandalone()   { return standalone; }
    public String getDeclEncoding() { return encoding; }
    public String getPublicId()     { return null; }
    public String getSystemId()     { return null; }
    public int getLineNumber()      { return -1; }
    public int getColumnNumber()    { return -1; }
  }
}
