package oracle.xdo11g.binxml;

/**
 * One open element of the decoder. flags bit 1 is array mode (children repeat the array's
 * template element), bit 2 schema-sequential mode (children are named by position).
 */
class DecodeElem
{
  short  flags;
  /**
   * Token id, or a schema property id negated.
   */
  long   id;
  short  pfxid;
  int    typeid;
  /**
   * Kid number of the last child read by position in sequential mode.
   */
  short  kidnum;
  byte   streamId;
  long   nsid = 7;
  String local = "";
  String uri = "";
  String prefix = "";
  BinXMLProperty prop;

  boolean isArrMode()
  {
    return (flags & 1) != 0;
  }

  boolean isSeqMode()
  {
    return (flags & 2) != 0;
  }

  /**
   * Each setter changes only its own bit and keeps the other mode.
   */
  void setArrMode( boolean on )
  {
    // The bit operations work on int, so the result is cast back to short.
    flags = (short)(on ? (flags | 1) : (flags & ~1));
  }

  void setSeqMode( boolean on )
  {
    flags = (short)(on ? (flags | 2) : (flags & ~2));
  }

  /**
   * null keeps the prefix the decoder found for the element's namespace.
   */
  void setPrefix( String prefix )
  {
    if( prefix != null )
      this.prefix = prefix;
  }

  String getURI()
  {
    return uri;
  }

  String getLocal()
  {
    return local;
  }

  String getPrefix()
  {
    return prefix;
  }
}
