/*
 * Declares the producing side of the same event model: a caller starts an event with createEvent,
 * sets its fields with the setters, then commits it with save, the order StreamWriter follows for
 * every event it emits. The setters mirror InfosetReader's getters, so copying an event is a
 * getter-to-setter pass.
 */
package oracle.xdo11g.scalable;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.TypedAttributes;

public interface InfosetWriter {

  /**
   * These must keep the same values as InfosetReader's codes, because StreamWriter passes
   * InfosetReader constants to createEvent.
   */
  public static final int START_ELEMENT = 1;
  public static final int END_ELEMENT = START_ELEMENT + 1;
  public static final int PROCESSING_INSTRUCTION = END_ELEMENT + 1;
  public static final int CHARACTERS = PROCESSING_INSTRUCTION + 1;
  public static final int COMMENT = CHARACTERS + 1;
  public static final int SPACE = COMMENT + 1;
  public static final int START_DOCUMENT = SPACE + 1;
  public static final int END_DOCUMENT = START_DOCUMENT + 1;
  public static final int ENTITY_REFERENCE = END_DOCUMENT + 1;
  public static final int ATTRIBUTE = ENTITY_REFERENCE + 1;
  public static final int DTD = ATTRIBUTE + 1;
  public static final int CDATA = DTD + 1;
  public static final int NAMESPACE = CDATA + 1;
  public static final int START_ENTITY = NAMESPACE + 1;
  public static final int END_ENTITY = START_ENTITY + 1;
  
  public void setEncoding(String encoding);

  public void setVersion(String version);

  public void setStandalone(String standalone);

  public void setDoctype(DTD doctype);

  public void setQName(QName name);

  public void setTypeName(QName typeName);

  public void setPrimitiveTypeId(int id);

  public void setGlobal(boolean global);

  public void setNilled(boolean nilled);

  public void setAttributes(TypedAttributes elt_attrs);

  public void setAttribute(QName attrName, String attrValue);

  public void setValue(String attrValue);

  public void setData(char[] data, int off, int len);

  public void setEventFlags(int flag);

  /**
   * Takes a reader and an offset into that reader rather than event fields, and reports its
   * outcome as a boolean.
   */
  public boolean saveReference(InfosetReader reader, InfosetReader.Offset offset);
  
  public void createEvent(int eventType);

  public void save();
  
  public void close();

}
