/*
 * Copies a subtree from an InfosetReader into this writer's own event stream through the
 * createEvent, setter, save sequence that subclasses implement, or writes an empty xi:include
 * element carrying href and xpointer in place of content.
 */
package oracle.xdo11g.scalable;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.util.QxNameHash;

public abstract class StreamWriter implements InfosetWriter
{
  /**
   * Precondition: the reader is on a START_ELEMENT. Nested elements are copied by recursion, and
   * each call returns with the reader still on its own END_ELEMENT, which the caller's next then
   * steps past.
   */
  public void writeElement(InfosetReader reader)
  {
    createEvent(InfosetReader.START_ELEMENT);
    setQName(reader.getQName());

    QName tn = reader.getTypeName();
    if (tn != null)
      setTypeName(tn);

    setPrimitiveTypeId(reader.getPrimitiveTypeId());
    setGlobal(reader.isGlobal());
    setNilled(reader.isNilled());
    setAttributes(reader.getAttributes());
    save();
    // Moves to the first event inside the element; an empty element goes straight to END_ELEMENT
    // and writes only a start and an end.
    reader.next();
    loop:
    while (true) {
      int type = reader.getEventType();
      switch (type) {
        case InfosetReader.START_ELEMENT:
          writeElement(reader);
          break;
        case InfosetReader.END_ELEMENT:
          break loop;
        case InfosetReader.CHARACTERS:
          createEvent(InfosetReader.CHARACTERS);
          setData(reader.getData(), reader.getDataStart(), reader.getDataLength());
          save();
          break;
        case InfosetReader.COMMENT:
          createEvent(InfosetReader.COMMENT);
          setData(reader.getData(), reader.getDataStart(), reader.getDataLength());
          save();
          break;
        case InfosetReader.CDATA:
          createEvent(InfosetReader.CDATA);
          setData(reader.getData(), reader.getDataStart(), reader.getDataLength());
          save();
          break;
        case InfosetReader.SPACE:
          createEvent(InfosetReader.SPACE);
          setData(reader.getData(), reader.getDataStart(), reader.getDataLength());
          save();
          break;
        case InfosetReader.ENTITY_REFERENCE:
          createEvent(InfosetReader.ENTITY_REFERENCE);
          setQName(reader.getQName());
          save();
          break;
        case InfosetReader.PROCESSING_INSTRUCTION:
          createEvent(InfosetReader.PROCESSING_INSTRUCTION);
          setQName(reader.getQName());
          setValue(reader.getValue());
          save();
          break;
        // Attribute, namespace, DTD, document and entity start/end events are not copied.
        default:
          break;
      }
      reader.next();
    }
    createEvent(InfosetReader.END_ELEMENT);
    save();
  }

  public void writeReference(String href, String xpointer)
  {
    createEvent(InfosetReader.START_ELEMENT);
    setQName(XINCLUDE_NAME);
    // set href and xpointer as xi:include's attribute
    xAttrs.reset();
    // xAttrs is cleared and refilled on every call, and the same list object goes to setAttributes
    // each time.
    xAttrs.addAttr("", "href", "href", href, false, 0, "");
    xAttrs.addAttr("", "xpointer", "xpointer", xpointer, false, 0, "");
    setAttributes(xAttrs);
    save();

    createEvent(InfosetReader.END_ELEMENT);
    save();
  }

  private SAXAttrList xAttrs = new SAXAttrList(4);
  public static final String XINCLUDE_NAMESPACE = "http://www.w3.org/2001/XInclude";
  /**
   * Name of the element writeReference emits, in the XInclude namespace with prefix xi.
   */
  public static final QName XINCLUDE_NAME =
    QxNameHash.create(XINCLUDE_NAMESPACE, "include", "xi", "xi:include");
}
