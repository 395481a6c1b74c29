package oracle.xdo11g.xslt;

import java.util.Hashtable;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLEntity;

import org.w3c.dom.NamedNodeMap;

/**
 * <p> Holds cached information about a source document like XSLT keys,
 * ID information etc.
 */
public class XSLSourceContext
{
  XMLElement   srcRoot;

  /* The following are values of the id's contained in the source
     document */
  Hashtable    idHashTable;

  /* The entities defined in the DTD for the source document */
  NamedNodeMap entityMap;

  /* XSL keys */
  Hashtable    keyTables;

  XSLSourceContext(
    XMLElement   srcRoot,
    XMLDocument  srcDoc) throws XSLException
  {
    this.srcRoot = srcRoot;

    // Without a document the root element is numbered in document order from 0. A document is
    // numbered only when it is not already ordered, so an existing order is kept.
    if (srcDoc == null)
    {
      /* Document order Nodes */
      this.srcRoot.makeDocumentOrder(0);
    }
    else if (!srcDoc.isDocOrdered())
    {
      srcDoc.setDocOrder(0);
    }

    // Without a document, idHashTable and entityMap stay null. getIDElement then returns null and
    // both entity getters return "".
    if (srcDoc != null)
    {
      /* Get the ID hashtable for this document. */
      this.idHashTable = srcDoc.getIDHashtable();
      // The cast assumes the doctype, when present, is this parser's DTD.
      DTD dtd = (DTD) srcDoc.getDoctype();
      if (dtd != null)  // Get the entity hashtable
        this.entityMap = dtd.getEntities();
    }
  }

  /**
   * Get keyTable from the Document object. If keyTable is not
   * initialized for KeyName, return null.
   *
   * @param keyName key Name.
   *
   * @exception XSLException if error occurs.
   */
  public Hashtable getKeyTable(NSName keyName) throws XSLException
  {
    if (keyTables == null)
    {
      return null;
    }
    Hashtable hash = (Hashtable) keyTables.get(keyName);

    return hash;
  }

  /**
   * Set keyTable into this Document object. If keyTable already
   * exists for keyName, keyTable will be overwritten by
   * keyhashtable.
   *
   * @param kname       key Name.
   * @param keyhashtable key hash table.
   *
   * @exception XSLException if error occurs.
   */
  public void setKeyTable(NSName kname, Hashtable keyhashtable)
    throws XSLException
  {
    if (keyTables == null)
    {
      // The key map is created only on the first setKeyTable, so getKeyTable returns null until
      // then. A second table for the same key name replaces the first.
      keyTables = new Hashtable(20);
    }
    keyTables.put(kname, keyhashtable);
  }

  public XMLElement getIDElement(String idStr) throws XSLException
  {
    if (idHashTable == null)
    {
      return null;
    }
    return (XMLElement)idHashTable.get(idStr);
  }

  public String getUnparsedEntityUri(String name) throws XSLException
  {
    if (entityMap == null)
    {
      return "";
    }

    XMLEntity e = (XMLEntity)entityMap.getNamedItem(name);

    if (e == null)
    {
      return "";
    }
    else
    {
      // Only entities with a notation name count as unparsed. Parsed entities give "", the same as
      // unknown names.
      if (e.getNotationName() == null)
      {
        return "";
      }
      else
      {
        return e.getSystemId();
      }
    }
  }

  public String getUnparsedEntityPublicId(String name)
    throws XSLException
  {
    if (entityMap == null)
    {
      return "";
    }

    XMLEntity e = (XMLEntity)entityMap.getNamedItem(name);

    if (e == null)
    {
      return "";
    }
    else
    {
      if (e.getNotationName() == null)
      {
        return "";
      }
      else
      {
        return e.getPublicId();
      }
    }
  }
}
