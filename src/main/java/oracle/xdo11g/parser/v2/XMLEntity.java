/*
 * Represents an entity declared in a DTD. Its name, replacement text, system and public ids,
 * notation, DTD and child links live in eight slots of the shared data array at nodeId. Most
 * accessors dispatch on the low two bits of flags: 1 uses these slots, 2 uses native lookups or
 * throws NOT_SUPPORTED_ERR, and other values return null or do nothing. The parser reads
 * replacement text through a per-entity XMLCharReader from getReader, or character by character
 * via getLength and getChar. Entities print as ENTITY declarations, copy into other documents, and
 * serialize as a fixed field sequence between two marker bytes.
 */
package oracle.xdo11g.parser.v2;

import java.io.EOFException;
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

import org.w3c.dom.DOMException;
import org.w3c.dom.Entity;
import org.w3c.dom.Node;

public class XMLEntity extends XMLNSNode
    implements Entity, Externalizable {
  /**
   * Character given to the character-entity constructor;
   * 0 when the entity has ordinary replacement text.
   */
  private char cdata;

  /*XMLEntity access methods*/
  private native String xdbGetNotationName  (long ctx, long nodeId);
  private native String xdbGetPublicId      (long ctx, long nodeId);
  private native String xdbGetSystemId      (long ctx, long nodeId);

  /**
   * Externalizable requires a public no-argument constructor so that readExternal can fill in a
   * fresh instance.
   */
  public XMLEntity() {
  }

  /**
   * The boolean marks a parameter entity by setting PARAMETER_ENTITY in the node flags.
   */
  XMLEntity(String name, boolean b) {
    super();
    xdkSetQxName(QxNameHash.create("", name, "", name));
    if (b) {
      setNodeFlag(PARAMETER_ENTITY);
    }
  }

  XMLEntity(XMLDocument doc) {
    super(doc);
  }

  /**
   * The character is kept in cdata and as a one-character replacement text, so c = 65 stores the
   * value "A". d additionally sets PARSED_ENTITY.
   */
  XMLEntity(String name, boolean b, int c, boolean d) {
    this(name, b);
    cdata = (char)c;
    xdkSetNodeValue(String.valueOf(cdata));
    if (d) {
      setNodeFlag(PARSED_ENTITY);
    }
  }

  public short getNodeType() {
    return Node.ENTITY_NODE;
  }

  public String getNodeName() {
    // flags&3 selects the storage: 1 reads the QxName slot, 2 asks the native layer by context and
    // nodeId, and 0 or 3 gives null.
    switch (flags&3){
      case 1 :
        return ((QxName)xdkGetQxName()).getQName();
      case 2 :
        return (String)xdbGetNodeName(xdbGetCtx(),nodeId);
       default:
         return null;
       }
   }

  public String getNodeValue() throws DOMException {
    switch(flags&3){
      case 1 :
        // Text of existing children takes precedence over the stored replacement text.
        if (hasChildNodes()) {
          return getText();
        }
        return xdkGetNodeValue();
      case 2 :
        throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
       default:
          return null;
       }
   }

  public String getPublicId() {
      switch(flags&3){
      case 1 :
        return xdkGetPublicId();
      case 2 :
        return (String)xdbGetPublicId(xdbGetCtx(),nodeId);
      default:
        return null;
      }
	  }

  public String getSystemId() {
    switch(flags&3){
      case 1 :
	       return xdkGetSystemId();
      case 2 :
        return (String)xdbGetSystemId(xdbGetCtx(),nodeId);
      default:
        return null;
     }
	 }

  public String getNotationName() {
    switch(flags&3){
      case 1 :
       return xdkGetNotation();
      case 2 :
        return (String)xdbGetNotationName(xdbGetCtx(),nodeId);
      default:
        return null;
     }
	  }

  public Node getParentNode() {
    return null;
  }

  public Node getPreviousSibling() {
    return null;
  }

  public Node getNextSibling() {
    return null;
  }

  /**
   * The encoding and version fields live only in Java fields, so neither xdkCopyNode nor
   * writeNodeInfo carries them.
   */
  public String getInputEncoding() {
    switch(flags&3){
      case 1 :
       return inputEncoding;
      case 2 :
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
      default:
        return null;
     }
  }

  /**
   * In mode 1 the value is stored, in mode 2 an error is thrown, and in any other mode the call
   * silently does nothing.
   */
  public void setInputEncoding(String inputEncoding) {
   switch(flags&3){
      case 1 :
       this.inputEncoding = inputEncoding;
       break;
      case 2 :
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
     }
  }

  public String getXmlEncoding() {
    switch(flags&3){
      case 1 :
       return encoding;
      case 2 :
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
      default:
        return null;
     }
  }

  public void setXmlEncoding(String xmlEncoding) {
   switch(flags&3){
      case 1 :
        this.encoding =  xmlEncoding;
       break;
      case 2 :
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
     }
  }

  public String getXmlVersion() {
    switch(flags&3){
      case 1 :
       return version;
      case 2 :
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
      default:
        return null;
     }
  }

  public void setXmlVersion(String xmlVersion) {
   switch(flags&3){
      case 1 :
         version = xmlVersion;
       break;
      case 2 :
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                21997,
                getXMLError());
     }
  }

  /**
   * Copy an entity
   */
  XMLNode xdkCopyNode(XMLDocument doc, int mode) {
    // createNodeFromType must return an XMLEntity. The new node refers to the same DTD and QxName
    // objects as this one. Of the node flags, only bit 128 is carried over.
    XMLEntity ent = (XMLEntity)doc.createNodeFromType(XMLNode.ENTITY_NODE);
                                                  
    /* copy DTD */
    ent.xdkSetDTD(xdkGetDTD());

    /* copy entity name */
    ent.xdkSetQxName(xdkGetQxName());

    /* copy entity nodeValue */
    ent.xdkSetNodeValue(xdkGetNodeValue());

    /* system id for reference  */
    ent.xdkSetSystemId(xdkGetSystemId());

    /* public id for reference  */
    ent.xdkSetPublicId(xdkGetPublicId());

    /* set notation */
    ent.xdkSetNotation(xdkGetNotation());

    /* set cdata */
    ent.cdata=cdata;

    /* set flags */
    ent.setNodeFlag(128, isNodeFlag(128));

    /* copy children unless shallow (mode bit 8) */
    if ((mode & 8) == 8
	|| hasChildNodes()==false) {
    }
    else {
      // Each child is copied with the same mode and appended to the copy in document order.
      for (XMLNode child=(XMLNode)getFirstChild();
	   child != null;
	   child = (XMLNode)child.getNextSibling()) {
	XMLNode node = child.xdkCopyNode(doc, mode);
	ent.appendChild(node);
      }
    }
    return ent;
  }

  /* XMLEntity private members */
  private XMLCharReader reader;
  private String encoding;
  private String inputEncoding;
  private String version;
  boolean inStack=false;
  boolean expanderef=true;          /* entity expansion is allowed */

  /**
   * Returns null when the replacement text is null or empty. Only one reader exists per entity:
   * the first call creates it with initrd's system and public ids, and later calls reset it to the
   * current text. A later call therefore resets a reader returned earlier, and the ids from the
   * first call are kept.
   */
  XMLCharReader getReader(XMLReader initrd) throws IOException {
    String s;
	
    if ((s=xdkGetNodeValue())==null || s.length()==0) {
      return null;
    } else {
        if (reader == null) {
            reader = new XMLCharReader(s, initrd.getSystemId(),
                                       initrd.getPublicId());
        } else {
            reader.reset(s);
        }
	// Links the entity reader to the current input of initrd on every call, including reused
	// readers.
	reader.setPrevReader(initrd.input);
        return reader;
    }
  }

  void setURL(String url) {
    xdkSetSystemId(url);
  }

  void setNotationName(String name) {
    xdkSetNotation(name);
  }

  public void setNodeValue(String value) {
    switch(flags&3){
    case 1 :
      xdkSetNodeValue(value);
      break;  
    case 2 :
      throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR,
                                21997,
                                getXMLError());
    default:
      break;
    } 
  }

  /* print internal and external entities */
  void print(XMLOutputStream out, boolean asXML) throws IOException {

    // Prints only when asXML equals flag 128, so a single pass prints either the flagged entities
    // or the unflagged ones, never both.
    if(asXML != isNodeFlag(128))
        return;

    out.writeChars("<!ENTITY ");
    if (isNodeFlag(PARAMETER_ENTITY)) 
	out.writeChars("% ");

    String name = getNodeName();
    // The name is followed by a space, and PUBLIC and SYSTEM start with a space, so the output
    // reads like "<!ENTITY e  SYSTEM" followed by the quoted id.
    out.writeChars(name + " ");

    String publicID = getPublicId();
    // An NDATA notation is written only in the PUBLIC and SYSTEM forms. An entity with neither id
    // writes its value, which getNodeValue takes from the children's text when children exist.
    if (publicID != null) {
	out.writeChars(" PUBLIC ");
	out.writeQuotedString(publicID);
	out.writeChars(" ");
	out.writeQuotedString(getSystemId());

        String notationName = getNotationName();
        if (notationName != null)
	    out.writeChars(" NDATA "+notationName);
    } else if (getSystemId() != null) {
	out.writeChars(" SYSTEM ");
	out.writeQuotedString(getSystemId());

        String notationName = getNotationName();
        if (notationName != null)
	    out.writeChars(" NDATA "+notationName);
    } else {
	    out.writeQuotedString(getNodeValue());
    }

    out.writeChars(">");
    out.writeNewLine();
    out.flush();
  }

  /**
   * Checks that a node of the given type may be a child of an entity.
   * @param type the node type of candidate of a possible child.
   */
  void checkChildType(int type) throws DOMException {
    switch (type) {
    case ELEMENT_NODE:
    case PROCESSING_INSTRUCTION_NODE:
    case COMMENT_NODE:
    case TEXT_NODE:
    case CDATA_SECTION_NODE:
    case ENTITY_REFERENCE_NODE:
      break;
    default:
      throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
				21003,
				getXMLError(),
				oracle.xdo11g.util.XMLUtil.nodeTypeToString(type),
				oracle.xdo11g.util.XMLUtil.nodeTypeToString(getNodeType()));
    }
  }


  int getLength() {
	String s = xdkGetNodeValue();

	// A positive cdata marks a character entity, for which -1 is returned even though a
	// one-character value is stored. Otherwise a null value gives 0 and "abc" gives 3.
	if (cdata > 0)
		return -1;
	else if (s == null)
		return 0;
	else
		return s.length();
  }

  char getChar(int i) {
	String s = xdkGetNodeValue();

	// cdata is returned only when no value is stored. Otherwise i must lie within the value's
	// length, or charAt throws.
	if (s == null)
		return cdata;
	else
		return s.charAt(i);
  }

  boolean isParameterEntity() {
    return isNodeFlag(PARAMETER_ENTITY);
  }

  /**
   * An entity counts as external whenever a system id is present, whatever its public id.
   */
  boolean isExternalEntity() {
    return getSystemId() != null;
  }

  /**
   * These bits sit above the low two bits of flags that select the storage mode, so the flag word
   * holds both.
   */
  static final int PARAMETER_ENTITY = 0x00010000;
  static final int PARSED_ENTITY    = 0x00020000;

  // implements Externalizable
  public void writeExternal(ObjectOutput out)
    throws IOException {

    // The writer is initialised before the record is written and closed before the stream is
    // closed.
    CXMLStream cbt = new CXMLStream();
    cbt.setObjectOutput(out);
    CXMLWriter writer = (CXMLWriter)cbt.getInfosetWriter();
    writer.init();
    writeNodeInfo(writer, true, false);
    writer.close();
    cbt.close();
  }

  // implements Externalizable
  void writeNodeInfo(InfosetWriter out, boolean writeContExt,
                     boolean writeIdRef){
    // Only CXMLWriter is handled; any other writer receives nothing. Both boolean parameters are
    // ignored.
    if (!(out instanceof CXMLWriter))
      return;

    try{
      CXMLWriter cbtOut = (CXMLWriter)out;
      // Record layout: byte 17, then name, system id, public id, notation and value as UTF
      // strings, then cdata, then three booleans, then byte 22. readNodeInfo reads the same order.
      cbtOut.writeByte(17);               // begin tag

      cbtOut.writeUTF(getNodeName());     // name
      cbtOut.writeUTF(getSystemId());     // xdkGetSystemId
      cbtOut.writeUTF(getPublicId());     // xdkGetPublicId
      cbtOut.writeUTF(getNotationName()); // notationName
      cbtOut.writeUTF(getNodeValue());    // value
      cbtOut.writeChar(cdata);            // cdata
      cbtOut.writeBoolean(isNodeFlag(PARAMETER_ENTITY));

      cbtOut.writeBoolean(isNodeFlag(PARSED_ENTITY));

      cbtOut.writeBoolean(isNodeFlag(128));

        cbtOut.writeByte(22);             // end tag
      }
      catch (IOException ioe) {
        // The IOException is wrapped because this method declares no checked exceptions.
        throw new RuntimeException(ioe);
      }
    }

  // implements Externalizable
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException, EOFException {

    CXMLStream cbt = new CXMLStream();
    cbt.setObjectInput(in);
    CXMLReader reader = (CXMLReader)cbt.getInfosetReader();
    reader.init();
    readExternalNodeInfo(reader);
  }

  // implements Externalizable
  void readNodeInfo(InfosetReader in, boolean readIdRef) {
    // Only CXMLReader is handled. The two marker bytes are read but their values are not checked.
    if (!(in instanceof CXMLReader))
      return;

    try{
      CXMLReader cbtIn = (CXMLReader)in;
      cbtIn.readByte(); // begin tag
      String name = cbtIn.readUTF();
      // The QxName is rebuilt from the single stored name string.
      xdkSetQxName(QxNameHash.create("", name, "", name));
      xdkSetSystemId(cbtIn.readUTF());// xdkGetSystemId
      xdkSetPublicId(cbtIn.readUTF());// xdkGetPublicId
      setNotationName(cbtIn.readUTF()); // notationName
      // The value goes through setNodeValue, so it is stored only in mode 1, and in mode 2 this
      // throws.
      setNodeValue(cbtIn.readUTF());    // value
      this.cdata=cbtIn.readChar();      // cdata
      setNodeFlag(PARAMETER_ENTITY, cbtIn.readBoolean());
      setNodeFlag(PARSED_ENTITY, cbtIn.readBoolean());

     setNodeFlag(128, cbtIn.readBoolean());

      cbtIn.readByte();  // end tag

    }
    catch(IOException ioe){
      throw new RuntimeException(ioe);
    }
  }

/*
 * Entity array layout 
 */
    DTD xdkGetDTD() {
      // Each accessor adds a fixed slot offset to nodeId; the offsets are listed at the end of the
      // class.
      int idx = (int)nodeId + ENTITY_DTD;
      return (DTD)data[idx];
    }

  void   xdkSetDTD(DTD dtd) {
    int idx = (int)nodeId+ENTITY_DTD;
    data[idx]=dtd;
  }
   
  QxName xdkGetQxName() {
     int idx = (int)nodeId + ENTITY_QXNAME;
      return (QxName)data[idx];
    }

  void   xdkSetQxName(QxName qxName) {
    int idx = (int)nodeId+ENTITY_QXNAME;
    data[idx]=qxName;
  }

  /* replacement text */
  String xdkGetNodeValue() {
    int idx = (int)nodeId+ENTITY_VALUE;
    return (String)data[idx];
    }
  
  void xdkSetNodeValue(String str) {
    int idx = (int)nodeId+ENTITY_VALUE;
    data[idx]=str;
  }

  String xdkGetSystemId() {
    int idx = (int)nodeId+ENTITY_SYSID;
    return (String)data[idx];
  }

  void xdkSetSystemId(String str) {
    int idx = (int)nodeId+ENTITY_SYSID;
    data[idx]=str;
  }

  String xdkGetPublicId() {
    int idx = (int)nodeId+ENTITY_PUBID;
    return (String)data[idx];
  }

  void xdkSetPublicId(String str) {
    int idx = (int)nodeId+ENTITY_PUBID;
    data[idx]=str;
  }

  String xdkGetNotation() {
    int idx = (int)nodeId+ENTITY_NOTATION;
    return (String)data[idx];
  }
  
  void xdkSetNotation(String str) {
    int idx = (int)nodeId+ENTITY_NOTATION;
    data[idx]=str;
  }

  XMLNode xdkGetFirstChild() {
    int idx = (int)nodeId+ENTITY_FIRSTCHILD;
    return (XMLNode)data[idx];
    }

  void xdkSetFirstChild(Object first) {
    int idx = (int)nodeId+ENTITY_FIRSTCHILD;
    data[idx]=first;
    }

  XMLNode xdkGetLastChild() {
    int idx = (int)nodeId+ENTITY_LASTCHILD;
    return (XMLNode)data[idx];
    }

  void xdkSetLastChild(Object last) {
    int idx = (int)nodeId+ENTITY_LASTCHILD;
    data[idx]=last;
    }

  /**
   * Slots 0 through 7 hold the DTD, name, replacement text, system id, public id, notation, first
   * child and last child.
   */
  private static final int ENTITY_DTD        = 0;
  private static final int ENTITY_QXNAME     = 1;
  private static final int ENTITY_VALUE      = 2;   /* replacement text */
  private static final int ENTITY_SYSID      = 3;
  private static final int ENTITY_PUBID      = 4;
  private static final int ENTITY_NOTATION   = 5;
  private static final int ENTITY_FIRSTCHILD = 6;
  private static final int ENTITY_LASTCHILD  = 7;
  private static final int ENTITY_DATASZ     = 8;

    int xdkGetNodeArraySize() {
        // Tells the storage that each entity occupies eight slots starting at nodeId.
        return ENTITY_DATASZ;
    }
}
