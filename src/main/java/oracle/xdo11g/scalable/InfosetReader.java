/*
 * Declares a cursor over a stream of XML infoset events: next moves to the following event,
 * getEventType gives one of the numbered kinds below, and the getters describe the current event,
 * with text given as getDataLength chars of getData starting at getDataStart. When seek is
 * supported, getOffset records a position that seek returns to, and offsets can be written to and
 * read from byte buffers. StreamingXPath relies on seek then next reaching the first event after
 * the recorded one, and on skip passing a whole element.
 */
package oracle.xdo11g.scalable;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.TypedAttributes;

public interface InfosetReader extends Cloneable {

  /**
   * Codes run consecutively from 1 to 15 and match InfosetWriter's, since StreamWriter forwards
   * them unchanged.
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

  public static interface Offset extends Comparable {
  }

  public boolean isNSResolutionSupported();

  public String getNamespaceURI(String prefix);

  public String getPrefix(String uri);

  public boolean isSeekSupported();

  public Offset getOffset();

  public void seek(Offset offset);

  public byte offsetToBytes(Offset offset, byte[] buf, int pos);

  public Offset offsetFromBytes(byte[] buf, int pos);
  
  public int getEventType();

  public boolean hasNext();

  public void next();

  public void skip();

  public String getEncoding();

  public String getVersion();

  public String getStandalone();

  public DTD getDoctype();

  public QName getQName();

  public QName getTypeName();

  public int getPrimitiveTypeId();

  public boolean isGlobal();

  public boolean isNilled();

  public TypedAttributes getAttributes();

  public String getAttribute(QName name);

  public String getValue();

  public char[] getData();

  public int getDataStart();

  public int getDataLength();

  public int getEventFlags();

  public void close();

  public Object clone();

}
