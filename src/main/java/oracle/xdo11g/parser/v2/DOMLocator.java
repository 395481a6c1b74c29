/*
 * Reports the location of a parse or DOM error through the SAX, DOM and JAXP locator interfaces.
 * When built from a SAX Locator, queries go to it first; otherwise they fall back to the current
 * node's system id, line, column and owner document, and line and column finally fall back to
 * values set directly. The current, originating, error and related node are all one shared field,
 * so any setter changes what every getter returns.
 */
package oracle.xdo11g.parser.v2;

import org.w3c.dom.Node;
import org.xml.sax.Locator;
import org.xml.sax.ext.Locator2;

public class DOMLocator implements 
  Locator2, org.w3c.dom.DOMLocator, javax.xml.transform.dom.DOMLocator
{
public DOMLocator() 
  {
  }

/**
 * Marks the locator as the primary source, so node and set values are consulted only where the
 * locator lacks Locator2.
 */
public DOMLocator(Locator val)
  {
    isFromLocator = true;
    locator = val;
  }

public void setCurrentNode (XMLNode node) 
  {
    this.node = node;
  }

public XMLNode getCurrentNode () 
  {
    return node; 
  }

/**
 * DOM Level3 - The Node where the error occurred, or None 
 */
public Node getOriginatingNode () 
  {
    return node;
  }

/**
 * SAX Locator methods
 */

public String getPublicId() 
  {
    // Without a locator the node is not consulted and the public id is always null.
    return isFromLocator ? locator.getPublicId() : null;
  }

public String getSystemId() 
  {
    if (isFromLocator) 
      {
        return locator.getSystemId();
      } 
    else 
      if (node != null) 
        {
          return node.getSystemId();
        }
    return null;
  }



public int getLineNumber() 
  {
    // Precedence is locator, then node, then the value from setLineNumber, which stays -1 until
    // set.
    if (isFromLocator) 
      {
        return locator.getLineNumber();
      } 
    else if (node != null) 
      {
        return node.getLineNumber();
      } 
    else 
      {
        return linenum;
      }
  }

/**
 * method for non-SAX systems to allow setting line numbers 
 **/
public void setLineNumber (int val) 
  {
    linenum = val;
  }

public int getColumnNumber() 
  {
    if (isFromLocator) 
      {
        return locator.getColumnNumber();
      } 
    else if (node != null) 
      {
        return node.getColumnNumber();
      } 
    else 
      {
        return colnum;
      } 
  }

/**
 * method for non-SAX systems to allow setting column numbers 
 **/
public void setColumnNumber (int val) 
  {
    colnum = val;
  }

/* SAX2 methods */

public String getXMLVersion() 
  {
    // A locator lacking Locator2 does not end the search: a set node then supplies the version
    // from its owner document.
    if ((isFromLocator) && (locator instanceof Locator2)) 
      {
        return ((Locator2)locator).getXMLVersion();
      } 
    else if (node != null) 
      {
        return ((XMLDocument) node.getOwnerDocument()).getXmlVersion();
      }
    return null;
  }

public String getEncoding() 
  {
    if ((isFromLocator) && (locator instanceof Locator2)) 
      {
        return ((Locator2)locator).getEncoding();
      } 
    else if (node != null) 
      {
        return ((XMLDocument) node.getOwnerDocument()).getXmlEncoding();
      }
    return null;
  }

/**
 * JAXP Locator methods
 */

/**
 * JAXP Locator/DOMLocator method
 */
public int getByteOffset() 
  {
    // Offsets are not tracked, so both offset queries report -1.
    return -1;
  }

/**
 * JAXP Locator/DOMLocator method
 */
public int getUtf16Offset() 
  {
    return -1;
  }

public Node getErrorNode() 
  {
    return node;
  }

public void setErrorNode (XMLNode node) 
  {
    this.node = node;
  }

/**
 * JAXP Locator method
 */
public String getUri() 
  {
    if (isFromLocator) 
      {
        return locator.getSystemId();
      } 
    else if (node != null) 
      {
        // Without a locator this returns the document URI rather than the node's own system id.
        return node.getDocument().getDocumentURI();
      } 
    else 
      {
        return null;
      }
  }

/**
 * JAXP Locator method
 */
public Node getRelatedNode() 
  {
    return (Node)node;
  }

private boolean isFromLocator = false;
private Locator locator;
private XMLNode node;
private int linenum = -1;
private int colnum = -1;
}
