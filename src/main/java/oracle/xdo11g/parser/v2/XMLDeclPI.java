package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.DOMException;

/**
 * The class <tt>XMLDeclPI</tt> extends <tt>XMLPI</tt> 
 * to provide support for the XML Declaration.
 * <p>
 * Implements the <tt>org.w3c.dom.ProcessingInstruction</tt> 
 * interface <a href="http://www.w3.org/TR/DOM-Level-3-Core/core.html#ID-1004215813"> 
 * (DOM level 2) </a>.
 * <p>
 * @see XMLPI
 */

public class XMLDeclPI extends XMLPI implements Externalizable
{
  /** Text Declaration or not */
  boolean          textDecl;

  /** Version */
  String           version;

  /** Encoding of the document */
  String           encoding;

  /** Should the document be considered standalone? */
  String           standalone;

  
  
  /**
   * Constructs a new XMLDeclPI.
   */
  public XMLDeclPI()
  {
    super("xml");
  }
  
  /**
   * Constructs a new XMLDeclPI 
   */
  public XMLDeclPI(String version, String enc, String stand, boolean textDecl)
  {
    super("xml");
    this.textDecl = textDecl;
    this.version = version;
    this.encoding = enc;
    this.standalone = stand;
  }
  

  XMLDeclPI(XMLDocument doc)
  {
    super(doc);
    // change qualified name to "xml"
    xdkSetQxName( QxNameHash.create(
                  "", "xml", "", "xml") );
  }
  
  /**
   * The content of this processing instruction. This is from the first non white space character after the target to 
   * the character immediately preceding the ?>.
   *   
   * @return the data of the xml declaration pi.
   *
   * @see #setData
   */
  public String getData()
    throws DOMException
  {
    // The built text is cached in the node value; the setters clear it so the next call rebuilds
    // it.
    String data = xdkGetNodeValue();
    if (data != null)
      return data;
    // An XML declaration always writes version, with a null version showing as "null"; encoding
    // and standalone appear only when set.
    if (!textDecl) 
    {
      data = "version = '" + version + "'";
      if (encoding != null) 
        data += " " + "encoding" + " = '" + encoding + "'";
      if (standalone != null) 
        data += " " + "standalone" + " = '" + standalone + "'";
    } 
    else 
    {
      // A text declaration may omit version but always writes encoding, even when it is null.
      data = "";
      if (version != null) 
        data = "version = '" + version + "' ";
      data += "encoding" + " = '" + encoding + "'";
     }

    xdkSetNodeValue(data);
    return data;
  }
 
  public String getNodeValue()
    throws DOMException
  {
    return getData();
  }
    
  public boolean checkTypeNSName(int urilocalId, String prefix, String localName)
  {
    return false;
  }
  
  
  /**
   * Get the version.
   * Returns the version if set, otherwise the default version.
   * @return Version number of this Object
   */
  public final String getVersion() 
  { 
    if (version != null) 
      return version; 
    // Unset fields read as defaults, yet getData prints only the stored fields.
    return defaultVersion; 
  }

  /**
   * Sets the version information
   * @param version is a string specifying the new version number
   */
  public final void setVersion(String version) 
  { 
    // Clears the cached data so getData rebuilds it with the new version.
    xdkSetNodeValue(null);
    this.version = version; 
  }

  /**
   * Get the character set encoding being used.
   * Returns the character set encoding if set, else the value of the
   * "oracle.xdo11g.parser.default.character.set" property.
   * If that property is not set, then returns "UTF-8".
   * @return String, which specifies the character set encoding.
   */
  public final String getEncoding() 
  {
    if (encoding != null) 
      return encoding;
    // System property, then "UTF-8", applies only while no encoding is set.
    return System.getProperty("oracle.xdo11g.parser.default.character.set", defaultEncoding);
  }

  /**
   * Set the encoding string
   * @param enc is a string specifying the new encoding to be used
   */
  public final void setEncoding(String enc) 
  { 
    xdkSetNodeValue(null);
    encoding = enc; 
  }

  /**
   * Get externally defined value for standalone
   * Returns the standalone value if set, otherwise the default standalone value.
   * @return the standalone value
   */
  public final String getStandalone() 
  { 
    if (standalone != null) 
      return standalone;
    return defaultStandalone; 
  }

  /**
   * Set the value of externally defined standalone value
   * @param stand is a string specifying the new value for the stand alone property.
   * @return true if sets standalone to yes, false otherwise
   */
  public final boolean setStandalone(String stand) 
  { 
    xdkSetNodeValue(null);
    standalone = stand; 
    // Case-insensitive, so "YES" also returns true; null returns false.
    if ((standalone != null) && (standalone.equalsIgnoreCase("yes"))) 
      return true;
    else 
      return false;
  }
  
  XMLNode xdkCopyNode(XMLDocument doc, int copyflag)
  {
    // Node type 15 is created by the document; only the four declaration fields are copied, not
    // the cached data.
    XMLDeclPI copy = (XMLDeclPI)(doc.createNodeFromType((short) 15));
    copy.version = version;
    copy.standalone = standalone;
    copy.encoding = encoding;
    copy.textDecl = textDecl;

    return copy;
  }

  public static void printXMLDecl(XMLOutputStream os,
                                  String version, String encoding, String standalone) 
      throws IOException
  {
    os.writeIndent();
    os.writeChars("<?");
    // Always emits a version, e.g. ("1.0", "UTF-8", null) writes <?xml version = '1.0' encoding =
    // 'UTF-8'?>.
    String data = "version = '" + version + "'";
    if (encoding != null) 
      data += " " + "encoding" + " = '" + encoding + "'";
    if (standalone != null) 
      data +=  " " + "standalone" + " = '" + standalone + "'";
    
    os.writeChars("xml" + " " + data);
    os.writeChars("?>");
    os.writeNewLine();
    os.flush();
  }


  
  void print(XMLOutputStream os, boolean omitEncodingDecl) 
       throws IOException
  {
    // Prints only when omitEncodingDecl matches node flag 128; otherwise nothing is written.
    if (!(omitEncodingDecl == isNodeFlag(128)))
      return;
    
    os.writeIndent();
    os.writeChars("<?");
    os.writeChars(getNodeName() + " " + getData());
    os.writeChars("?>");
    os.writeNewLine();
    os.flush();
  }


  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
  }

  void writeNodeInfo(InfosetWriter out, boolean deep) 
  {
    out.createEvent(7);
    // Writes the defaulted values, so unset fields are saved as 1.0, the default encoding and
    // "no".
    out.setVersion(getVersion());
    out.setEncoding(getEncoding());
    out.setStandalone(getStandalone());
    out.save();
  }

  public void readExternal(ObjectInput in) throws IOException,  ClassNotFoundException
  {
    super.readExternal(in);
  }

  void readNodeInfo(InfosetReader in, boolean deep) 
  {
    // Goes through the setters so the cached data is cleared.
    setVersion(in.getVersion());
    setEncoding(in.getEncoding());
    setStandalone(in.getStandalone());
  }

  
  /**
   * Mutable statics shared by every instance; changing them changes getVersion, getEncoding and
   * getStandalone everywhere.
   */
  static String defaultEncoding = "UTF-8";
  static String defaultVersion = "1.0";
  static String defaultStandalone = "no";
}
