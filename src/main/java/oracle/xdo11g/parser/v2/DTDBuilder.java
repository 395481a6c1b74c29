/*
 * Builds a DTD node tree from the declarations a SAX parser reports through the DTDHandler,
 * DeclHandler and LexicalHandler callbacks. Every callback writes into the single DTD held in dtd,
 * which getDoctype returns once parsing is done. startEntity and endEntity bracket the external
 * subset under the SAX name "[dtd]" and move the external counter. Element, attribute, entity and
 * notation declarations reported while the counter is above zero get node flag 128. The CDATA,
 * comment and endDTD callbacks do nothing.
 */
package oracle.xdo11g.parser.v2;

import java.util.Vector;

import oracle.xdo11g.util.QxNameHash;

import org.xml.sax.DTDHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

public class DTDBuilder implements DTDHandler, DeclHandler, LexicalHandler {
  DTD dtd;

  /**
   * Nesting depth of the external DTD subset.  Greater than 0 while the
   * declarations being reported come from the external subset; 0 means
   * they are local.
   */
  int external;

  public DTDBuilder() {
    // The DTD gets its own new XMLDocument as owner, which acts as the factory for every
    // declaration node created below.
    dtd = new DTD (new XMLDocument());
    dtd.setNodeFlag (65536);
    external = 0;
  }

  public DTD getDoctype() {
    return (dtd);
  }
 
  /**
   * Only a newly created decl is tagged 128 from the current external state. A decl that already
   * exists keeps its flags except for 65536.
   */
  public void elementDecl (String elementName, String contentModel)
  		throws SAXException
  {
    /**
     * The ElementDecl may already exist if an ATTLIST for this element
     * was encountered before its ELEMENT decl.
     */
    ElementDecl elementDecl = dtd.findElementDecl(elementName);
    if (elementDecl==null) {
       elementDecl = dtd.createElementDecl (elementName);

       if (external>0) elementDecl.setNodeFlag(128);
       dtd.addElementDecl (elementDecl);
    }
    else elementDecl.setNodeFlag (65536);

    ContentModel contentDecl = elementDecl.xdkGetContentModel();

    // contentModel must not be null, because equals is called on it. EMPTY gives type 1, ANY gives
    // type 2, and every other string goes to parseContentModel.
    if ( contentModel.equals ("EMPTY") )
      contentDecl.type = 1;
    else if ( contentModel.equals ("ANY") )
      contentDecl.type = 2;
    else // must be either element content or mixed content
      contentDecl.parseContentModel (contentModel);
    }
        

  public void attributeDecl (String eName, String aName,
        String type, String valueDefault, String value)
    throws SAXException
  {
    ElementDecl elementDecl;
    AttrDecl newAttr;

    elementDecl = dtd.findElementDecl (eName);
    if (elementDecl==null) {
      // A placeholder decl is created with kind 2 so the attribute has an owner. A later
      // elementDecl call finds and completes it.
      elementDecl = dtd.createElementDecl (eName, (byte) 2);
      elementDecl.resetNodeFlag(65536);

      if (external>0) elementDecl.setNodeFlag(128);

      dtd.addElementDecl (elementDecl);
    }

    newAttr = (AttrDecl) (dtd.getDocument ()).
                         createNodeFromType ( (short) 14);
    // The attribute name is stored with empty namespace and prefix parts. aName serves as both the
    // local name and the qualified name.
    newAttr.xdkSetQxName (QxNameHash.create ("", aName, "", aName));

    if (external>0) newAttr.setNodeFlag(128);

    // resolve the type
    if ( type.equals("ID")) newAttr.atttype = 1;
    else if ( type.equals("IDREF") ) newAttr.atttype = 2;
    else if ( type.equals("IDREFS")) newAttr.atttype = 3;
    else if ( type.equals("NMTOKEN") ) newAttr.atttype = 6;
    else if ( type.equals("NMTOKENS") ) newAttr.atttype = 7;
    else if ( type.equals("ENTITY") ) newAttr.atttype = 4;
    else if ( type.equals("ENTITIES") ) newAttr.atttype = 5;
    else if ( type.startsWith("NOTATION") ) 
    {
      newAttr.atttype = 8;

      Vector enumValues = new Vector();
      // For "NOTATION (a|b)" the split gives ["NOTATION ", "a", "b"]. Starting at index 1 skips
      // the keyword piece.
      String [] enumVal = type.split ("[()|]");

      for (int i=1;i<enumVal.length;i++) 
        if ( !enumVal[i].equals("") ) enumValues.addElement (enumVal[i]);

      newAttr.xdkSetEnumValue (enumValues);
    }
    else if ( type.startsWith ("(") ) {
	newAttr.atttype = 9; 
	Vector enumValues = new Vector();
	// For "(x|y)" the split gives ["", "x", "y"]. The loop starts at 0, and the empty-string check
	// drops the leading blank.
	String [] enumVal = type.split ("[()|]");

	for (int i=0;i<enumVal.length;i++) 
	  if ( !enumVal[i].equals("") ) enumValues.addElement (enumVal[i]);

	newAttr.xdkSetEnumValue (enumValues);
      }
    else newAttr.atttype = 0; 

    // resolve the default
 
    if ( valueDefault == null ) newAttr.attpres = 0;
    else 
    if ( valueDefault.equals("#FIXED") )
      newAttr.attpres = 3;
    else if ( valueDefault.equals("#IMPLIED") )
       newAttr.attpres = 2;
    else if ( valueDefault.equals("#REQUIRED") )
       newAttr.attpres = 1;

    newAttr.xdkSetAttrDeclDefault (value);
    elementDecl.addAttrDecl (newAttr);
  }
        
  public void internalEntityDecl (String name, String value)
        throws SAXException
  {
    // Parameter entities are reported as "%name".
    boolean pe = name.startsWith ("%");
    // A leading "%" marks a parameter entity. For "%foo" the entity is stored as "foo" with pe
    // true.
    XMLEntity entity = dtd.createEntityDecl (pe ? name.substring (1) : name, pe);
    if (external>0) entity.setNodeFlag(128);

    entity.setNodeValue (value);
    dtd.addEntity (entity, pe);
  }

        
  public void externalEntityDecl (String name, String publicId, String systemId)
        throws SAXException
  {
    boolean pe = name.startsWith ("%");
    XMLEntity entity = dtd.createEntityDecl (pe ? name.substring (1) : name, pe);
    if (external>0) entity.setNodeFlag(128);

    entity.xdkSetPublicId (publicId);
    entity.xdkSetSystemId (systemId);
    dtd.addEntity (entity, pe);
  }
        
  public void startDTD(String name, String publicid, String systemid)
        throws SAXException
  {
    dtd.setRootTag (name);
    dtd.xdkSetSystemId (systemid);
    dtd.xdkSetPublicId (publicid);
  }

  public void endDTD() throws SAXException 
  {
  }

  /**
   * Ignores every entity name except "[dtd]", the SAX name for the external subset. The counter
   * nests, so re-entry is counted correctly.
   */
  public void startEntity(String name) throws SAXException
 {
    if ( name.equals("[dtd]") ) {
      ++external;
    }
  }

  public void startCDATA() throws SAXException {}
  public void endCDATA() throws SAXException {}

  /**
   * Must stay paired with startEntity. An unmatched end would drive external below zero, and later
   * declarations would then be treated as local.
   */
  public void endEntity(String name) throws SAXException 
 {
   if ( name.equals("[dtd]") ) { 
     --external;
   }
  }

  public void comment(char[] ch, int start, int length) throws SAXException {}
      

  public void notationDecl (String name, String publicId, String systemId)
      throws SAXException
  {
    XMLNotation notation = dtd.createNotationDecl (name);

    if (external>0) notation.setNodeFlag(128);

    notation.setPublicId (publicId);
    notation.setSystemId (systemId);
    dtd.addNotation (notation);
  }


  /**
   * Unparsed entities are always general entities (pe false) and carry the notation name alongside
   * their identifiers.
   */
  public void unparsedEntityDecl (String name, String publicId,
    String systemId, String notationName)
    throws SAXException
  {
    XMLEntity entity = dtd.createEntityDecl (name, false);

    if (external>0) entity.setNodeFlag(128);

    entity.xdkSetPublicId (publicId);
    entity.xdkSetSystemId (systemId);
    entity.xdkSetNotation (notationName);
    dtd.addEntity (entity, false);
  }
}
