/*
 * Receives one infoset event at a time through setters: createEvent picks the event, and setQName,
 * setValue, setData and setAttribute fill it in. save() then forwards the event to a
 * BinXMLEncoderImpl as the matching SAX-style call. Start-element names are kept on a stack so an
 * end-element event needs no name. saveReference writes an xi:include element that points into a
 * BinXMLInfosetReader stream instead of copying its content.
 */
package oracle.xdo11g.binxml;

import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.TypedAttributes;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.scalable.StreamWriter;
import oracle.xdo11g.util.QxName;

import org.xml.sax.SAXException;

/**
 * This class provides an infoset API for writing data into stream.
 *
 */
class BinXMLInfosetWriter extends StreamWriter implements InfosetWriter
{
  BinXMLEncoderImpl encoder;
  DTD       dtd;

  QxName    qname;
  QxName    typename;
  boolean   global;
  boolean   nilled;

  byte      event;
  int       typeid;
  int       flags;

  String    curValue;

  /**
   * attrlist is the list the next start element sends. It can be swapped by setAttributes, while
   * attrList keeps the writer's own list so createEvent(1) can switch back to it.
   */
  SAXAttrList  attrlist;
  SAXAttrList  attrList;  // this is used to save attributes

  Stack     tags;

  /**
   * Slot 0 receives the source stream URI and slot 1 the location text in saveReference, and the
   * list is reused for every reference.
   */
  SAXAttrList xiAttrs;
  static final String XINCLUDE_NS = "http://www.w3.org/2001/XInclude";

  BinXMLInfosetWriter( BinXMLEncoderImpl encoder )
  throws BinXMLException
  {
    this.encoder = encoder;
    attrlist = new SAXAttrList(100);  attrList = attrlist;
    xiAttrs  = new SAXAttrList(2);
    xiAttrs.addAttr("","href","herf","",false,0);
    xiAttrs.addAttr("","xpoint","xpoint","",false,0);
    tags     = new Stack();
  }

  public void close()
  { }

  public void setVersion(String version)
  { encoder.setXMLVersion(version); }

  public void setEncoding(String enc)
  { encoder.setEncoding(enc); }

  public void setStandalone(String sa)
  { encoder.setStandalone(sa); }

  public void setDoctype(DTD doctype)
  { this.dtd = doctype; }

  public void setQName(QName qname)
  { this.qname = (QxName)qname; }

  public void setTypeName(QName typename)
  { this.typename = (QxName)typename; }

  public void setPrimitiveTypeId(int id)
  { int t = id; }

  public void setGlobal(boolean global)
  { this.global = global; }

  public void setNilled(boolean nil)
  { this.nilled = nil; }

  /**
   * The caller's list is used until the next createEvent(1), and it must be a SAXAttrList or the
   * cast fails.
   */
  public void setAttributes(TypedAttributes attrIn)
  {
    this.attrlist = (SAXAttrList) attrIn;
  }

  /**
   * Appends to the current list, so it belongs after createEvent(1), which resets that list.
   */
  public void setAttribute(QName qname, String value)
  {
    attrlist.addAttr( qname.getPrefix(),
                      qname.getLocalPart(),
                      ((QxName)qname).getQName(),
                      value, false, 0,
                      qname.getNamespaceURI() );
  }

  public void setValue(String value)
  {
    // A null value is kept as an empty string so save's toCharArray calls for comments, text and
    // CDATA have a string to convert.
    if(value == null)
      curValue = "";
    else
      curValue = value;
  }

  public void setData(char[] data, int start, int length)
  {
    curValue = new String(data, start, length);
  }

  public boolean saveReference(InfosetReader reader, InfosetReader.Offset offset)
  {
    boolean rv = false;

    // Only readers of this binary format can be referenced; any other reader gets false and
    // nothing is written. The location text is "ora:csxloc" followed by the offset's toString, for
    // example "ora:csxlocE,120".
    if( reader instanceof BinXMLInfosetReader )
    {
      xiAttrs.setValue(0, ((BinXMLInfosetReader)reader).getStreamURI());
      xiAttrs.setValue(1, "ora:csxloc"+offset.toString());
      try{
      encoder.startElement(XINCLUDE_NS, "include", "xi:include", xiAttrs);
      encoder.endElement(XINCLUDE_NS, "include", "xi:include");
      rv = true;
      }catch(SAXException ex)
      {
        RuntimeException rex = new RuntimeException( ex.getMessage() );
        rex.initCause( ex );
        throw rex;
      }
    }
    return rv;
  }
 
  public void setEventFlags(int len)
  { int t=len; }

  public void createEvent(int eventType)
  {
    this.event = (byte)eventType;
    // Each start element begins from the writer's own reset list, dropping attributes from the
    // previous element or from setAttributes.
    if ( eventType == 1 )
    {
      attrlist = attrList;
      attrlist.reset();
    }
 }

  public void save()
  {
    try{
    char   ch[];

    // Event 1 pushes its name and event 2 pops it, so every end must follow a matching start or
    // Stack.pop throws EmptyStackException. Event 11 writes the stored DTD, event 10 writes
    // nothing, event 12 wraps the text in CDATA markers, and unknown events throw.
    switch( event )
    {
      case 7 :
        encoder.startDocument();
        break;
      case 8 :
        encoder.endDocument();
        break;
      case 5 :
        ch = curValue.toCharArray();
        encoder.comment( ch, 0, ch.length );
        break;
      case 3 :
        encoder.processingInstruction( qname.getQName(), curValue );
        break;
      case 11:
        if (dtd != null)
          dtd.writeNodeInfo(this, true, false);
        break;
      case 10:
        break;
      case 1 :
        tags.push( qname );
        encoder.startElement( qname.getNamespaceURI(),
                              qname.getLocalPart(),
                              qname.getQName(),
                              attrlist );
        break;
      case 4 :
      case 6 :
        ch = curValue.toCharArray();
        encoder.characters( ch, 0, ch.length );
        break;
      case 2 :
        qname = (QxName)tags.pop();
        encoder.endElement( qname.getNamespaceURI(),
                            qname.getLocalPart(), 
                            qname.getQName() );
        break;
      case 9 :
      case 14:
        encoder.startEntity( qname.getQName() );
        break;
      case 12:
        encoder.startCDATA();
        ch = curValue.toCharArray();
        encoder.characters( ch, 0, ch.length );
        encoder.endCDATA();
        break;
      case 15:
        encoder.endEntity( qname.getQName() );
        break;
      default:
        throw new RuntimeException();
    }
    }catch(SAXException ex )
    { RuntimeException rex = new RuntimeException( ex.getMessage() );
      rex.initCause( ex );
      throw rex;
    }
  }
}
