/*
 * Represents a DTD notation node whose name, public id and system id live either in slots of the
 * node data array starting at nodeId, or on the native side. The low two bits of flags pick the
 * store: 1 for the Java slots, 2 for native calls. A notation reports no parent or siblings,
 * prints itself as a NOTATION declaration, and serializes through CXMLWriter and CXMLReader in a
 * field order that writeNodeInfo and readNodeInfo share.
 */
package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.comp.CXMLReader;
import oracle.xdo11g.comp.CXMLStream;
import oracle.xdo11g.comp.CXMLWriter;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.Node;
import org.w3c.dom.Notation;

public
class XMLNotation
  extends XMLNode
  implements   Notation, Externalizable
{
  /**
   * Copied unchanged by xdkCopyNode, but neither written by writeNodeInfo nor read by
   * readNodeInfo.
   */
  int ntype;
  // The data array offsets for a notation.
  private static final int NOTATION_DTD   = 0;
  private static final int NOTATION_QXNAME = 1;
  private static final int NOTATION_SYSID = 2;
  private static final int NOTATION_PUBID = 3;
  /**
   * Slot count per notation, returned by xdkGetNodeArraySize; the offsets above stay below it.
   */
  private static final int NOTATION_DATASZ= 4;

  private native String xdbGetPublicId(long ctx, long nodeId);

  private native String xdbGetSystemId(long ctx, long nodeId);

  /**
   * Creates a notation.
   */
  public
  XMLNotation()
  {
    setNodeFlag( 1 );
  }

  XMLNotation( XMLDocument doc )
  {
    super( doc );
  }

  public
  XMLNotation(String name)
  {
    // A notation can have just a node name.
    QxName qname = QxNameHash.create("", name, "", name);
    xdkSetQxName(qname);
  }

  public
  short
    getNodeType()
  {
    return XMLNode.NOTATION_NODE;
  }


  public
  String
    getNodeName()
  {
    String n = null;

    // Flag value 1 reads the QxName slot, 2 asks the native side, and any other value leaves the
    // name null.
    switch(flags & 3)
    {
      case(1):
        n = xdkGetQxName().getQName();
        break;

      case(2):
        n = xdbGetNodeName( xdbGetCtx(), nodeId );
        break;
    }

    return n;
  }

  /**
   * A notation is reported with no parent and no siblings, wherever it is held.
   */
  public
  Node
    getParentNode()
  {
    return null;
  }

  public
  Node
    getPreviousSibling()
  {
    return null;
  }

  public
  Node
    getNextSibling()
  {
    return null;
  }

  public
  String
    getPublicId()
  {
    String p = null;

    switch( flags & 3)
    {
      case(1):
        p = xdkGetPublicId();
        break;

      case(2):
        p = xdbGetPublicId( xdbGetCtx(), nodeId );
        break;

    }

    return p;
  }

  public
  String
    getSystemId()
  {
    String s = null;

    switch( flags & 3)
    {
      case(1):
        s = xdkGetSystemId();
        break;

      case(2):
        s = xdbGetSystemId( xdbGetCtx(), nodeId );
        break;
    }

    return s;
  }

  public
  void
    setPublicId( String pubid )
  {
    // Only Java-stored notations take a new id; native ones throw an XMLDOMException, and other
    // flag values change nothing.
    switch( flags & 3)
    {
      case(1):
        xdkSetPublicId( pubid );
        break;

      case(2):
        throw ( new XMLDOMException ( (short) 9,
                         21997, getXMLError() ) );
    }
  }

  public
  void
    setSystemId( String systid )
  {
    switch( flags & 3)
    {
      case(1):
        xdkSetSystemId( systid );
        break;

      case(2):
        throw ( new XMLDOMException ( (short) 9,
                         21997, getXMLError() ) );
    }
  }

  XMLNode
  xdkCopyNode(XMLDocument sourceDocument, int options)
  {
    // The copy is built by the given document; name, both ids, flag 128 and ntype are copied,
    // while the DTD slot stays as the new node has it.
    XMLNotation newNode = (XMLNotation)sourceDocument.createNodeFromType(NOTATION_NODE);
    newNode.xdkSetQxName( xdkGetQxName() );
    newNode.xdkSetSystemId( xdkGetSystemId() );
    newNode.xdkSetPublicId( xdkGetPublicId() );
    newNode.setNodeFlag( 128, this.isNodeFlag( 128 ) );
    newNode.ntype = ntype;
    return newNode;
  }

  void
  print(XMLOutputStream out, boolean internal)
         throws IOException
  {
    // Printing happens only when flag 128 equals internal, so a call with internal true skips
    // notations without that flag, and a call with false skips those with it.
    if( internal != isNodeFlag( 128 ) )
      return;

    out.writeChars("<!NOTATION ");
    out.writeChars(getNodeName() + " ");

    String pubid = getPublicId();
    // With a public id, the output is PUBLIC, the quoted public id and, if present, the quoted
    // system id; otherwise it is SYSTEM and the quoted system id.
    if ( pubid != null )      // public notation
    {
      out.writeChars(" PUBLIC ");
      out.writeQuotedString(pubid);
      out.writeChars(" ");
      String systid = getSystemId();
      if ( systid != null)
        out.writeQuotedString(systid);
    }
    else                                // system notation
    {
      out.writeChars(" SYSTEM ");
      out.writeQuotedString(getSystemId());
    }

    out.writeChars(">");
    out.writeNewLine();
    out.flush();
  }

  public
  void
    writeExternal( ObjectOutput stream )
      throws IOException
  {
    CXMLStream s = new CXMLStream();

    s.setObjectOutput( stream );
    CXMLWriter writer = (CXMLWriter)s.getInfosetWriter();
    writer.init();
    // writeNodeInfo ignores both flags; the writer is closed before the stream.
    writeNodeInfo( writer, true, false );
    writer.close();
    s.close();
  }

  void writeNodeInfo (  InfosetWriter stream
                      , boolean includeQName
                      , boolean includeScope )
  {
    // Any other InfosetWriter gets nothing written and no error.
    if (!(stream instanceof CXMLWriter)) return;
    try
    {
      CXMLWriter writer = (CXMLWriter)stream;
      // The record is the byte 18, then name, system id, public id and flag 128, in the order
      // readNodeInfo reads them back.
      writer.writeByte( 18 );
      writer.writeUTF( getNodeName() );
      writer.writeUTF( getSystemId() );
      writer.writeUTF( getPublicId() );
      writer.writeBoolean( isNodeFlag( 128 ) );
    }
    catch( IOException e )
    {
      // write errors are passed on to the caller
      throw new RuntimeException( e );
    }
  }

  public
  void
    readExternal( ObjectInput stream )
      throws IOException, ClassNotFoundException
  {
    CXMLStream s = new CXMLStream();

    s.setObjectInput( stream );

    CXMLReader reader = (CXMLReader)s.getInfosetReader();
    reader.init();
    readExternalNodeInfo(reader);
  }

  void readNodeInfo(  InfosetReader stream
                    , boolean includeQName )
  {
    if (!(stream instanceof CXMLReader)) return;
    try
    {
      CXMLReader reader = (CXMLReader)stream;

      // The leading byte is skipped without a check; includeQName is not consulted, and the name
      // is always rebuilt as a QxName.
      reader.readByte( );
      String nname = reader.readUTF( );
      QxName qname = QxNameHash.create( "", nname, "", nname );
      xdkSetQxName( qname );
      xdkSetSystemId( reader.readUTF( ) );
      xdkSetPublicId( reader.readUTF( ) );
      setNodeFlag( 128, reader.readBoolean( ) );
    }
    catch( IOException e )
    {
      // read errors are passed on to the caller
      throw new RuntimeException( e );
    }
  }

  //
  // Implementation specific API
  //

  DTD
  xdkGetDTD()
  {
    // Slots sit at nodeId plus the offset: for nodeId 40, the DTD is at 40, the name at 41, the
    // system id at 42 and the public id at 43.
    return (DTD)data[(int)nodeId+NOTATION_DTD];
  }
  void
  xdkSetDTD(DTD dtd)
  {
    data[(int)nodeId+NOTATION_DTD] = dtd;
  }

  QxName
  xdkGetQxName()
  {
    return (QxName)data[(int)nodeId+NOTATION_QXNAME];
  }
  void
  xdkSetQxName(QxName qxname)
  {
    data[(int)nodeId+NOTATION_QXNAME] = qxname;
  }

  String
  xdkGetSystemId()
  {
    return (String)data[(int)nodeId+NOTATION_SYSID];
  }
  void
  xdkSetSystemId( String systid )
  {
    data[(int)nodeId+NOTATION_SYSID] = systid;
  }

  String
  xdkGetPublicId()
  {
    return (String)data[(int)nodeId+NOTATION_PUBID];
  }
  void
  xdkSetPublicId( String pubid )
  {
     data[(int)nodeId+NOTATION_PUBID] = pubid;
  }

  int
  xdkGetNodeArraySize()
  {
    return NOTATION_DATASZ;
  }

}
