/*
 * Presents a binary XML stream as a pull-style infoset. next() advances the inherited decoder
 * through getNextEvent, and the accessors read the current event's name, text and attributes from
 * state kept in the base class. getOffset captures the decode position as a Locator subclass
 * chosen from element-stack flags. seek restores such a position by resetting the decoder, pushing
 * the saved stream mark, the prefix table and a rebuilt element stack, then decoding the event at
 * that mark. DTD events are gathered by buildDTD into a DTDBuilder, and most public methods print
 * or swallow BinXMLException instead of throwing it.
 */
package oracle.xdo11g.binxml;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.DTDBuilder;
import oracle.xdo11g.parser.v2.TypedAttributes;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.util.QxNameHash;

import org.xml.sax.SAXException;

public class BinXMLInfosetReader extends BinXMLDecodeReader
                                 implements InfosetReader, BinXMLConstants
{
  /**
   * Created on the first DTD event and kept, so getDoctype can return the built doctype later.
   */
  DTDBuilder builder;
  /**
   * Set once buildDTD reaches event 108. After that, DTD events are still walked but no builder
   * calls are made, so the same declarations are never fed twice.
   */
  boolean    dtd = false;

  BinXMLInfosetReader( BinXMLStreamImpl stream, BinXMLDecoderImpl decoder ) throws BinXMLException
  {
    super( stream, decoder );
  }
  
  BinXMLInfosetReader( BinXMLStreamImpl stream ) throws BinXMLException
  {
    super( stream, null );
  }

  String getStreamURI()
  {
    return binStream.getStreamURI();
  }

  /**
   * Chooses the element whose flags decide the locator kind. For events other than 4 with at least
   * two stacked elements, that is the parent (second from top). Otherwise it is the top element,
   * with its flags remapped for state 3 or when a previous sibling exists.
   */
  public Offset getOffset()
  {
    DecodeElem elem;
    Locator    locator = null;
    short      flags;

    // Example: with three stacked elements and event 1, the element at index size-2 is used and
    // its flags pass through unchanged.
    if ( event != 4 && elemStack.size() >= 2 )
    {
      elem  = (DecodeElem) elemStack.get( elemStack.size() - 2 );
      flags = elem.flags;
    }
    else
    {
      elem  = (DecodeElem) elemStack.peek();
      // In state 3 the parent's mode is collapsed into kind 6 (array), 7 (sequence) or 8
      // (neither), which seek rebuilds differently from kinds 1, 2 and 0.
      if ( state == 3 )
      {
        elem  = (DecodeElem) elemStack.get( elemStack.size() - 2 );
        if ( elem.isArrMode() )
          flags = 6;
        else if ( elem.isSeqMode() )
          flags = 7;
        else flags = 8;
      }
      else if ( prevSibling != null )
      switch( elem.flags & 0x000F )
      {
        case 0:
          flags = 9;
          break;
        case 2:
          flags = 10;
          break;
        default:
          flags = elem.flags;
      }
      else flags = elem.flags;
    }

    // the low nibble of flags selects the locator kind; 0x10 marks a type id key
    switch ( flags & 0x000F )
    {
      case 0:
        locator = new Locator( flags, eventMark );
        break;
      case 1:
        locator = new LocatorArray( flags, eventMark, curElem.id, curElem.pfxid );
        break;
      case 2:
        // When typeid is non-zero it becomes the key and bit 0x10 is set, which makes seek call
        // getDecodeElemByTypeId. For example, typeid 17 with flags 2 gives flags 0x12 and key 17;
        // otherwise the element id is the key.
        long key;
        if ( elem.typeid != 0 )
        {
          flags |= 0x10;
          key    = (long)elem.typeid;
        }
        else key = elem.id;
        locator = new LocatorSchema( flags, eventMark, key, oldKidnum, (byte)getSchemaId(schema) );
        break;
      case 3:
        if ( elem.typeid != 0 )
        {
          flags |= 0x10;
          key    = (long)elem.typeid;
        }
        else key = elem.id;
        locator = new LocatorArraySchema( flags, eventMark, 
                                          curElem.id, curElem.pfxid, key, oldKidnum,
                                          (byte)getSchemaId(schema) );
        break;
      case 6:
        locator = new LocatorArray( flags, eventMark, curElem.id, curElem.pfxid );
        break;
      case 7:
        if ( elem.typeid != 0 )
        {
          flags |= 0x10;
          key    = (long)elem.typeid;
        }
        else key = elem.id;
        locator = new LocatorSchema( flags, eventMark, key, oldKidnum, (byte)getSchemaId(schema) );
        break;
      case 8:
        locator = new Locator( flags, eventMark );
        break;
      case 9:
        locator = new LocatorArray( flags, eventMark, curElem.id, curElem.pfxid );
        break;
      case 10:
        if ( elem.typeid != 0 )
        {
          flags |= 0x10;
          key    = (long)elem.typeid;
        }
        else key = elem.id;
        locator = new LocatorArraySchema( flags, eventMark, 
                                          curElem.id, curElem.pfxid, key, oldKidnum,
                                          (byte)getSchemaId(schema) );
        break;
      default:
        break;
    }
    // Stores the schema index on the base Locator so that seek's schid >= 0 test re-pushes this
    // schema before rebuilding; a null schema leaves the constructor's -1.
    if ( schema != null)
      locator.schid = (byte)getSchemaId(schema);
    // ORing 4 into the low nibble changes the kind seek dispatches on. For example, flags 0 become
    // 4, which seek handles by reopening the parent stream at streamId.
    if ( elem.streamId != curStream.id && state != 3 )
    {
      // stream locator
      locator.streamId = elem.streamId;
      locator.flags   |= 4;
    }

    if( printLocator )
    {
      System.out.print( "getOffset - " );
      locator.print();
    }

    return locator;
  }

  /**
   * Rebuilds decoder state from a Locator made by getOffset. resetSimple clears the current state,
   * and the saved schema is pushed when schid is set. Each case then pushes the saved mark, copies
   * the prefix table and stacks just enough elements for decoding to resume in the same array or
   * sequence mode.
   */
  public void seek( Offset offset )
  {
    Locator                locator;
    DecodeElem             elem;
    LocatorArray           larr;
    LocatorSchema          lschema;
    LocatorArraySchema     lastream;
    PrefixInfo             pinfo = null;

    locator = (Locator)offset;
    if( locator == null ) return;

    if( printLocator )
    {
      System.out.print( "seek - " );
      locator.print();
    }

    try
    {

    // Must run first so the pushes below start from an empty decoder state instead of adding to
    // the old stacks.
    resetSimple();

    if( locator.schid >= 0 )
    {
      schema = getSchema( (short) locator.schid );
      pushSchema( schema );
    }

    switch( locator.flags & 0x000F )
    {
      case 0 :   // just make sure document is at beginning....
        // Kind 0 needs only one placeholder element with prefix id 0 under the mark.
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        curElem = elemStack.getNew(); curElem.pfxid = 0;
        pushElem( curElem );
        break;
      case 6 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        larr = (LocatorArray)locator;
        elem = elemStack.getNew();
        elem.setArrMode( true );
        pushElem( elem );
        // curElem is looked up from the saved qname id. A non-zero prefix id restores its prefix
        // string, while 0 clears it.
        curElem = getDecodeElem( larr.qnameid );  curElem.pfxid = larr.pfxid;
        if ( larr.pfxid != 0 )
          curElem.setPrefix( getPrefix( larr.pfxid ) );
        else curElem.setPrefix(null);
        // Unlike kind 1, kind 6 came from state 3 in getOffset and steps once with getNext before
        // the event is decoded.
        getNext();
        break;
      case 2 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        lschema = (LocatorSchema)locator;
        // Bit 0x10 says propid holds a type id, so the matching lookup method is chosen.
        if ( (locator.flags & 0x10) > 0 )
          curElem = getDecodeElemByTypeId( (int)lschema.propid );
        else
          curElem = getDecodeElem( lschema.propid );

        curElem.setPrefix( null );
        curElem.kidnum  = lschema.kidnum;
        curElem.setSeqMode( true );  // let seqmode handled as arr.
        curElem.pfxid = 0;
        pushElem( curElem );
        elem    = curElem;
        break;
      case 7 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        lschema = (LocatorSchema)locator;
        if ( (locator.flags & 0x10) > 0 )
          curElem = getDecodeElemByTypeId( (int)lschema.propid );
        else
          curElem = getDecodeElem( lschema.propid );
        curElem.setPrefix(null);
        curElem.setSeqMode( true );
        curElem.kidnum   = lschema.kidnum;
        curElem.pfxid = 0;
        pushElem( curElem );
        elem    = curElem;
        // Kind 7 is kind 2 plus one getNext step, mirroring the state-3 origin noted for kind 6.
        getNext();
        break;
      case 1 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        larr = (LocatorArray)locator;
        elem = elemStack.getNew();
        elem.setArrMode( true );
        pushElem( elem );
        curElem = getDecodeElem( larr.qnameid );  curElem.pfxid = larr.pfxid;
        if ( larr.pfxid != 0 )
          curElem.setPrefix( getPrefix( larr.pfxid ) );
        else curElem.setPrefix(null);
        break;
      case 3 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        lastream = (LocatorArraySchema)locator;
        // The schema parent is set to both array and sequence mode before curElem is rebuilt from
        // the qname id on top of it.
        if ( (locator.flags & 0x10) > 0 )
          elem = getDecodeElemByTypeId( (int)lastream.propid );
        else
          elem = getDecodeElem( lastream.propid );
        elem.setPrefix(null);
        elem.kidnum   = lastream.kidnum;
        elem.setArrMode( true );
        elem.setSeqMode( true );  // let seqmode handled as arr.
        pushElem( elem );
        curElem = getDecodeElem( lastream.qnameid );
        curElem.pfxid = lastream.pfxid;
        if ( lastream.pfxid != 0 )
          curElem.setPrefix( getPrefix( lastream.pfxid ) );
        else curElem.setPrefix(null);
        break;
      case 9 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        larr = (LocatorArray)locator;
        pushElem( elemStack.getNew() );
        curElem = getDecodeElem( larr.qnameid );  curElem.pfxid = larr.pfxid;
        if ( larr.pfxid != 0 )
          curElem.setPrefix( getPrefix( larr.pfxid ) );
        else curElem.setPrefix(null);
        // Restoring prevSibling brings back the sibling state under which getOffset produced this
        // kind.
        prevSibling   = curElem;
        break;
      case 10 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        lastream = (LocatorArraySchema)locator;
        if ( (locator.flags & 0x10) > 0 )
          elem = getDecodeElemByTypeId( (int)lastream.propid );
        else
          elem = getDecodeElem( lastream.propid );
        elem.kidnum   = lastream.kidnum;
        elem.setSeqMode( true );  // let seqmode handled as arr.
        pushElem( elem );
        curElem = getDecodeElem( lastream.qnameid );
        curElem.pfxid = lastream.pfxid;
        if ( lastream.pfxid != 0 )
          curElem.setPrefix( getPrefix( lastream.pfxid ) );
        else curElem.setPrefix(null);
        prevSibling   = curElem;
        break;
      case 4:
          // Reopens the stream named by streamId at the mark. The new stream's own locator text,
          // in the formats written by the Locator toString methods, then decides locId and mode.
          pushStreamParentMark( locator.streamId, locator.mark );
          copyPrefixTable( nsStack );
          curElem = new DecodeElem(); pushElem( curElem );
          pushStreamMark( locator.mark );
          if (curStream.locator != null) {
            // Fields are comma separated and the first letter picks the case. For example,
            // "A,120,35" gives locId 35 and array mode, and "S,m,id,vocab" loads the schema for
            // the vocabulary bytes in the fourth field and takes locId from the third.
            String ls[] = curStream.locator.split(",");
            switch(ls[0].charAt(0)) 
            {
              case 'T':
                locId = 1;
                break;
              case 'E':
            	  locId = 0;
                break;
              case 'A':
                locId = Long.parseLong(ls[2]);
                curElem.setArrMode(true);
                break;
              case 'S':
                vocabId.setVocabID(ls[3].getBytes());
                schema = vocabMngr.getBinXMLSchema( vocabId );
                addSchema( schema );
                pushSchema( schema );
                locId = Long.parseLong(ls[2]);
                break;
            }
          }
          break;
      case 8 :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        pushElem( new DecodeElem() );
        getNext();
        break;
      default :
        pushStreamMark( locator.mark );
        copyPrefixTable( nsStack );
        pushElem( new DecodeElem() );
    }
    // The event at the restored position is decoded immediately, so the accessors are valid right
    // after seek returns.
    mark = locator.mark;
    if( pinfo != null )
      pushNamespace( pinfo ); // save the default prefix
    event = getNextEvent();

    }
    catch( BinXMLException ex )
    { System.out.println( ex.getMessage() ); }
  }

  /**
   * Returns false at event 8, in state 3, or when the peeked value is 0xd9 or 0xa0. After a
   * leading 0xd8 the value from nextByte2 is tested instead, and a read failure also yields false.
   */
  public boolean hasNext()
  {
    short   next;
    boolean rv = true;

    if( event == 8 || state == 3 ) rv = false;
    try{
      next = nextByte();
      if( next == 0xd8 ) next = nextByte2(); 
      if( next == 0xd9 || next == 0xa0 ) rv = false;
    }catch( BinXMLException ex )
    { System.out.println( ex.getMessage() ); rv = false; }
    return rv;
  }

  public void next()
  {
    try{
      // At event 100, buildDTD consumes every DTD event up to 108 first, so the following
      // getNextEvent moves past the whole DTD.
      if( event == 100 )
      { buildDTD(); }

      event = getNextEvent();
    }catch( BinXMLException ex )
    { System.out.println( ex.getMessage() ); }
  }

  /**
   * Loops from event 100 through the following events until 108, passing each declaration's fields
   * to the builder, and returns the doctype with event left at 108. Event 106 is passed over, and
   * any event outside 100 to 108 throws a RuntimeException carrying message 35008. Decode or SAX
   * errors are printed and give null.
   */
  DTD buildDTD()
  {
    DTD doctype = null;

    if( event != 100 )
      return doctype;

    try{
      if( builder == null )
        builder = new DTDBuilder();
      while(true)
      {
        switch( event )
        {
          case 100 :
            if( !dtd ) // can parse buffer read DTD before switching to SAX Model
              builder.startDTD( dtdName, publicId, systemId );
            break;
          case 108 :
            if( !dtd )
              builder.endDTD();
            dtd = true;
            return builder.getDoctype();
          case 101 :
            if( !dtd )
              builder.elementDecl( elemName, contentSpec );
            break;
          case 106:
            break;
          case 102 :
            if( !dtd )
              builder.attributeDecl( elemName, attrName, attrType, attrMode, value );
            break;
          case 103 :
            if( !dtd )
              builder.internalEntityDecl( entName, value );
            break;
          case 105 :
            if( !dtd )
              builder.externalEntityDecl( entName, publicId, systemId );
            break;
          case 104 :
            if( !dtd )
              builder.unparsedEntityDecl( entName, publicId, systemId, notName );
            break;
          case 107 :
            if( !dtd )
              builder.notationDecl( notName, publicId, systemId );
            break;
          default :
            throw new RuntimeException( err.getMessage0( 35008 ));
        }
        event = getNextEvent();
      }
    }catch( BinXMLException ex )
    { System.out.println( ex.getMessage() ); return null; }
    catch( SAXException ex )
    { System.out.println( ex.getMessage() ); return null; }
  }

  public void skip()
  {
    try{
      skipNode();
    }catch( BinXMLException ex )
    { System.out.println( ex.getMessage() ); }
  }

  public int getEventType()
  {
    // Both DTD boundary events are reported as 11, the event the writer's save turns into a DTD
    // write.
    return ( event == 100 || event == 108) ? 
             11 : event;
  }

  public QName getQName()
  {
    QName name;

    // Events 1 and 2 take the current element's name, event 3 uses the processing-instruction
    // target, and any other event gets an all-empty QName instead of null.
    switch( event )
    {
      case 1 :
      case 2 :
        name = QxNameHash.create( curElem.getURI(), curElem.getLocal(),
                    curElem.getPrefix() );
        break;
      case 3 :
        name = QxNameHash.create( "", piTarget, "" );
        break;
      default :
        name = QxNameHash.create( "", "", "");
        break;
    }
    return name;
  }

  public String getNamespaceURI( String prefix )
  {
    // The prefix argument is not consulted; the current element's URI is always returned.
    return curElem.getURI();
  }

  public String getPrefix( String uri )
  {
    // The uri argument is not consulted; the current element's prefix is returned.
    return curElem.getPrefix();
  }

  public TypedAttributes getAttributes()
  {
    return attrlist;
  }

  public String getAttribute( QName name )
  {
    return null;
  }

  public String getValue()
  {
    String ret = null;
    try{
      // Events 3, 5 and 12 read the stored value string, while event 4 decodes its text on demand.
      // Other events and decode failures give null.
      switch( event )
      {
        case 3 :
        case 5 :
        case 12 :
            ret = value;
            break;
        case 4 :
            ret = getEventText();
            break;
      }
    }catch( BinXMLException ex )
    { ret = null; }
    
    return ret;
  }

  public char[] getData()
  {
    char[] ret = null;
    try{
      // Mirrors getValue but returns a char array; because getDataStart is always 0, callers read
      // the array from index 0.
      switch( event )
      {
        case 3 :
        case 5 :
        case 12 :
            ret = value.toCharArray();
            break;
        case 4 :
            ret = getEventChars();
            break;
      }
    }catch( BinXMLException ex )
    { ret = null; }
    
    return ret;
  }
    
  public int getDataStart()
  { return 0; }

  public int getDataLength()
  { 
    int ret = 0;

    // Events 3, 5 and 12 measure the value string; every other event reports datalen narrowed to
    // int.
    switch( event )
    {
      case 3 :
      case 5 :
      case 12 :
          ret = value.length();
          break;
      default:
        ret = (int)datalen;
    }
    return ret;
  }

  public boolean isNSResolutionSupported()
  { return false; }

  public boolean isSeekSupported()
  { return true; }

  public byte offsetToBytes( Offset loc, byte[] tag, int offset )
  { return 0; }

  public Offset offsetFromBytes( byte[] tag, int offset )
  { return null; }

  public void close()
  { }

  public String getEncoding()
  {
    return encoding;
  }

  public String getVersion()
  {
    return version;
  }

  public String getStandalone()
  {
    return standalone;
  }

  public DTD getDoctype()
  {
    // At event 100 the DTD is built here first, and the doctype is returned only once the
    // end-of-DTD event has been reached.
    if( event == 100 )
      buildDTD();

    if( this.dtd  )
      return builder.getDoctype();
    else return null;
  }

  public QName getTypeName()
  { return null; }

  public int getPrimitiveTypeId()
  { return 0; }

  public boolean isGlobal()
  { return false; }

  public boolean isNilled()
  { return false; }

  public Object clone()
  { return getReader(); }

  public int getEventFlags()
  { return 0; }

  public String getLocator()
  { return this.getlocator(); }

  /**
   * Base offset type. The low nibble of flags is the kind seek dispatches on, bit 0x10 marks a
   * type-id key and bit 4 marks a stream locator. schid and streamId are -1 when unused.
   */
  protected class Locator implements Offset 
  {
    short flags;
    int   mark;
    byte  schid;
    byte  streamId = -1;

    Locator( short flags, int mark )
    {
      this.flags = flags;
      this.mark  = mark;
      this.schid = -1;
    }

    /**
     * Orders locators by stream mark alone, ignoring kind and ids.
     */
    public int compareTo(Object o)
    {
      Locator lo = (Locator)o;
      return ( mark == lo.mark ) ? 0 : (( mark < lo.mark ) ? -1 : 1);
    }

    public String toString()
    { 
      String s;
      // Kind 8 is written as "T,mark" and every other kind as "E,mark"; seek's kind-4 case maps
      // these to locId 1 and 0.
      if ( (flags & 0x000F) == 8 )
        s = new String( "T,"+mark );
      else
        s = new String( "E,"+mark );
      return s;
    }
    public void print()
    { System.out.println( "Locator(" + flags + ") at " + mark ); }
  }

  protected class LocatorArray extends Locator
  {
    long  qnameid;
    short pfxid;

    LocatorArray( short flags, int mark, long qnameid, short pfxid )
    {
      super( flags, mark );
      this.qnameid = qnameid;  this.pfxid = pfxid;
    }

    public String toString()
    { 
      // The form "A,mark,qnameid" is parsed by seek's kind-4 case, which takes locId from the
      // third field.
      String qn = new Long(qnameid).toString();
      String s = new String( "A,"+mark+","+qn );
      return s;
    }
    public void print()
    { System.out.println("LocatorArray(" + flags + ", " + pfxid + ":" + qnameid + ") at " + mark); }
  }

  protected class LocatorSchema extends Locator
  {
    long  propid;
    short kidnum;

    LocatorSchema( short flags, int mark, long propid, short kidnum, byte schid )
    {
      super( flags, mark );
      this.propid = propid;  this.kidnum = kidnum;
      this.schid  = schid;
    }

    /**
     * Writes "S,mark,id,vocab" with id = 1 - propid and the first 16 bytes of the vocabulary id as
     * text; with propid 5 the id is -4.
     */
    public String toString()
    { 
      long id = 1 - propid;
      String pn = new Long(id).toString();
      BinXMLVocabId vid = getSchema((short)schid).getSchemaId();
      String cs = new String(vid.getVocabID(),0,16);
      String s = new String( "S,"+mark+","+pn+","+cs );
      return s;
    }

    public void print()
    { System.out.println("LocatorSchema(" + flags + ", " + propid + ") at " + mark ); }
  }

  /**
   * Holds both the array element's qname and prefix ids and the schema parent's key and child
   * number. It has no toString of its own, so Locator's "E,mark" form is used.
   */
  protected class LocatorArraySchema extends Locator
  {
    long  qnameid;
    short pfxid;
    long  propid;
    short kidnum;
    byte  schid;

    LocatorArraySchema( short flags, int mark, long qnameid, short pfxid, long propid, short kidnum, byte schid )
    {
      super( flags, mark );
      this.qnameid = qnameid;  this.pfxid = pfxid;
      this.propid  = propid;   this.kidnum = kidnum;
      this.schid  = schid;
    }

    public void print()  {
      System.out.println("LocatorArraySchema(" + flags + ", " + pfxid + ":" + qnameid + ") at " + mark); }
  }
}
