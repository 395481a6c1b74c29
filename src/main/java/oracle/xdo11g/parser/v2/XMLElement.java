/*
 * Implements a DOM element node, with validation-editing queries and externalization, on top of
 * two storage models chosen by the low two bits of flags. In model 1 the element's state lives in
 * consecutive slots of the shared data array starting at nodeId; in model 2 each operation is
 * forwarded to native xdb calls with xdbGetCtx() and nodeId, or rejected. Attributes in model 1
 * form a singly linked list headed by the ELEM_FIRSTATTR slot: xdkAddAttrNode appends to it,
 * xdkRemoveAttr unlinks from it, and xdkSetAttributeDefault swaps an entry for a DTD default. When
 * flag 2048 is set, children and next siblings may be stored as reader offsets or NodeReference
 * wrappers, and xdkGetFirstChild and xdkGetNextNode build them on first access. The schema checks
 * look up this element's XSDElement in the document's schema, replay SAX events into the
 * document's XSDValidator, and mostly report 5 when no error is recorded, 6 when one is, and 7
 * when no declaration is found.
 */
package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.comp.CXMLReader;
import oracle.xdo11g.comp.CXMLWriter;
import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.scalable.StreamWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Element;
import org.w3c.dom.NameList;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.validation.ElementEditVAL;
import org.w3c.dom.validation.ExceptionVAL;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
A Node that represents an XML Element.

@see Element
@see org.w3c.dom for the W3C documentation.
*/
public class XMLElement extends XMLNSNode implements Element, NSName,
                                                     NSResolver,
                                                     ElementEditVAL, 
                                                     Externalizable
{
   public static final int MIXED_CONTENT = 0x00010000;
   public static final int ELEMENT_CONTENT = 0x00020000;
   /**
    * Bit used on two kinds of node: on an attribute it marks a namespace declaration, set by
    * xdkAddAttrNS and readAttrNodes when the name or prefix is xmlns; on this element it records
    * that an xml:base attribute is attached, set in xdkAddAttrNode and cleared in xdkRemoveAttr.
    */
   static final int XMLBASE_ATTR = 0x00040000;
   
   /**
    * Content-type codes; getContentType returns the declaration's own code when a schema
    * declaration exists and EMPTY_CONTENTTYPE otherwise.
    */
   public final static short EMPTY_CONTENTTYPE    = 0x00;
   public final static short ANY_CONTENTTYPE      = 0x01;
   public final static short MIXED_CONTENTTYPE    = 0x02;   //mixed
   public final static short ELEMENTS_CONTENTTYPE = 0x03;   //elements

   /**
    * Slot offsets added to nodeId to address this element's fields in the shared data array; every
    * xdkGet/xdkSet accessor below reads or writes data[nodeId + offset], so these values fix the
    * layout all model-1 code depends on.
    */
   private static final int ELEM_PARENT     = 0;
   private static final int ELEM_QXNAME     = 1;
   private static final int ELEM_NEXTNODE   = 2;
   private static final int ELEM_PREVNODE   = 3;
   private static final int ELEM_FIRSTCHILD = 4;
   private static final int ELEM_LASTCHILD  = 5;
   private static final int ELEM_FIRSTATTR  = 6;
   private static final int ELEM_OFFSET     = 7;

   /**
    * The reader slot follows the offset slot and belongs only to offset-backed nodes; xdkSetOffset
    * fills slots 7 and 8 together and sets flag 2048.
    */
   private static final int ELEM_READER     = 8;

   /**
    * Slot count for a node without a reader: slots 0 to 6. ELEM_OFFSET and ELEM_READER therefore
    * lie outside the block unless flag 2048 widens it, as xdkGetNodeArraySize computes.
    */
   private static final int ELEM_DATASZ     = 7;

   public XMLElement ()
   {
   }

   public XMLElement (String tagName)
   {
      // Builds an unprefixed, no-namespace name whose local part and qualified name are both
      // tagName; no namespace check runs in this constructor.
      xdkSetQxName(QxNameHash.create("", tagName, "", tagName));
   }

   public XMLElement (String localPart, String prefix, String uri)
   {
      String qName = localPart;
      // Any empty prefix, interned or not, gives an unprefixed name.
      if (prefix != null && !prefix.equals(""))
         qName = prefix + ":" + localPart;
      // For local part "a" and prefix "p" the qualified name becomes "p:a"; a null prefix is
      // passed on unchanged to QxNameHash.create.
      xdkSetQxName(QxNameHash.create(uri, localPart, prefix, qName));

      // Throws NAMESPACE_ERR when the prefix is xml with any other URI, or when a prefix exists
      // while getNamespaceURI reports null.
      checkNamespace();
   }

   public XMLElement (String localPart, String prefix, String qName, String uri)
   {
      // The qualified name is taken as given rather than built from prefix and local part, and no
      // namespace check runs, so the caller keeps the four parts consistent.
      xdkSetQxName(QxNameHash.create(uri, localPart, prefix, qName));
   }

   protected XMLElement (XMLDocument odoc)
   {
      super(odoc);
   }

   protected XMLElement (XMLDocument doc, String namespaceURI, String qualifiedName)
   {
      super(doc);
      // A null namespace is stored as "", the no-namespace form the rest of this class compares
      // against; validation then checks the qualified name against that URI.
      if (namespaceURI == null)
         namespaceURI = "";

      oracle.xdo11g.util.XMLUtil.validateQualifiedName(namespaceURI, qualifiedName);

      // document model: 1 = in-memory nodes, 2 = database-backed nodes
      switch (flags & 3)
      {
      case 1:
         xdkSetQxName(QxNameHash.create(namespaceURI, qualifiedName));
         break;
      case 2:
         // In the database model the element is created natively and the returned id becomes this
         // node's id; no QxName is stored locally.
         setNodeId(doc.xdbCreateElement(xdbGetCtx(), 
                                        doc.nodeId, 
                                        namespaceURI, 
                                        qualifiedName));
         break;
      }
      checkNamespace();
   }
   
   public short getNodeType ()
   {
      return ELEMENT_NODE;
   }

   public String getNodeName ()
   {
      // Each accessor switches on flags & 3: 1 reads the in-memory QxName slot, 2 asks the
      // database, and any other value yields null.
      switch (flags & 3)
      {
      case 1:
         return xdkGetQxName().getQName();
      case 2:
         return xdbGetNodeName(xdbGetCtx(), nodeId);
      }
      return null;
   }

   public String getTagName ()
   {
      return getNodeName();
   }

   public String getLocalName()
   {
      // Unless the compatibility switch is on, an element carrying flag 256 reports null here, as
      // getNamespaceURI and getPrefix also do.
      if (!XMLParser.is902compatible && isNodeFlag(256))
        return null;

      switch (flags & 3)
      {
      case 1:
         return xdkGetQxName().getLocalPart();
      case 2:
         return xdbGetLocalName(xdbGetCtx(), nodeId);
      }
      return null;
   }

   public String getNamespaceURI()
   {
      if (!XMLParser.is902compatible && isNodeFlag(256))
        return null;
 
      switch (flags & 3)
      {
      case 1:
         String uri = xdkGetQxName().getNamespaceURI();

         // Outside compatibility mode the stored no-namespace form "" is reported as null;
         // compatibility mode returns it unchanged.
         if (uri == "" && !XMLParser.is902compatible) return null;
         return uri;

      case 2:
         return xdbGetNamespaceURI(xdbGetCtx(), nodeId);
      }
      return null;
   }

   public String getPrefix()
   {
      if (!XMLParser.is902compatible && isNodeFlag(256))
        return null;

      switch (flags & 3)
      {
      case 1:
         String prefix = xdkGetQxName().getPrefix();

         if (prefix == "" && !XMLParser.is902compatible) return null;
         return prefix;

      case 2:
         return xdbGetPrefix(xdbGetCtx(), nodeId);
      }
      return null;
   }

   public void setPrefix (String prefix) throws DOMException
   {
      // Nodes with flag 256, or subclasses reporting another node type, use the inherited prefix
      // rule instead of the checks below.
      if (isNodeFlag(256) || getNodeType() != ELEMENT_NODE)
      {
         super.setPrefix(prefix);
         return;
      }
      
      switch (flags & 3)
      {
      case 1:
         if (prefix == null)
            prefix = "";

         // A prefix starting with one of these characters is rejected with INVALID_CHARACTER_ERR
         // naming that first character; for example "#p" fails with "#".
         if (prefix.startsWith("!") || prefix.startsWith("#") ||
             prefix.startsWith("@") || prefix.startsWith(",") ||
             prefix.startsWith("<") || prefix.startsWith(">"))
            throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR, 
                                      21007, 
                                      getXMLError(),
                                      prefix.substring(0,1));

         // The URI is read straight from the QxName, where no namespace is "" rather than null, so
         // the equals calls below cannot meet null.
         String uri = xdkGetQxName().getNamespaceURI();            

         // The xml prefix is accepted only with the XML namespace URI.
         if (!(uri.equals("http://www.w3.org/XML/1998/namespace")) && prefix.equals("xml"))
            throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                      21016, 
                                      getXMLError(), 
                                      uri, 
                                      prefix);

         // A non-empty prefix needs a namespace; an empty prefix (null was turned into "") is
         // accepted and makes the name unprefixed.
         if (uri.equals("") && !prefix.equals(""))
            throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                      21016, 
                                      getXMLError(), 
                                      uri, 
                                      prefix);

         // The prefix is applied first; validateQualifiedName then checks the rebuilt node name
         // against the URI.
         xdkSetQxName(xdkGetQxName().setPrefix(prefix));

         oracle.xdo11g.util.XMLUtil.validateQualifiedName(uri, getNodeName());
         break;

      case 2:
         // Database-backed elements cannot be renamed through this method.
         throw new UnsupportedOperationException();
      }
   }

   public NamedNodeMap getAttributes()
   {
      // A new XMLAttrList wrapping this element is built on every call.
      return new XMLAttrList(this);
   }

   /**
   Merges adjacent XMLText nodes in this element and its descendant elements
   */
   public void normalize ()
   {
      switch (flags & 3)
      {
      // Walks the direct children, folding each run of adjacent text nodes into the first one by
      // concatenating values and removing the followers, and recursing into element children that
      // have children. Example: text "a", text "b", element E becomes text "ab", element E, then E
      // is normalized.
      case 1:
         XMLNode next;
         XMLNode child = (XMLNode) getFirstChild();
         while(child != null)
         {
            if(child.getNodeType() == TEXT_NODE)
            {
               next = (XMLNode) child.getNextSibling();
               while( next != null &&
                      next.getNodeType() == TEXT_NODE )
               {
                  child.setNodeValue(child.getNodeValue() + next.getNodeValue());
                  removeChild(next);
                  next = (XMLNode) child.getNextSibling();
               }
               // A text run that reaches the end leaves nothing more to visit, so the method
               // returns.
               if(next == null)
                  return;
               // child now points at the first non-text node after the run; the element test below
               // handles it before the walk moves on.
               child = next;
            }
            if( child.getNodeType() == ELEMENT_NODE &&
                child.hasChildNodes() )
               child.normalize();
            child = (XMLNode) child.getNextSibling();
         }
         break;

      case 2:
         xdbNormalize(xdbGetCtx(), nodeId);
         break;
      }
   }

   void normalizeDocument ()
   {
      switch (flags & 3)
      {
      case 1:
         // Two configuration parameters steer the pass: index 8 in configFeature switches
         // namespace normalization on, and index 9 decides whether the attribute loop below runs.
         XMLDOMConfiguration config = (XMLDOMConfiguration)getDocument().getDomConfig();
         Boolean normalize = (Boolean)config.getParameter(XMLDOMConfiguration.configFeature[8]);
         if(normalize.booleanValue() == true)
            xdkNormalizeNamespaces();

         Boolean discard = (Boolean)config.getParameter(XMLDOMConfiguration.configFeature[9]);
         if(discard.booleanValue() == false)
         {
            XMLAttr attr = (XMLAttr) getFirstAttribute();
            while (attr != null)
            {
               // The next attribute is read before a possible removal, because xdkRemoveAttr
               // clears the removed attribute's next link.
               XMLAttr nextAttr = (XMLAttr)attr.getNextAttribute();
               if(attr.isNodeFlag(XMLBASE_ATTR))
               {
                  removeAttributeNode(attr);
               }
               attr = nextAttr;
            }
         }
        
         // Same text merge as normalize, but every non-text child, not only elements, gets its own
         // normalizeDocument call, with the next sibling captured before that call.
         XMLNode child = (XMLNode) getFirstChild();
         XMLNode next;
         while(child != null)
         {
            switch(child.getNodeType())
            {
            case TEXT_NODE:
               next = (XMLNode)child.getNextSibling();
               while(next != null && next.getNodeType() == TEXT_NODE)
               {
                  child.setNodeValue(child.getNodeValue() + next.getNodeValue());
                  removeChild(next);
                  next = (XMLNode)child.getNextSibling();
               }
               if(next == null)
                  return;
               child = next;
               break;

            default:
               next = (XMLNode) child.getNextSibling();
               child.normalizeDocument();
               child = next;
            }
         }

         try
         {
            // Errors gathered during the pass are flushed to the error handler; an exception from
            // flushing is caught so it does not propagate.
            getXMLError().flushErrors();
         }
         catch(Exception e)
         {
         }
         break;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
   }

   void xdkNormalizeNamespaces()
   {
      XMLError error = getDocument().getXMLError();
      if(getNodeType() == DOCUMENT_NODE)
      {
         return;
      }
      String uri,prefix;
      // The element's own name comes first: a prefixed name gets an xmlns:prefix declaration
      // unless an ancestor lookup already binds that prefix to the same URI, and an unprefixed
      // namespaced name gets a default xmlns declaration. xdkAddAttrNS updates an existing
      // declaration of that name instead of adding a second one.
      if ( (uri = getNamespaceURI()) != null)
      {
         if ( (prefix = getPrefix()) != null)
         {
            if (!uri.equals(lookupNamespaceURIAncestor(prefix, true)))
               xdkAddAttrNS("http://www.w3.org/2000/xmlns/", prefix, "xmlns", uri);
         }
         else
            xdkAddAttrNS("http://www.w3.org/2000/xmlns/", "xmlns", "", uri);
      }
      else if(getLocalName() == null)
      {
         // An element with no namespace and no local name is reported as error 27 with its node
         // name.
         error.error(27, 1, getNodeName()); 
      }
      else
      {
         // For an element in no namespace, xmlns="" is set when the collected namespace table
         // holds an xmlns key.
         Hashtable ht = getAllNamespaceAttrs();
         if(ht.get("xmlns") != null)
         {
            xdkAddAttr("xmlns", "");
         }
      }

      // Then each attribute is visited: namespace declarations are skipped, and a namespaced
      // attribute whose prefix already resolves to its URI keeps its name; otherwise it reuses a
      // prefix bound to the URI, declares its own prefix, or receives a generated one.
      XMLAttr attr = (XMLAttr) getFirstAttribute();
      while (attr != null)
      {
         prefix = attr.getPrefix();
         if(attr.isNodeFlag(XMLBASE_ATTR) == true)
         {
            attr = (XMLAttr)attr.getNextAttribute();
            continue;
         }
         if ( (uri = attr.getNamespaceURI()) != null)
         {
            String resolvedUri = null;
            // The empty statement is the keep-as-is branch; all the rebinding work happens in the
            // else part.
            if(prefix != null &&
               (resolvedUri = lookupNamespaceURIAncestor(prefix, true)) != null &&
                uri.equals(resolvedUri));
            else
            {
               String boundPrefix = attr.lookupPrefix(uri);
               if (boundPrefix != null)
                  attr.setPrefix(boundPrefix);
               else
               {
                  String newPrefix = null;
                  if (prefix != null)
                  {
                     xdkAddAttrNS("http://www.w3.org/2000/xmlns/", prefix, "xmlns", uri);
                  }
                  else
                  {
                     // Generated prefixes count up from NS1 until lookupNamespaceURI finds no
                     // binding; for example with NS1 already bound, the attribute becomes NS2 and
                     // xmlns:NS2 is declared for its URI.
                     int pos = 1;
                     newPrefix = "NS" + pos++;

                     while(lookupNamespaceURI(newPrefix) != null)
                        newPrefix = "NS" + pos++;

                     attr.setPrefix(newPrefix);
                     xdkAddAttrNS("http://www.w3.org/2000/xmlns/", newPrefix, "xmlns", uri);               
                  }
               }
            }
         }
         else if(attr.getLocalName() == null)
         {
            // A non-namespaced attribute with no local name is reported as error 27 against the
            // element's node name.
            error.error(27, 1, getNodeName()); 
         }
         
         attr = (XMLAttr)attr.getNextAttribute();
      }
   }

   public boolean hasAttribute(String name)
   {
      return(getAttributeNode(name) != null);
   }

   public boolean hasAttributeNS(String namespaceURI, String localName)
   {
      return(getAttributeNodeNS(namespaceURI, localName) != null);
   }
   
   public boolean hasAttributes()
   {
      switch (flags & 3)
      {
      case 1:
         return(getFirstAttribute() != null);
      case 2:
         return xdbHasAttributes(xdbGetCtx(), nodeId);
      }
      return false;
   }

   public String getAttribute (String name)
   {
      Attr attr = getAttributeNode(name);
      if (attr != null)
         return attr.getValue();
      // A missing attribute yields the empty string, not null.
      return "";
   }

   public void setAttribute (String name, String value) throws DOMException
   {
      // Name syntax is checked in both models before any schema or read-only check.
      oracle.xdo11g.util.XMLUtil.validateName(name);
      // With validity checking on, a verdict of 6 from canSetAttribute blocks the change with code
      // 16; 5 and 7 let it through.
      if(getValidChecking() == true)
      {
         if(canSetAttribute(name, value) == 6)
         {
            throw new XMLDOMException((short) 16);              
         }
      }

      switch (flags & 3)
      {
      case 1:
         // checkReadOnly may throw before any change; on a scalable document xdkKeepNode is called
         // before the node is mutated.
         checkReadOnly();
         if (isScalable())
            xdkKeepNode();
      
         // xdkAddAttr replaces the value of an attribute with the same qualified name or appends a
         // new one, and in both cases sets flag 256 on it.
         xdkAddAttr(name, value);
         break;
      case 2:
         // The database call receives a null URI together with the plain name.
         xdbSetAttrValue(xdbGetCtx(), nodeId, null, name, value);
         break;
      }
   }

   public void removeAttribute (String name) throws DOMException
   {
      if(getValidChecking() == true)
      {
         if(canRemoveAttribute(name) == 6)
         {
            throw new XMLDOMException((short) 16);              
         }
      }

      XMLAttr attr;
      switch (flags & 3)
      {
      case 1:
         // Only an element that has attributes is touched; with none, the call does nothing, and
         // the read-only check is skipped as well.
         if (xdkGetFirstAttr() != null)
         {
            checkReadOnly();

            attr = (XMLAttr) getAttributeNode(name);
            if(isScalable()) xdkKeepNode();

            if (attr != null)
            {
               // When the DTD declares a default for this name, xdkSetAttributeDefault puts a
               // default-valued copy in its place instead of unlinking; either way the removed
               // node loses flag 65536.
               if(xdkSetAttributeDefault(attr) == false)
                  xdkRemoveAttr(attr);
               attr.resetNodeFlag(65536);
            }
         }
         break;

      case 2:
         xdbRemoveAttr(xdbGetCtx(), nodeId, null, name);
         break;
      }
   }

   public String getAttributeNS (String namespaceURI, String localName)
   {
      Attr attr = getAttributeNodeNS(namespaceURI, localName);
      if (attr != null)
         return attr.getValue();
      return "";
   }

   public void setAttributeNS (String namespaceURI, 
                               String qualifiedName, 
                               String value)
     throws DOMException
   {
      if(getValidChecking() == true)
      {
         if(canSetAttributeNS(namespaceURI, qualifiedName, value) == 6)
         {
            throw new XMLDOMException((short) 16);              
         }
      }

      switch (flags & 3)
      {
      case 1:
         // The checks below follow the DOM namespace rules in order: a prefix needs a namespace,
         // the xml prefix needs the XML namespace, the xmlns namespace is reserved, and a local
         // name of xmlns needs the xmlns namespace.
         oracle.xdo11g.util.XMLUtil.validateQualifiedName(qualifiedName);

         // For "p:a" the prefix is "p" and the local name "a"; an unprefixed name is treated as
         // prefix "", which the following equals tests rely on.
         String prefix = oracle.xdo11g.util.XMLUtil.getPrefix(qualifiedName);
         String localName = oracle.xdo11g.util.XMLUtil.getLocalName(qualifiedName);

         if (!prefix.equals("") && namespaceURI == null)
            throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                      21016,
                                      getXMLError(), 
                                      getNamespaceURI(), 
                                      prefix);
         if (prefix.equals("xml"))
            if (!"http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
               throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                         21016, 
                                         getXMLError(), 
                                         getNamespaceURI(), 
                                         prefix);
      // the xmlns namespace is only allowed for namespace declarations
         if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI))
            if (!(qualifiedName != null && qualifiedName.equals("xmlns")) &&
                !(prefix != null && prefix.equals("xmlns")))
               throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                         21016,
                                         getXMLError(), 
                                         getNamespaceURI(), 
                                         prefix);

         if (localName != null && 
             localName.equals("xmlns") && 
             !"http://www.w3.org/2000/xmlns/".equals(namespaceURI))
            throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                      21016,
                                      getXMLError(), 
                                      getNamespaceURI(), 
                                      prefix);

         // A local part starting with a question mark is rejected with INVALID_CHARACTER_ERR
         // naming that character.
         if(localName.startsWith("?"))
         {
            throw new XMLDOMException(DOMException.INVALID_CHARACTER_ERR,
                                      21007,
                                      getXMLError(), "?");
         }           

         // The URI becomes "" for none or is interned otherwise, so later reference comparisons
         // such as those in checkNamespace can match it.
         if (namespaceURI == null)
            namespaceURI = "";
         else
            namespaceURI = namespaceURI.intern();

         checkReadOnly();
         if (isScalable())
            xdkKeepNode();
      
         // xdkAddAttrNS only updates the value of an attribute that already has this namespace and
         // local name, keeping its old prefix, or creates a new one.
         xdkAddAttrNS(namespaceURI, localName, prefix, value);
         break;
      case 2:
         xdbSetAttrValue(xdbGetCtx(), nodeId, namespaceURI, qualifiedName, value);
         break;
      }
   }

   public void removeAttributeNS (String namespaceURI, String localName)
     throws DOMException
   {
      if(getValidChecking() == true)
      {
         if(canRemoveAttributeNS(namespaceURI,localName) == 6)
         {
            throw new XMLDOMException((short) 16);              
         }
      }

      switch (flags & 3)
      {
      case 1:
         // Unlike removeAttribute, the read-only check runs even when no attribute matches.
         XMLAttr attr = (XMLAttr) getAttributeNodeNS(namespaceURI, 
                                                     localName);        
         checkReadOnly();

         if(isScalable()) xdkKeepNode();

         if (attr != null)
         {
            if(xdkSetAttributeDefault(attr) == false)
               xdkRemoveAttr(attr);
            // The detached node, or the node replaced by its DTD default, loses flag 65536.
            attr.resetNodeFlag(65536);
         }
         break;

      case 2:
         xdbRemoveAttr(xdbGetCtx(), nodeId, namespaceURI, localName);
         break;
      }
   }

   public Attr getAttributeNode (String name)
   {
      XMLNode firstAttr;
      switch (flags & 3)
      {
      case 1:
         firstAttr = xdkGetFirstAttr();

         // Linear scan of the attribute list comparing qualified node names with equals; the first
         // match wins.
         while(firstAttr != null)
         {
            if (firstAttr.getNodeName().equals(name))
               return (XMLAttr) firstAttr;
            firstAttr = firstAttr.xdkGetNextNode();
         }
         break;

      case 2:
         long attrId = xdbGetAttrNode(xdbGetCtx(), nodeId, null, name);
         // The native lookup returns 0 for no match, which becomes null here.
         if (attrId != 0)
            return (Attr) xdbGetNodeFromId(attrId, ATTRIBUTE_NODE);
         break;
      }
      return null;
   }

   public Attr setAttributeNode (Attr anode) throws DOMException
   {
      if(getValidChecking() == true)
      {
         if(canSetAttributeNode(anode) == 6)
         {
            throw new XMLDOMException((short) 16);              
         }
      }
       
      switch (flags & 3)
      {
      case 1:
         XMLAttr node = (XMLAttr) anode;
   
         // An attribute already attached elsewhere (flag 131072 with another parent) is rejected
         // with INUSE_ATTRIBUTE_ERR; one already attached to this element is accepted.
         if (node.isNodeFlag(131072) &&
             (XMLNode) node.xdkGetParentNode() != this)
            throw new XMLDOMException(DOMException.INUSE_ATTRIBUTE_ERR, 
                                      21015, 
                                      getXMLError());

         // checkDocument and checkReadOnly run before any list change, so a failure leaves the
         // list untouched.
         checkDocument(node);
         checkReadOnly();

         if(isScalable()) xdkKeepNode();

         // A same-named attribute is unlinked first and returned. If anode is that very attribute,
         // it is unlinked and appended again, moving it to the end of the list and returning
         // itself.
         XMLAttr oattr = (XMLAttr) getAttributeNode(node.getName());

         if (oattr != null)
            xdkRemoveAttr(oattr);

         // xdkAddAttrNode appends at the tail, sets the parent and flags 131072 and 65536, and
         // fires mutation events when the document enables them.
         xdkAddAttrNode(node);
         return oattr;

      case 2:
         long attrId = xdbSetAttrNode(xdbGetCtx(), nodeId, ((XMLAttr)anode).nodeId);
         if (attrId != 0)
            return (Attr) xdbGetNodeFromId(attrId, ATTRIBUTE_NODE);
         break;
      }
      return null;
   }

   public Attr removeAttributeNode (Attr anode) throws DOMException
   {
      if(getValidChecking() == true)
      {
         if(canRemoveAttributeNode(anode) == 6)
         {
            throw new XMLDOMException((short) 16);              
         }
      }

      XMLAttr attr;
      switch (flags & 3)
      {
      case 1:
         checkReadOnly();
         if (isScalable()) xdkKeepNode();
         // The lookup is by name and then identity is required: a different node with the same
         // name raises NOT_FOUND_ERR.
         attr = (XMLAttr) getAttributeNode(anode.getNodeName());

         if (attr != null && attr == anode)
         {
            if(xdkSetAttributeDefault(attr) == false)
               xdkRemoveAttr(attr);
            attr.resetNodeFlag(65536);

            return attr;
         }
         throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 
                                   21011, 
                                   getXMLError());
      case 2:
         // The database model removes the node natively and hands back the argument itself.
         xdbRemoveAttrNode(xdbGetCtx(), nodeId, ((XMLAttr)anode).nodeId);
         return anode;
      };

      return null;
   }
   
   public Attr getAttributeNodeNS (String namespaceURI, String localName)
   {
      XMLAttr attr;
      switch (flags & 3)
      {
      case 1:
         attr = (XMLAttr) xdkGetFirstAttr();

         // A null namespace is folded to "" before comparing with each attribute's QxName, so null
         // and "" find the same no-namespace attribute.
         if (namespaceURI == null)
            namespaceURI = "";

         while(attr != null)
         {
            if (attr.xdkGetQxName().equals(namespaceURI, localName))
               return (XMLAttr) attr;
            attr = (XMLAttr) attr.xdkGetNextNode();
         }
      
         break;
         
      case 2:
         long attrId = xdbGetAttrNode(xdbGetCtx(), nodeId, namespaceURI, localName);
         if (attrId != 0)
            return (Attr) xdbGetNodeFromId(attrId, ATTRIBUTE_NODE);
         break;
      }
      return null;
   }

   public Attr setAttributeNodeNS (Attr newAttr) throws DOMException
   {
      XMLAttr attr = (XMLAttr) newAttr;
      if(getValidChecking() == true)
      {
         if(canSetAttributeNode(newAttr) == 6)
         {
            throw new XMLDOMException((short) 16);              
         }
      }

      switch (flags & 3)
      {
      case 1:
         // Same ownership rule as setAttributeNode, but the replaced attribute is matched by
         // namespace URI and local name rather than by qualified name.
         if (attr.isNodeFlag(131072) &&
             (XMLNode) attr.xdkGetParentNode() != this)
            throw new XMLDOMException(DOMException.INUSE_ATTRIBUTE_ERR, 
                                      21015, 
                                      getXMLError());
   
         checkDocument(attr);
         checkReadOnly();
   
         if(isScalable()) xdkKeepNode();

         // getNamespaceURI may report null for no namespace; getAttributeNodeNS turns that back
         // into "" before comparing.
         XMLAttr oattr = (XMLAttr) getAttributeNodeNS(attr.getNamespaceURI(), 
                                                      attr.getLocalName());

         if (oattr != null)
            xdkRemoveAttr(oattr);

         xdkAddAttrNode(attr);
         return oattr;
   
      case 2:
         long attrId = xdbSetAttrNode(xdbGetCtx(), nodeId, attr.nodeId);
         if (attrId != 0)
            return (Attr) xdbGetNodeFromId(attrId, ATTRIBUTE_NODE);
         break;
      }
      
      return null;
   }

   public NodeList getElementsByTagName (String tagName)
   {
      switch (flags & 3)
      {
      case 1:
         // Collects matching elements among descendants only, never this element itself: each
         // element child starts a recursive pre-order walk in the helper, so the list is in
         // document order.
         XMLNodeList list = new XMLNodeList();
         XMLNode node = (XMLNode) getFirstChild();

         // Interning lets checkNamespace compare by reference; it is called with a null URI, which
         // matches any namespace, and compares the name against each node's local name.
         if (tagName != null)
            tagName = tagName.intern();

         while(node != null)
         {
            if (node.getNodeType() == ELEMENT_NODE)
               list = (XMLNodeList) getElementsByTagName(tagName, list, node, null);
            node = (XMLNode) node.getNextSibling();
         }
         return list;

      case 2:
         // The database model passes "*" as the namespace pattern together with the name.
         long nodeIdList = xdbGetElementsByTagName(xdbGetCtx(), nodeId, "*", tagName);
         if (nodeIdList != 0)
            return new XMLNodeList(getDocument(), nodeIdList);
         break;
      }
      return null;
   }

   public NodeList getElementsByTagNameNS (String namespaceURI, String localName)
   {
      switch (flags & 3)
      {
      case 1:
         // A null namespace becomes "", so only no-namespace elements match; "*" as URI matches
         // any namespace in checkNamespace.
         if (namespaceURI == null)
            namespaceURI = "";
         else
            namespaceURI = namespaceURI.intern();

         XMLNodeList list = new XMLNodeList();
         XMLNode node = (XMLNode) getFirstChild();
         // localName is interned for the reference comparisons, so a null localName throws
         // NullPointerException here.
         localName = localName.intern();

         while(node != null)
         {
            if (node.getNodeType() == ELEMENT_NODE)
               list = (XMLNodeList) getElementsByTagName(localName, list, node, namespaceURI);
            node = (XMLNode) node.getNextSibling();
         }
         return list;

      case 2:
         long nodeIdList = xdbGetElementsByTagName(xdbGetCtx(), nodeId, namespaceURI, localName);
         if (nodeIdList != 0)
            return new XMLNodeList(getDocument(), nodeIdList);
      }
      return null;
   }

   public TypeInfo getSchemaTypeInfo()
   {
      switch (flags & 3)
      {
      case 1:
         // An undeclared element still gets a type info object, an empty XMLTypeInfo, instead of
         // null.
         XSDElement decl = getElementDeclaration();
         if(decl != null)
            return new XMLTypeInfo(decl);
         else
            return new XMLTypeInfo();
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public void setIdAttribute(String name, boolean isId)
                              throws DOMException
   {

      // Flag 524288 on the attribute records its ID status; the document's ID table then maps the
      // attribute's value to this element, or removes that value.
      checkReadOnly();
      if (isScalable())
         xdkKeepNode();

      XMLAttr nattr = (XMLAttr) getAttributeNode(name);

      if(nattr != null)
      {
         nattr.setNodeFlag(524288, isId);
         String id = nattr.getNodeValue();
         XMLDocument doc = getDocument();

         if(isId == true)
            doc.addID(id,this);
         else
            doc.removeID(id);
      }
      else
         throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21011,
                                   getXMLError());
   }

   public void setIdAttributeNS(String nsUri, String localName,
                                boolean isId) throws DOMException
   {

      checkReadOnly();
      if (isScalable())
         xdkKeepNode();

      // Same steps as setIdAttribute, with the attribute found by namespace URI and local name.
      XMLAttr nattr = (XMLAttr) getAttributeNodeNS(nsUri, localName);

      if(nattr != null)
      {
         nattr.setNodeFlag(524288, isId);
         String id = nattr.getNodeValue();
         XMLDocument doc = getDocument();

         if(isId == true)
            doc.addID(id,this);
         else
            doc.removeID(id);
      }
      else
         throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21011,
                                   getXMLError());
   }

   public void setIdAttributeNode(Attr idAttr, boolean isId)
                                  throws DOMException
   {

      checkReadOnly();
      if (isScalable())
         xdkKeepNode();

      // The attribute is accepted when this element has one with the same namespace URI and local
      // name; the flag is then set on the argument itself.
      if(hasAttributeNS(idAttr.getNamespaceURI(), idAttr.getLocalName()))
      {
         ((XMLAttr)idAttr).setNodeFlag(524288, isId);
         String id = idAttr.getNodeValue();
         XMLDocument doc = getDocument();
         
         if(isId == true)
            doc.addID(id,this);
         else
            doc.removeID(id);
      }
      else
         throw new XMLDOMException(DOMException.NOT_FOUND_ERR, 21011,
                                   getXMLError());
   }

   public String getDefaultValue()
   {
      XSDElement decl;
      switch (flags & 3)
      {
      case 1:
         // The default comes from the schema declaration; an undeclared element yields null.
         decl = getElementDeclaration();
         if(decl == null)
            return null;
         return decl.getDefaultVal();
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public DOMStringList getEnumeratedValues()
   {
      Vector elements;
      XSDElement decl;
      switch (flags & 3)
      {
      case 1:
         decl = getElementDeclaration();
         if(decl == null)
             return null;
         // The declaration's enumeration is copied into a new XMLDOMStringList sized to match; an
         // undeclared element or one with no enumeration yields null.
         elements = decl.getEnumeratedValues();
         if(elements != null)
         {
            int size = elements.size();
            int i=0; XMLDOMStringList list;
            list = new XMLDOMStringList(size);
            for(i=0; i<size; i++)
            {
               list.addString((String) elements.get(i));
            }
            return list;
         }
         else
            return null;

      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public short canInsertBefore(Node newChild, Node refChild)
   {
      switch (flags & 3)
      {
      case 1:
         // A null reference child, or one whose parent is not this element, fails at once with 6;
         // a newChild that already has a parent, or is null, also ends with 6.
         if((refChild == null) || (refChild.getParentNode() != this) )
                return 6;

         if ((newChild != null) && (newChild.getParentNode() == null))
            {
               short type = newChild.getNodeType();
               // Only element and text children reach the schema; any other kind is accepted with
               // 5 without validation.
               if((type == ELEMENT_NODE) || (type == TEXT_NODE))
               {
                  XSDElement decl = getElementDeclaration();
                  if(decl == null)
                     return 7;
                  // A fresh XMLError collects the validator's findings, so the verdict depends
                  // only on errors from this replay.
                  XMLError errHandler = new XMLError();
                  XSDValidator val = setValidator(errHandler, false);
                  try
                  {
                     XMLNode node;
                     // Replays the proposed content: this element's start tag, then each existing
                     // child shallowly, with newChild's events emitted just before refChild.
                     // Children A, B with refChild B give the sequence A, new, B. The element's
                     // own end tag is not sent.
                     reportStartElement(val);
                     for (node = (XMLNode) getFirstChild(); 
                          node != null; 
                          node = (XMLNode) node.getNextSibling())
                     {
                        if(node == refChild)
                           ((XMLNode)newChild).reportSAXEvents(false,val);
                        node.reportSAXEvents(false, val);
                     }
                  }
                  catch(Exception e)
                  {
                     // Any exception during the replay counts as invalid.
                     return 6;
                  }
                  // getFirstError returns -1 when nothing was recorded, which maps to 5.
                  if( errHandler.getFirstError() == -1 )
                     return 5;
                  return 6;
               }
               else
                  return 5;
            }
           return 6;
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return 6;
   }

   public short canRemoveChild(Node oldChild)
   {
            switch (flags & 3)
            {
            case 1:
               if((oldChild == null) || (oldChild.getParentNode() != this) )
                     return 6;
      
               if (oldChild != null)
               {
                    short type = oldChild.getNodeType();
                    // Removing a node of any kind other than element or text is reported as 6
                    // without consulting the schema.
                    if((type == ELEMENT_NODE) || (type == TEXT_NODE))
                    {
                        XMLError errHandler = new XMLError();
                        XSDElement decl = getElementDeclaration();
                        if(decl == null)
                           return 7;
                        XSDValidator val = setValidator(errHandler, false);
                        try
                        {
                           XMLNode node;
                           reportStartElement(val);
                           for (node = (XMLNode) getFirstChild(); 
                                node != null; 
                                node = (XMLNode) node.getNextSibling())
                           {
                              // Every child except oldChild is replayed, testing the content as it
                              // would be after removal.
                              if(node!=oldChild)
                                 node.reportSAXEvents(false, val);
                           }
                        }
                        catch(SAXException e)
                        {
                           return 6;
                        }
                        if( errHandler.getFirstError() == -1 )
                           return 5;
                        return 6;
                    }
                    else
                        return 6;
               }
               return 6;            
      
            case 2:
                throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
            }
            return 6;
        }

   public short canReplaceChild(Node newChild, Node oldChild)
   {
      switch (flags & 3)
      {
      case 1:
         if((oldChild == null) || (oldChild.getParentNode() != this) )
               return 6;

         // newChild must be parentless; element and text children are validated, while any other
         // kind falls back to canRemoveChild(oldChild).
         if ((newChild != null) && (newChild.getParentNode() == null))
         {
            short type = newChild.getNodeType();
            if((type == ELEMENT_NODE) || (type == TEXT_NODE))
            {
               XSDElement decl = getElementDeclaration();
               if(decl == null)
                  return 7;
               XMLError errHandler = new XMLError();
               XSDValidator val = setValidator(errHandler, false);
               try
               {
                  XMLNode node;
                  reportStartElement(val);
                  for (node = (XMLNode) getFirstChild(); 
                       node != null; 
                       node = (XMLNode) node.getNextSibling())
                  {
                     // newChild's events take oldChild's place in the replayed sequence,
                     // everything else keeps its position.
                     if(node == oldChild)
                        ((XMLNode)newChild).reportSAXEvents(false,val);
                     else
                        node.reportSAXEvents(false, val);
                  }
               }
               catch(SAXException e)
               {
                  return 6;
               }
               if( errHandler.getFirstError() == -1 )
                  return 5;
               return 6;
            }
            else
               return canRemoveChild(oldChild);
         }
         return 6;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return 6;
   }

   public short canAppendChild(Node newChild)
   {
      switch (flags & 3)
      {
      case 1:
         // Unlike insert and replace, there is no reference-child check; newChild only has to be
         // non-null and parentless.
         if ((newChild != null) && (newChild.getParentNode() == null))
         {
            short type = newChild.getNodeType();
            if((type == ELEMENT_NODE) || (type == TEXT_NODE))
            {
               XSDElement decl = getElementDeclaration();
               if(decl == null)
                  return 7;
               XMLError errHandler = new XMLError();
               XSDValidator val = setValidator(errHandler, false);
               try
               {
                  XMLNode node;
                  reportStartElement(val);
                  // Existing children are replayed first and newChild's events last, matching an
                  // append.
                  for (node = (XMLNode) getFirstChild(); 
                       node != null; 
                       node = (XMLNode) node.getNextSibling())
                     node.reportSAXEvents(false, val);
                  ((XMLNode)newChild).reportSAXEvents(false, val);
               }
               catch(SAXException e)
               {
               }
               // A SAXException is swallowed by the empty catch above; the verdict comes only from
               // the recorded errors.
               if( errHandler.getFirstError() == -1 )
                  return 5;
               return 6;
            }
            else
               return 5;
         }
         return 6;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return 6;
   }

   public short nodeValidity(short validationLevel)
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl;
         // Level 1 calls isWellForm recursively without the namespace checks and level 2 with
         // them; any other level validates against the schema.
         if (validationLevel == 1)
         {
            if (isWellForm(true,false) == true)
               return 5;
            else
               return 6;
         }
         else if (validationLevel == 2)
         {
            if (isWellForm(true,true) == true)
               return 5;
            else
               return 6;
         }
         decl = getElementDeclaration();
         if(decl == null)
            return 7;
         XMLError errHandler = new XMLError();
         try
         {
            // The validator is set up for deep validation and all descendants are replayed with
            // their own children.
            XSDValidator val = setValidator(errHandler, true);
            reportStartElement(val);
            reportChildSAXEvents(true, val);
            // Only level 4 also sends the closing endElement for this element.
            if (validationLevel == 4)
            {
               val.endElement(getNamespace(), getLocalName(), getQualifiedName());
            }
         }
         catch(SAXException e)
         {

         }
         // Errors recorded before a SAXException still count; the exception itself is ignored.
         if( errHandler.getFirstError() != -1 )
            return  6;
         else
            return 5;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return 5;
   }

   public NameList getAllowedChildren()
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         XMLNameList list = null;
         XMLDocument doc = getDocument();
         if(decl != null)
         {
            // Null entries and entries that are not XSDElement are skipped, so the list can hold
            // fewer names than the array length it was sized with; null comes back when the
            // element is undeclared or the declaration lists no children.
            XSDNode[] elements = decl.getChildElements();
            if(elements == null)
               return list;
            int i=0;
            list = new XMLNameList(elements.length);
            for(i=0; i<elements.length; i++)
            {
               XSDNode element = elements[i];
               if(element != null &&
                  (element instanceof XSDElement))
                  list.addName(element.getTargetNS(), element.getName());
            }
         }
         return list;
      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, 
                                   getXMLError());
      }
      
      return null;
   }

   public NameList getAllowedFirstChildren()
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         XMLNameList list = null;
         if(decl != null)
         {
            // Same filtering as getAllowedChildren, applied to the declaration's allowed first
            // children.
            XSDElement[] elements = decl.getAllowedFirstChildElements();
            if(elements == null)
               return list;
            int i=0;
            list = new XMLNameList(elements.length);
            for(i=0; i<elements.length; i++)
            {
               XSDNode element = elements[i];
               if(element != null &&
                   (element instanceof XSDElement))
                  list.addName(element.getTargetNS(), element.getName());
            }
         }
         return list;
      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public NameList getAllowedParents()
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         XMLNameList list = null;
         if(decl != null)
         {
            // Here every returned parent declaration is added with no null or type filter.
            XSDElement[] elements = decl.getAllowedParents();
            if(elements == null)
               return list;
            int i=0;
            list = new XMLNameList(elements.length);
            for(i=0; i<elements.length; i++)
            {
               XSDElement element = elements[i];
               list.addName(element.getTargetNS(), element.getName());
            }
         }
         return list;
      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public NameList getAllowedNextSiblings()
   {
      switch (flags & 3)
      {
      case 1:
         XMLNameList list = null;

         // The answer comes from the parent's declaration, queried with this element's namespace
         // and local name; a missing parent or one that is not an element, such as the document,
         // yields null.
         XMLNode parent = (XMLNode) getParentNode();
         if(parent == null)
            return null;
         
         if(parent.getNodeType() == ELEMENT_NODE)
         {
            XSDElement decl = ((XMLElement)parent).getElementDeclaration();
            if(decl != null)
            {
               XSDElement[] elements = decl.getAllowedNextSiblings(getNamespace(), getLocalName());
               if(elements == null)
                  return list;
               int i=0;
               list = new XMLNameList(elements.length);
               for(i=0; i<elements.length; i++)
               {
                  XSDNode element = elements[i];
                  if(element!=null && (element instanceof XSDElement))
                     list.addName(element.getTargetNS(), element.getName());
               }
            }
            return list;
         }
         return null;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public NameList getAllowedPreviousSiblings()
   {
      switch (flags & 3)
      {
      case 1:
         XMLNameList list = null;
         XMLNode parent = (XMLNode) getParentNode();
         if(parent == null)
            return null;
   
         if(parent.getNodeType() == ELEMENT_NODE)
         {
            // Mirror of getAllowedNextSiblings using the parent declaration's allowed previous
            // siblings.
            XSDElement decl = ((XMLElement)parent).getElementDeclaration();
            if(decl != null)
            {
               XSDElement[] elements = decl.getAllowedPreviousSiblings(getNamespace(), getLocalName());
               if(elements == null)
                  return list;
               int i=0;
               list = new XMLNameList(elements.length);
               for(i=0; i<elements.length; i++)
               {
                  XSDNode element = elements[i];
                  if(element != null && (element instanceof XSDElement))
                     list.addName(element.getTargetNS(), element.getName());
               }
            }
            return list;
         }
         return null;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public NameList getAllowedAttributes()
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         XMLNameList list = null;
         if(decl != null)
         {
            // Each declared attribute is listed with its target namespace and name.
            XSDAttribute[] attributes = (XSDAttribute[]) decl.getAttributeDeclarations();
            int i=0;
            list = new XMLNameList(attributes.length);
            for(i=0; i<attributes.length; i++)
            {
               XSDAttribute attr = (XSDAttribute) attributes[i];
               list.addName(attr.getTargetNS(),attr.getName());
            }
         }
         return list;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public NameList getRequiredAttributes()
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         XMLNameList list = null;
         if(decl != null)
         {
            XSDAttribute[] attributes = (XSDAttribute[]) decl.getAttributeDeclarations();
            int i=0;
            list = new XMLNameList(attributes.length);
            for(i=0; i<attributes.length; i++)
            {
               XSDAttribute attr = (XSDAttribute) attributes[i];
               // Only attributes declared as required enter the list; the list is still sized for
               // all declared attributes.
               if(attr.isRequired())
                  list.addName(attr.getTargetNS(),attr.getName());
            }
         }
         return list;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return null;
   }

   public short getContentType()
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         if(decl != null)
            return decl.getContentType();
         return EMPTY_CONTENTTYPE;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return EMPTY_CONTENTTYPE;
   }

   public short canSetAttribute( String name, String value )
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl;
         decl = getElementDeclaration();
         if(decl == null)
            return 7;
         // The name is treated as having no namespace: isWellFormAttr with "" fails any prefixed
         // name unless this element has flag 256 or XMLBASE_ATTR, and isValidAttr then checks the
         // value against the schema.
         if(isWellFormAttr("", name) == true
            && isValidAttr("", name, value) == true)
            return 5;
         return 6;
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      // Reached only when flags & 3 is neither 1 nor 2.
      return 0;
   }

   public short canSetAttributeNode( Attr attr )
   {
      switch (flags & 3)
      {
      case 1:
         if(getElementDeclaration() == null)
            return 7;
         String name = attr.getName();
         // Uses the attribute's stored namespace and its full name; isValidAttr strips a prefix
         // before the schema lookup unless this element has flag 256.
         String namespace = ((XMLAttr)attr).getNamespace();
         if(isValidAttr(namespace, name, attr.getValue())== true)
            return 5;
         return 6;
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return 7;
   }

   public short canSetAttributeNS( String uri, String name, String value )
   {
      switch (flags & 3)
      {
      case 1:
         if(getElementDeclaration() == null)
            return 7;
         // Only the local part of the qualified name is passed on, together with the given URI.
         if(isValidAttr(uri, oracle.xdo11g.util.XMLUtil.getLocalName(name), value)== true)
            return 5;
         return 6;
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return 7;
   }

   public short canRemoveAttribute( String name )
   {

     switch (flags & 3)
     {
     case 1:
        XSDElement decl = getElementDeclaration();
        if(decl != null)
        {
           XSDAttribute attr = 
              (XSDAttribute) decl.getAttributeDeclaration("",name);
           // Removal is blocked only for an attribute declared as required; undeclared names, and
           // lookups that return XSDAttribute.FAKE_ATTR, are removable.
           if((attr != null) && 
              (attr != XSDAttribute.FAKE_ATTR))
           {
              if(attr.isRequired() == true)
                 return 6;
              else
                 return 5;
           }
           else
              return 5;
        }
        return 7;
     case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
     }
     
     return 7;
   }

   public short canRemoveAttributeNS( String uri, String name)
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         if(decl != null)
         {
            XSDAttribute attr = (XSDAttribute) 
               decl.getAttributeDeclaration(uri, name);
            if((attr != null) && (attr != XSDAttribute.FAKE_ATTR ))
            {
               if(attr.isRequired() == true)
                  return 6;
               else
                  return 5;
            }
            else
               return 5;
         }
         return 7;
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      
      return 7;
   }

   public short canRemoveAttributeNode(Node attr)
   {
      switch (flags & 3)
      {
      case 1:
         XMLAttr xattr = (XMLAttr)attr;
         // Delegates to canRemoveAttributeNS with the attribute's namespace URI and getName().
         return canRemoveAttributeNS( xattr.getNamespaceURI(),
                                      xattr.getName());
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }

      return 7;
   }

   public short canSetTextContent(String textContent)
   {
      switch (flags & 3)
      {
      case 1:
         XSDElement decl = getElementDeclaration();
         // With no declaration any text is acceptable, so this check answers 5 where most others
         // answer 7.
         if (decl == null)
            return 5;
      
         XSDSimpleType simpleType = null;
         try
         {
            XSDNode type = decl.getType();

            // node type 2: simple type
            if(type.isNodeType(2))
               simpleType = (XSDSimpleType) type;
            else
               simpleType = ((XSDComplexType)type).getSimpleType();
      
            // A fixed value wins: the text must compare equal to it under the simple type,
            // otherwise 6.
            String fixed = decl.getFixedVal();
            if(fixed != null)
            {
               if(simpleType.compareValues(fixed, textContent) != 0)
                  return 6;
               else
                  return 5;
            }
            else
            {
               // Without a fixed value, validateValue throws on unacceptable text; a complex type
               // without a simple type skips that check.
               if(simpleType != null)
                  simpleType.validateValue(textContent);
               return 5;
            }
         }
         catch(Exception e)
         {
            // Any exception raised while checking is reported as 6.
            return 6;
         }
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
         
      }

      return 7;
   }

   public short isElementDefined(String name)
   {
      switch (flags & 3)
      {
      case 1:
         // Looks up a declaration named name in no namespace; isElementDefinedNS takes the URI
         // instead.
         if(getElementDeclaration(name,"") != null)
            return 5;
         else
            return 6;
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }

      return 7;
   }

   public short isElementDefinedNS(String uri, String name)
   {
      switch (flags & 3)
      {
      case 1:
         if(getElementDeclaration(name,uri) != null)
            return 5;
         else
            return 6;
      case 2:
          throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }

      return 7;
   }

   /**
   Get the element's qualified name. 

  @return the qualified name of the element.
   */
   public QxName getQName()
   {
      switch (flags & 3)
      {
      case 1:
         return xdkGetQxName();
      case 2:
         // The database model builds a QxName from the node's native name parts on each call.
         return QxNameHash.create(getNamespace(), getNodeLocalName(), 
                                  getNodePrefix(), getNodeName()); 
      }
      return null;
   }

   /**
   Set an element's qualified name. 

   @param namespaceURI namespace of the element.
   @param qualifiedName qualified name of the element.
   */
   public void setTagName (String namespaceURI, String qualifiedName)
   {
      switch (flags & 3)
      {
      case 1:
         // Uses the QxName constructor rather than QxNameHash.create, and runs no name validation.
         xdkSetQxName(new QxName(namespaceURI, qualifiedName));
         break;

      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997, 
                                   getXMLError());
      }
   }

   /**
   Get the element's "fully resolved" name i.e. URI:local.

   @return the fully resolved name of the element
   */
   public String getExpandedName()
   {
      String uri = getNamespace();
      // For namespace "urn:x" and local name "a" the result is "urn:x:a"; with no namespace it is
      // just "a".
      if (uri != null && !uri.equals(""))
         return getNamespace()+":"+getLocalName();
      return getLocalName();
   }

/**
   @return a reference to the first attribute of this node
   or null if no attributes are present
*/
   public XMLNode getFirstAttribute()
   {
      switch (flags & 3)
      {
      case 1:
        return xdkGetFirstAttr();

      case 2:
        // The database model reads item 0 of a new attribute list.
        XMLAttrList alist = (XMLAttrList) getAttributes();
        if (alist != null)
            return (XMLNode) alist.item(0);
         break;
      }
      return null;
   }

   /**
   Get the next sibling element of this element,
   that shares the same qualified name, including namespace.

   @return next sibling element node with expected name or null.
   */
   public XMLElement getNextSiblingByName()
   {
      QxName expected = getQName();

      XMLNode node = (XMLNode) getNextSibling();
      while (node != null)
      {
         // Non-element siblings are skipped; the match uses QxName.equals against this element's
         // own name.
         if (node instanceof XMLElement &&
             ((XMLElement) node).getQName().equals(expected))
            return (XMLElement) node;
         node = (XMLNode) node.getNextSibling();
      }
      return null;
   }

   /**
   Returns the namespace URI bound to the given prefix, looking at this
   element and then its ancestors.
    
   @param name
   namespace prefix, or "#default" for the default namespace
    
   @return URI of the matching prefix or null if not found
   */

   public String resolveNamespacePrefix(String name)
   {
      switch (flags & 3)
      {
      case 1:
         // The reserved xml and xmlns prefixes resolve to their fixed URIs without any lookup.
         if (name.equals("xml"))
            return "http://www.w3.org/XML/1998/namespace";
         if (name.equals("xmlns"))
            return "http://www.w3.org/2000/xmlns/";

         String nodePrefix = getPrefix();
         // The element's own namespace answers directly when name equals its prefix, or when
         // "#default" is asked and the element is unprefixed. Otherwise this element's
         // declarations are scanned and then the parent. For element p:a in namespace urn:x,
         // asking "p" gives urn:x at once, while asking "q" looks for a declaration whose local
         // name is q.
         if (!name.equals(nodePrefix) &&
             (!(name.equals("#default")) || 
              (nodePrefix != null && !nodePrefix.equals(""))))
         {
            String attrName = name;
            // "#default" is looked up as the declaration whose local name is xmlns, that is a
            // plain xmlns attribute.
            if (name.equals("#default"))
               attrName = "xmlns";

            XMLAttr curr = (XMLAttr) getFirstAttribute();
            while (curr != null)
            {
               if (curr.isNodeFlag(XMLBASE_ATTR) &&
                   attrName.equals(curr.getLocalName()))
                  return curr.getValue();

               curr = (XMLAttr) curr.getNextAttribute();
            }

            XMLNode node = xdkGetParentNode();
            if (node != null && node.getNodeType() == ELEMENT_NODE)
               return ((XMLElement) node).resolveNamespacePrefix(name);
            // Null when the chain reaches a parent that is not an element, or no parent, without
            // finding a binding.
            return null;
         }
         return getNamespace();

      case 2:
         // The native resolver takes null for the default namespace.
         if (name.equals("#default"))
            name = null;

         return xdbResolveNSPrefix(xdbGetCtx(), nodeId, name);
      }
      return null;
   }

   /**
   Get direct children of this element based on a qualified name.
    
   @return a NodeList containing children that match qualified name.
   */
   public NodeList getChildrenByTagName(String name)
   {
      switch (flags & 3)
      {
      case 1:
         // Direct children of any node type are matched by their interned node name; "*" matches
         // every child, text and comments included, and a null name throws NullPointerException at
         // intern().
         String tn = name.intern();
         XMLNodeList nodes = new XMLNodeList();
         XMLNode node = xdkGetFirstChild();
         boolean matchAll = name.equals("*");

         while (node != null)
         {
            String nn = node.getNodeName().intern();
            if (matchAll || nn == tn)
               nodes.addNode(node);
            node = node.xdkGetNextNode();
         }
         return nodes;

      case 2:
         long nodeIdList = xdbGetChildrenByTagName(xdbGetCtx(), nodeId, name, null);
         if (nodeIdList != 0)
            return new XMLNodeList(getDocument(), nodeIdList);
         break;

      }
      return null;
   }

   /**
   Get direct children of this element based on a qualified name.
    
   @return a NodeList containing children that match qualified name.
   */
   public NodeList getChildrenByTagName(String name, String uri)
   {
      switch (flags & 3)
      {
      case 1:
         String tn = name.intern();
         XMLNodeList nodes = new XMLNodeList();
         XMLNode node = (XMLNode) getFirstChild();
         if (uri != null)
            uri = uri.intern();

         while (node != null)
         {
            // Element children match on local name and URI through checkNamespace; other children
            // match when their node name is the very object of the interned name.
            if (node instanceof XMLElement)
            {
               if (((XMLElement) node).checkNamespace(tn, uri))
                  nodes.addNode(node);
            }
            else if (node.getNodeName() == tn)
               nodes.addNode(node);
            node = (XMLNode) node.getNextSibling();
         }
         return nodes;

      case 2:
         long nodeIdList = xdbGetChildrenByTagName(xdbGetCtx(), nodeId, name, uri);
         if (nodeIdList != 0)
            return new XMLNodeList(getDocument(), nodeIdList);
         
         break;
      }
      return null;
   }

   /*****************************************************************************************************
   ************************************************************************************************************
   SAX Feeder Methods
   ***********************************************************************************************************
   **********************************************************************************************************/

   public void reportSAXEvents (ContentHandler handler) throws SAXException
   {
      // an unexpanded node is replayed straight from its reader
      if(isNodeFlag(2048) && 
         !isNodeFlag(64))
      {
         // Seeking puts the reader on this element's start event wherever earlier reads left it.
         InfosetReader reader = xdkGetReader();
         reader.seek(xdkGetOffset());
         reportSAXEvents(reader, handler);
      }
      else
      {
         // Expanded or in-memory elements report from the DOM: start tag with attributes, all
         // children deeply, then the end tag.
         getDOMLocator().setCurrentNode(this);

         reportStartElement(handler);
         reportChildSAXEvents(true, handler);
         reportEndElement(handler);
      }
   }

   /**
    * Replays one element from the reader: emits its start from the current event, then consumes
    * events until its end, recursing on each nested start so that every end event closes the
    * matching level.
    */
   private void reportSAXEvents(InfosetReader reader, ContentHandler handler) 
      throws SAXException
   {
      SAXAttrList atts = (SAXAttrList) reader.getAttributes();

      QxName qn = (QxName) reader.getQName();
      String qName = qn.getQName();
      String name = qn.getLocalPart();
      String uri = qn.getNamespaceURI();

      handler.startElement(uri, name, qName, atts);
      reader.next();
        
      int eventType = reader.getEventType();
      while(true)
      {
         switch (eventType)
         {
         // Event codes as handled here: 1 nested start, 2 end, 4 and 12 character data, 5 comment,
         // 3 processing instruction, 6 ignorable whitespace; any other event is skipped.
         case 1:
            reportSAXEvents(reader, handler);
            break;

         case 2:
            // The end event closes this level with the names captured at its start; the reader
            // stays on that event and the caller's next() moves past it.
            handler.endElement(uri, name, qName);
            return;
            
         case 4:
         case 12:
            handler.characters(reader.getData(), reader.getDataStart(), 
                               reader.getDataLength());
            break;

         case 5:
            // Comments reach only handlers that also implement LexicalHandler.
            if(handler instanceof LexicalHandler)
            {
               ((LexicalHandler)handler).comment(reader.getData(), 
                                                 reader.getDataStart(),
                                                 reader.getDataLength());
            }
            break;

         case 3:
            qn = (QxName)reader.getQName();
            handler.processingInstruction( qn.getQName(), reader.getValue());
            break;

         case 6:
            handler.ignorableWhitespace(reader.getData(), 
                                        reader.getDataStart(), 
                                        reader.getDataLength());
            break;
         default:
            break;
         }
         reader.next();
         eventType = reader.getEventType();
      }
   }

   /*****************************************************************************************************
   ************************************************************************************************************
   XMLValidator Methods
   ***********************************************************************************************************
   **********************************************************************************************************/

   /**
   @param dtd of type DTD against which to validate
   @return true if valid
   */
   public boolean validateContent(DTD dtd)
   {
      switch (flags & 3)
      {
      case 1:
        // The declaration is looked up by qualified name and the ElementDecl validates this
        // element's content.
        ElementDecl decl = dtd.findElementDecl(xdkGetQxName().getQName());
  
        if (decl == null)
           // catch all content
           return true;
  
        return decl.validateContent(this);
  
      case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
      }
      return false;
   }

   /**
   public validate single top level schema component against xml schema instance
   @param xschema of type XMLSchema against which to validate
   */
   public boolean validateContent(XMLSchema xschema) 
        throws XMLParseException
   {
      // Delegates with the strict validation mode id.
      return validateContent(xschema,"ORACLE_XSD_StrictValidation");
   }

   /**
   @param validator of type XSDValidator configured for validation
   @return true if valid
   */
   public boolean validateContent(XSDValidator validator) throws XMLParseException
   {
      XMLError errHandler = getXMLError();
      // A DocumentBuilder using this document as node factory is added as a content handler, so
      // the validator's events also feed the builder; it is removed again after the replay.
      DocumentBuilder builder = new DocumentBuilder();

      builder.setNodeFactory((XMLDocument) getOwnerDocument());

      builder.setValidator(validator);

      validator.addContentHandler(builder);
      try
      {
         validator.setError(errHandler);

         // A SAXException ends the replay silently; the result is read from the error handler.
         reportSAXEvents(validator);
      }
      catch(SAXException e) {}

      validator.removeContentHandler(builder);

      // No recorded error means valid; otherwise the errors are flushed and false returned.
      if (errHandler.getFirstError() == -1 )
         return true;

      errHandler.flushErrors();
      return false;
   }

   /**
   @param validator of type XSDValidator configured for validation
   @return returns a node in case of lazy validation 
   */
   public XMLNode validateContent(XSDValidator validator, boolean isLazyPSVI) throws XMLParseException 
   {
     DocumentBuilder builder = null;
     XMLNode node = this;

      // Only lazy mode attaches a builder, with PSVI enabled, and then the builder's root is
      // returned in place of this node.
      if ( isLazyPSVI == true) 
      {
         builder = new DocumentBuilder();

         builder.setNodeFactory((XMLDocument) getOwnerDocument());

         builder.setValidator(validator);

         // enable PSVI
         builder.setPSVI(true);
      
         validator.addContentHandler(builder);
      }
      try
      {
         reportSAXEvents(validator);
      }
      catch(SAXException e) {}
      
      validator.removeContentHandler(builder);
      if ( isLazyPSVI == true ) 
     {
        node = builder.getRoot();
     }  /* only if asked for */

      return node;
   }

   /**
   public validate single top level schema component against xml schema instance
   @param xschema of type XMLSchema against which to validate
   @param id of type String i.e. the validation mode
   */
   public boolean validateContent(XMLSchema xschema, String id) 
        throws XMLParseException
   {

     XSDValidator validator = null;
     XMLError errHandler = getXMLError();

     /* create a validator */
     try
     {
        // The validator gets the given schema as its fixed schema and the given mode before the
        // replay.
        validator = new XSDValidator();
     }
     catch(XSDException e) {}
     
     /* use the given schema as the fixed schema */
     validator.setXMLProperty("fixedSchema",xschema);

     /* validation mode represented by String id */
     validator.setXMLProperty("validationMode", id); 

     try
     {
        validator.setError(errHandler);
        
        // fire SAX events and do validation
        reportSAXEvents(validator);
     }
     catch(SAXException e)
     {
     }
     
     // Same outcome rule as the validator overload: no recorded error means true, otherwise errors
     // are flushed.
     if (errHandler.getFirstError() == -1 )
        return true;

     errHandler.flushErrors();
     return false;
     
   }

   /*****************************************************************************************************
   ************************************************************************************************************
   Other XDK Methods
   ***********************************************************************************************************
   **********************************************************************************************************/

   public void freeNode()
   {
      switch (flags & 3)
      {
      case 1:
         // For an offset-backed node in a read-only document, a built first child is swapped back
         // for that child's reader offset and the last-child slot cleared, so the next
         // xdkGetFirstChild rebuilds the subtree from the reader.
         if (isNodeFlag(2048) &&
             getDocument().isReadOnly() && 
             (data[(int) nodeId + ELEM_FIRSTCHILD] instanceof XMLNode))
         {
            Object origChild = data[(int) nodeId + ELEM_FIRSTCHILD];
            data[(int) nodeId + ELEM_FIRSTCHILD] = ((XMLNode)origChild).xdkGetOffset();
            data[(int) nodeId + ELEM_LASTCHILD] = null;
         }
         break;
      case 2:
         // The database model closes the native node and sets flag 1024 on this object.
         xdbCloseNode(xdbGetCtx(), nodeId);
         setNodeFlag(1024);
         break;
      }
   }

   public void writeExternal(ObjectOutput out) throws IOException
   {
      super.writeExternal(out);
   }

   void writeNodeInfo(InfosetWriter writer, 
                      boolean writeChildren, boolean writeDescendants)
   {
      // With a StreamWriter and a node that has flag 2048 but not 64, the stored reader range is
      // copied straight through; otherwise the element is written from its in-memory state.
      if (writeChildren && writer instanceof StreamWriter &&
         isNodeFlag(2048) && 
         !isNodeFlag(64))
      {
         InfosetReader reader = xdkGetReader();
         reader.seek(xdkGetOffset());
         ((StreamWriter)writer).writeElement(reader);
      }
      else
      {
         writer.createEvent(1);
         writer.setQName(xdkGetQxName());

         // The type name is written only when the node has the extra type slot that flag 16384
         // adds.
         if (isNodeFlag(16384))
            writer.setTypeName(xdkGetTypeQxName());
         writer.setPrimitiveTypeId(getPrimitiveTypeId());
         writer.setGlobal(isNodeFlag(8388608));
         writer.setNilled(isNodeFlag(4194304));

         // A CXMLWriter receives the element event first and then one event per attribute; other
         // writers take attributes as properties of the element event before it is saved.
         if (writer instanceof CXMLWriter)
         {
            writer.save();

            for (XMLAttr attr = (XMLAttr) xdkGetFirstAttr(); attr != null; 
                 attr = (XMLAttr) attr.xdkGetNextNode())
               attr.writeNodeInfo(writer, false, false);
         }
         else
         {
            for (XMLAttr attr = (XMLAttr) xdkGetFirstAttr(); attr != null; 
                 attr = (XMLAttr) attr.xdkGetNextNode())
               writer.setAttribute(attr.xdkGetQxName(), attr.getNodeValue());

            writer.save();
         }

         if (writeChildren)
         {
            writeChildNodes(writer, writeDescendants);
         }

         // Event 2 closes the element after any children.
         writer.createEvent(2);
         writer.save();
      }
   }

   public void readExternal(ObjectInput in) throws IOException,
                                                   ClassNotFoundException
   {
      super.readExternal(in);
   }

   void readNodeInfo(InfosetReader reader, boolean readChildren)
   {
      // Mirrors writeNodeInfo: name, optional type name, primitive type, global and nilled bits,
      // then attributes and optionally children.
      xdkSetQxName((QxName) reader.getQName());
      
      QxName typeQN = (QxName) reader.getTypeName();
      if (typeQN != null)
      {
         // Flag 16777216 records that a type name was read; the name itself is stored only when
         // the node has the 16384 type slot.
         setNodeFlag(16777216);
         if (isNodeFlag(16384))
            xdkSetTypeQxName(typeQN);
      }
      
      int primitiveType = reader.getPrimitiveTypeId();
      // -1 means no primitive type and leaves the current value unchanged.
      if (primitiveType != -1)
      {
         setPrimitiveTypeId(primitiveType);
      }
      
      setNodeFlag(8388608,reader.isGlobal());
      setNodeFlag(4194304,reader.isNilled());

      readAttrNodes(reader);

      if (readChildren)
      {
         readChildNodes(reader);
      }
   }

   /*****************************************************************************************************
   ************************************************************************************************************
   Native Methods - Oracle DB Model Only
   ***********************************************************************************************************
   **********************************************************************************************************/

/**
Retrieves a list of all the Attribute nodes of this element.

@param ctx        Database context  
@param nodeId     Element node id
@return           List of Attribute nodes 
*/

  native long xdbGetAttributes(long ctx, long nodeId);

/**
Returns the value of the attribute with the specified name.

@param ctx        Database context  
@param nodeId     Element node id
@param uri        Namespace URI of the attribute
@param name       Name of the attribute 
@return           Value of the attribute 
*/
  native String xdbGetAttrValue(long ctx, long nodeId, String uri, String name);

/**
Sets the attribute with the specified name to the specified value.

@param ctx        Database context  
@param nodeId     Element node id
@param uri        Namespace URI of the attribute
@param name       Name of the attribute 
@param value      Value of the attribute 
*/
  native void xdbSetAttrValue(long ctx, long nodeId, String uri, String name, String value);

/**
Removes the attribute with the specified name.

@param ctx        Database context  
@param nodeId     Element node id
@param uri        Namespace URI of the attribute
@param name       Name of the attribute 
*/
  native void xdbRemoveAttr(long ctx, long nodeId, String uri, String name);

/**
Returns the attribute node with the specified name.

@param ctx        Database context  
@param nodeId     Element node id
@param uri        Namespace URI of the attribute
@param name       Name of the attribute 
@return           Attribute node 
*/
  native long xdbGetAttrNode(long ctx, long nodeId, String uri, String name);

/**
Sets the specified attribute node.

@param ctx        Database context  
@param nodeId     Element node id
@param attrId     Attribute node id
@return           Attribute node replaced 
*/
  native long xdbSetAttrNode(long ctx, long nodeId, long attrId);

/**
Removes the specified attribute node.

@param ctx        Database context  
@param nodeId     Element node id
@param attrId     Attribute node id
*/
  native void xdbRemoveAttrNode(long ctx, long nodeId, long attrId);

/**
Returns all Elements of the tree that have the specified name.

@param ctx        Database context  
@param nodeId     Element node id
@param uri        Pattern in namespace URI of elements to match 
@param name       Pattern in local name of elements to match using 
                  wildcard matching
@return           All elements that have the specified name 
*/
  native long xdbGetElementsByTagName(long ctx, long nodeId, 
				      String uri, String name);

/**
Indicates whether an attribute has been explicitly assigned a value.

@param ctx        Database context  
@param nodeId     Element node id
@param uri        Namespace URI of attribute to match 
@param name       Name of attribute to match
@return           Returns if the named attribute is specified 
*/
  native boolean xdbHasAttr(long ctx, long nodeId, String uri, String name);

/**
Returns if the element has one or more attributes.

@param ctx        Database context  
@param nodeId     Element node id
@return           Returns if the element has attributes
*/
  native boolean xdbHasAttributes(long ctx, long nodeId);


/**
Returns the direct children of this element based on a qualified name.

@param ctx        Database context  
@param nodeId     Element node id
@param name       Name of qualified matching elements
@param uri        URI for qualified matching elements
@return           a list of nodes matching qualified name
*/
  native long xdbGetChildrenByTagName(long ctx, long nodeId, String name, String uri);

/**
Returns the namespace URI associated with the specified namespace prefix.

@param ctx        Database context  
@param nodeId     Element node id
@param prefix     namespace prefix, or null for the default namespace
@return           URI of the matching prefix or null if not found
*/
  native String xdbResolveNSPrefix(long ctx, long nodeId, String prefix);

/**
Merges adjacent text nodes in this element

@param ctx        Database context  
@param nodeId     Element node id
*/
  native void xdbNormalize(long ctx, long nodeId);

  /*****************************************************************************************************
  ************************************************************************************************************
  Internally used XDK Model methods
  ***********************************************************************************************************
  **********************************************************************************************************/

/**
This method is xdk and node factory internal use only.
It is used to add an attribute to the parent
*/
   void xdkAddAttr(String name, String value)
   {
      // An attribute with the same qualified name only gets its value changed; otherwise a new
      // no-namespace attribute with prefix "" is built and appended.
      XMLAttr attr = (XMLAttr) getAttributeNode(name);
      if(attr != null)
      {
         attr.setNodeValue(value);
      }
      else
      {
         attr = (XMLAttr) getDocument().createNodeFromType(ATTRIBUTE_NODE);
         attr.xdkSetQxName(QxNameHash.create("", name, "", name));
         attr.xdkSetNodeValue(value);
         xdkAddAttrNode(attr);
      }
      // Flag 256 ends up set on the attribute in both cases.
      attr.setNodeFlag(256);
   }

/**
This method is xdk and node factory internal use only.
It is used to add an attribute to the parent
*/
   void xdkAddAttrNS (String namespaceURI, String localName, String prefix,
                      String value)
   {
      if (namespaceURI == null)
	 namespaceURI = "";
      else
	 namespaceURI = namespaceURI.intern();
      // Lookup is by namespace URI and local name; the prefix argument is only used when a new
      // attribute has to be built.
      XMLAttr attr = (XMLAttr) getAttributeNodeNS(namespaceURI, localName);
      if(attr != null)
      {
         attr.setNodeValue(value);
      }
      else
      {
         attr = (XMLAttr) getDocument().createNodeFromType(ATTRIBUTE_NODE, 
                                                           namespaceURI, 
                                                           localName);
         String qName = localName;
         // For prefix "p" and local name "a" the qualified name is "p:a"; the empty prefix leaves
         // it "a".
         if (prefix != "")
            qName = prefix + ":" + localName;
         attr.xdkSetQxName(QxNameHash.create(namespaceURI, localName, prefix, qName));
         attr.xdkSetNodeValue(value);
         // A name or prefix of xmlns marks the new attribute as a namespace declaration with
         // XMLBASE_ATTR.
         if ( ("xmlns".equals(localName)) || ("xmlns".equals(prefix)) )
            attr.setNodeFlag(XMLBASE_ATTR);
         xdkAddAttrNode(attr);
      }
   }

   
/**
  This method is xdk and node factory internal use only.
  It sets DTD specified default values of attributes if they are not set in the attribute list. 
*/
   boolean xdkSetAttributeDefault(XMLAttr attr)
   {
      // The DTD declaration is found by this element's node name and the attribute declaration by
      // the attribute's name; without both, or without a default value, nothing changes and false
      // is returned.
      ElementDecl ed = null;
      XMLDocument doc = getDocument();
      if(doc != null)
      {
         DTD dtd = (DTD)doc.getDoctype();
         if(dtd != null)
         {
            ed = dtd.findElementDecl( getNodeName());
         }
      }

      if(ed == null)
         return false; 

      AttrDecl ad = ed.findAttrDecl(attr.getName());
      if(ad != null)
      {
         String defValue = ad.getDefaultValue();
         if ( defValue != null )
         {
            XMLAttr prev = null;
            XMLAttr a1 = (XMLAttr) xdkGetFirstAttr();
            // A new attribute with the same QxName and the default value takes the old node's
            // place in the list, so the old node keeps its value and can still be returned by
            // callers such as removeAttributeNode.
            XMLAttr newAttr = (XMLAttr) doc.createNodeFromType(ATTRIBUTE_NODE);
            newAttr.xdkSetQxName(attr.xdkGetQxName());
            newAttr.xdkSetNextNode(attr.xdkGetNextNode());
            // replace old attr with new attr in the list
            if (attr == a1)
            {
               xdkSetFirstAttr(newAttr);
            }
            else
            {
               while (a1 != attr)
               {
                  prev = a1;
                  a1 = (XMLAttr) a1.xdkGetNextNode();
               }
               prev.xdkSetNextNode(newAttr);
            }
            // The old node is detached completely, and the new one is attached with 131072 set and
            // 65536 cleared; no mutation events fire for this swap.
            attr.xdkSetNextNode(null);
            newAttr.xdkSetNodeValue(ad.getDefaultValue());
            newAttr.resetNodeFlag(65536);
            newAttr.setNodeFlag(131072);
            newAttr.xdkSetParentNode(this);
            
            attr.resetNodeFlag(65536);
            attr.resetNodeFlag(131072);
            attr.xdkSetParentNode(null);
            return true;
         }
      }
      return false;
   }

/**
This method is xdk and node factory internal use only.
It is used to remove an attribute from the parent
*/
   void xdkRemoveAttr(XMLAttr attr)
   {
      XMLAttr patr, pcatr;
      pcatr = (XMLAttr) xdkGetFirstAttr();

      // document flag 65536: mutation events enabled
      if (isDocumentFlag(65536))
      {
         // Mutation events fire before unlinking, while the attribute still reports its value and
         // parent.
         attr.fireDOMMutationEvent("DOMAttrModified", this, attr,
                                   attr.getNodeValue(), null,
                                   attr.getName(), true, false,
                                   (short) 3);
         attr.fireDocumentMutationEvent("DOMNodeRemovedFromDocument");
         attr.fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null,
                                   true, false, (short) 0);
      }
      
      // attr must be in this element's list; the walk below looks for its predecessor and has no
      // end-of-list stop.
      if (attr == pcatr)
      {
         pcatr = (XMLAttr) pcatr.xdkGetNextNode();
         xdkSetFirstAttr(pcatr);
      }
      else
      {
         patr = null;
         while (pcatr != attr)
         {
            patr = pcatr;
            pcatr = (XMLAttr) pcatr.xdkGetNextNode();
         }
         patr.xdkSetNextNode(attr.xdkGetNextNode());
      }
      // The detached node loses its next link, both attachment flags and its parent.
      attr.xdkSetNextNode(null);
      attr.resetNodeFlag(65536);
      attr.resetNodeFlag(131072);
      attr.xdkSetParentNode(null);

      // Removing the xml:base attribute clears this element's XMLBASE_ATTR bit.
      if(isNodeFlag(XMLBASE_ATTR))
      {
         if(attr.getQName().equals("http://www.w3.org/XML/1998/namespace","base"))
         {
            resetNodeFlag(XMLBASE_ATTR);
         }
      }

   }


   private void xdkAddAttrNode(XMLAttr attr)
   {
      // Appends at the tail, so attribute order is insertion order; duplicates are not checked
      // here, and callers unlink a same-named attribute first.
      XMLNode n = xdkGetFirstAttr();
      if (n == null)
      {
         xdkSetFirstAttr(attr);
         attr.xdkSetNextNode(null);
      }
      else
      {
         while (n.xdkGetNextNode() != null)
            n = n.xdkGetNextNode();
         n.xdkSetNextNode(attr);
         attr.xdkSetNextNode(null);
      }

      attr.xdkSetParentNode(this);
      // The value is read for the DOMAttrModified event, which reports this attribute as added.
      String oldvalue = attr.xdkGetNodeValue();

      attr.setNodeFlag(131072);
      attr.setNodeFlag(65536);

      if (isDocumentFlag(65536))
      {
         attr.fireDOMMutationEvent("DOMAttrModified", this, attr,
                                   null, oldvalue,
                                   attr.getNodeName(), true, false,
                                   (short) 2);
         attr.fireDocumentMutationEvent("DOMNodeInsertedIntoDocument");
         attr.fireDOMMutationEvent("DOMSubtreeModified", this, null, null, null, null,
                                   true, false, (short) 0);
      }

      // Attaching an xml:base attribute sets XMLBASE_ATTR on this element.
      if(attr.getQName().equals("http://www.w3.org/XML/1998/namespace","base"))
      {
         setNodeFlag(XMLBASE_ATTR);
      }


   }

/*****************************************************************************************************
************************************************************************************************************
Internal Node Comparision Methods
***********************************************************************************************************
**********************************************************************************************************/

/**
 * Checks a) if the type of node is ELEMENT_NODE and
           b) if the node has the specified namespace and local name.
   @param nodeType the node type
   @param namespaceURI the namespace of element or null if this criterian is not important
   @param localName the local name or null if this criterian is not important
   @return true if this node matches the namespace node type and local name
 */
   public boolean checkTypeNSName(int nodeType, String namespaceURI, String localName)
   {
      // A null name part is not compared; both parts use equals, unlike the reference comparisons
      // in checkNamespace.
      if ( nodeType == ELEMENT_NODE &&
           (localName == null || localName.equals(getNodeLocalName())) &&
           (namespaceURI == null || namespaceURI.equals(getNamespace())) )
         return true;
      return false;
   }

   boolean checkNamespace (String name, String uri)
   {
      // Compares by reference, so callers pass interned strings. A null or "*" URI matches any
      // namespace and "*" as name matches any local name; for ("a", "urn:x") both the local name
      // and the namespace must be the same objects as those arguments.
      String nodeLocalName = getNodeLocalName();

      if (uri == null)
         return (name == "*" || name == nodeLocalName);
      else if (uri == "*")
         return (name == "*" || name == nodeLocalName);
      else
         return (name == "*" || name == nodeLocalName) && 
            uri == getNamespace();
   }

/*****************************************************************************************************
************************************************************************************************************
Other Internal methods
***********************************************************************************************************
**********************************************************************************************************/

   NodeList getElementsByTagName(String name, XMLNodeList list,
                                 XMLNode node, String uri)
   {
     // Pre-order: the node is tested before its descendants, so the list follows document order.
     if( ((XMLElement) node).checkNamespace(name, uri) )
         list.addNode(node);
     XMLNode ch = (XMLNode) node.getFirstChild();
     while(ch != null)
     {
        if(ch.getNodeType() == ELEMENT_NODE)
	    list = (XMLNodeList) getElementsByTagName(name, list, ch, uri);
        ch = (XMLNode) ch.getNextSibling();
     }
     return list;
   }

   String getNamespacePrefix(String uri)
   {
      // Reverse of resolveNamespacePrefix: the reserved URIs map to xml and xmlns, the element's
      // own namespace when it is unprefixed and a plain xmlns declaration of the URI map to
      // "#default", otherwise the parent is asked; null when the chain ends.
      if (uri.equals("http://www.w3.org/XML/1998/namespace"))
        return "xml";
      if (uri.equals("http://www.w3.org/2000/xmlns/"))
        return "xmlns";

      if (uri.equals(getNamespace()) && getPrefix() == null)
	  return "#default";

      XMLAttr attr = (XMLAttr) getFirstAttribute();
      while(attr != null)
      {
	  if (attr.isNodeFlag(XMLBASE_ATTR) &&
	      uri.equals(attr.getValue()) &&
	      attr.getLocalName().equals("xmlns"))
	     return "#default";
	  attr = (XMLAttr) attr.getNextAttribute();
      }

      XMLNode node = (XMLNode) getParentNode();
      if (node != null &&
	  node.getNodeType() == ELEMENT_NODE)
        return ((XMLElement) node).getNamespacePrefix(uri);

      return null;
   }

   public Hashtable getAllNamespaceAttrs()
   {
      Hashtable ht = null;
      // The table is built top-down: the parent's full table is computed first, and this element's
      // entries then overwrite inherited ones under the same prefix.
      XMLNode node = (XMLNode) getParentNode();
      
      if (node != null &&
	  node.getNodeType() == ELEMENT_NODE)
        ht = ((XMLElement) node).getAllNamespaceAttrs();
      
      if(ht == null)
         ht = new Hashtable(20);

      // An element without flag 256 adds its own prefix bound to its namespace whenever getPrefix
      // is non-null.
      if(!isNodeFlag(256))
      {
         String prefix = getPrefix();
         if(prefix != null)
            ht.put(prefix, getNamespace());
      }
     
      XMLAttr attr = (XMLAttr)getFirstAttribute();
      while(attr != null)
      {
        if(attr.isNodeFlag(XMLBASE_ATTR))
        {
           String attrName = attr.getLocalName();
           // Plain xmlns declarations are left out; for xmlns:p="urn:x" the key is "p" and the
           // value "urn:x".
           if(attrName.equals("xmlns") == false)
              ht.put(attrName,attr.getValue());
        }
        attr = (XMLAttr)attr.getNextAttribute();
      }

      return ht;
   }

   // Same as above, but skips this element's ns decls bound to the URI skipValue
   Hashtable getAllNamespaceAttrs(String skipValue)
   {
      Hashtable ht = null;
      XMLNode node = (XMLNode) getParentNode();
      
      if (node != null &&
	  node.getNodeType() == ELEMENT_NODE)
        ht = ((XMLElement) node).getAllNamespaceAttrs();

      if(ht == null)
         ht = new Hashtable(20);
      if(!isNodeFlag(256))
      {
         String prefix = getPrefix();
         if(prefix != null && !prefix.equals(""))
            ht.put(prefix, getNamespace());
      }

      XMLAttr attr = (XMLAttr)getFirstAttribute();
      
      while(attr != null)
      {
        if(attr.isNodeFlag(XMLBASE_ATTR))
        {
           String attrName = attr.getLocalName();
           String attrValue = attr.getValue();
           if(attrName.equals("xmlns") == false && skipValue.equals(attrValue) == false)
              ht.put(attrName,attr.getValue());
        }
        attr = (XMLAttr)attr.getNextAttribute();
      }

      return ht;
   }

   XMLNode xdkCopyNode(XMLDocument doc, int copyContext)
   {
      // Bit 16 of copyContext asks for type information; document flag 16384 is set only while the
      // new element is created and cleared right after.
      boolean copyType = ((copyContext & 16) == 16);
      XMLElement node;
      
      QxName typeQN = null;
      if (copyType)
      {
         typeQN = (QxName) getSchemaTypeName();
         if (typeQN != null)
            doc.setNodeFlag(16384);
      }
      
      // An element with flag 256 is copied through createElement, others through createElementNS,
      // and the copy takes over the flag.
      if (isNodeFlag(256))
      {
           node = (XMLElement) doc.createElement(getNodeName());
      }
      else 
      {
         node = (XMLElement) doc.createElementNS(getNamespaceURI(), 
                                                 getNodeName());
      }

      doc.resetNodeFlag(16384);

      node.setNodeFlag(256, isNodeFlag(256));

      if (typeQN != null)
         node.xdkSetTypeQxName(typeQN);


      // The primitive type and the nilled bit travel only with the type copy, and only when the
      // source has flag 16777216.
      if (copyType && isNodeFlag(16777216))
      {
         node.setPrimitiveTypeId(getPrimitiveTypeId());
         node.setNodeFlag(16777216);
         
         if (isNodeFlag(4194304))
            node.setNodeFlag(4194304);
      }

      XMLAttr attr;
      XMLNode child;
      XMLNode newAttr;

      attr = (XMLAttr) xdkGetFirstAttr();
      if (attr != null)
      {
         do
         {
            // Attributes are copied when bit 1 is set or when they carry flag 65536, and the
            // copies keep the source's 65536 state. The mask clears bit 8 and sets bit 4: context
            // 9 becomes 5.
            if ( (copyContext & 1) == 1 ||
                 attr.isNodeFlag(65536))
            {
               // attributes are copied deep, with their value children
               newAttr = attr.xdkCopyNode(doc, copyContext & ~8 | 4);
               node.xdkAddAttrNode((XMLAttr)newAttr);
      
               if (attr.isNodeFlag(65536))
                  newAttr.setNodeFlag(65536);
               else
                  newAttr.resetNodeFlag(65536);
            }
            attr = (XMLAttr) attr.xdkGetNextNode();
         }
         while (attr != null);
      }

      // With bit 8 (shallow), only the element and its attributes are copied.
      if((copyContext & 8) == 8 )
         return node;

      // When both documents are offset-backed and this node has flag 2048 without 64, the children
      // are not walked; the document copies the offset range instead.
      if(doc.isNodeFlag(2048) &&
         isNodeFlag(2048) &&
	 !isNodeFlag(64))
      {
	return getDocument().xdkCopyOffset(this, (XMLNode)node);
      }
      

      child = (XMLNode) getFirstChild();
      while (child != null)
      {
            // Each child is copied recursively with the same context and appended to the copy.
            node.appendChild(child.xdkCopyNode(doc, copyContext));
         child = (XMLNode) child.getNextSibling();
      }
      return node;
   }

   
   void print(XMLOutputStream out, boolean pretty) throws IOException
   {
      // The whole element is printed by an XMLPrintDriver on the given stream.
      XMLPrintDriver driver = new XMLPrintDriver(out);
      driver.printElement (this);
   }
   
   void reportSAXEvents(boolean deep, ContentHandler handler) throws SAXException
   {
      getDOMLocator().setCurrentNode(this);

      reportStartElement(handler);
      // A shallow replay sends only start and end tags, which is how the validation checks feed
      // existing children.
      if(deep == true)
         reportChildSAXEvents(deep, handler);
      reportEndElement(handler);
   }

   void reportChildSAXEvents(boolean deep, ContentHandler handler) throws SAXException
   {
      XMLNode child = (XMLNode) getFirstChild();
      while(child != null)
      {
         child.reportSAXEvents(deep, handler);
         child = (XMLNode) child.getNextSibling();
      }   
   }

/**
@param dtd DTD 
@return a Vector containing the elements of type Value
*/
   Vector expectedElements(DTD dtd)
   {
     switch (flags & 3)
     {
     case 1:
       // The DTD declaration is found by qualified name; an undeclared element yields null.
       ElementDecl decl = dtd.findElementDecl(xdkGetQxName().getQName());
       if (decl == null) return null;
       return decl.expectedElements(this);

     case 2:
         throw new XMLDOMException(DOMException.NOT_SUPPORTED_ERR, 21997,
                                   getXMLError());
     }
     return null;
   }

/**
  Sets the default values of the element attributes
*/
   void checkDefaultAttributes()
   {
      DTD dtd = (DTD)getDocument().getDoctype();

      if (dtd == null)
         return;

      ElementDecl decl = dtd.findElementDecl(getNodeName());
    
      if (decl == null)
         return;
       
      // The table holds the qualified names of the attributes present, so only declared attributes
      // missing from the element receive their defaults.
      Hashtable hash = new Hashtable(20);
      NamedNodeMap nnm = decl.getAttrDecls();

      if (nnm != null)
      {
         XMLAttr attr = (XMLAttr) getFirstAttribute();
         while(attr != null)
         {
            String ns = attr.getNodeName();
            hash.put(ns,ns);
            attr = (XMLAttr) attr.getNextAttribute();
         }
         
         int size = nnm.getLength();
         for (int i = 0; i < size; i++) 
         {
            AttrDecl attrdecl = (AttrDecl) nnm.item(i);
            String name = attrdecl.getNodeName();
            if (hash.get(name) == null)
            {
               String value = attrdecl.getDefaultValue();
               if ( value != null )
               {
                  // setAttribute applies the validity and read-only checks of any caller and marks
                  // the new attribute with flag 256 through xdkAddAttr.
                  setAttribute(name,value);
               }
            }
         }
      }
   }
   void checkChildType(int childType)
   {
      // Accepted child kinds are element, text, entity reference, CDATA, comment and processing
      // instruction; anything else, such as an attribute or document node, raises
      // HIERARCHY_REQUEST_ERR naming both types.
      switch (childType)
      {
      case ELEMENT_NODE:
      case TEXT_NODE:
      case ENTITY_REFERENCE_NODE:
      case CDATA_SECTION_NODE:
      case COMMENT_NODE:
      case PROCESSING_INSTRUCTION_NODE:
         return;
      default:
         throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR, 
                                   21003,
                                   getXMLError(),
                                   oracle.xdo11g.util.XMLUtil.nodeTypeToString(childType), 
                                   oracle.xdo11g.util.XMLUtil.nodeTypeToString(getNodeType()));
      }
   }

   void checkNamespace()
   {
      String localName = getLocalName();
      String prefix = getPrefix();
      String uri = getNamespaceURI();

      // Reports through XMLDocument.defErr rather than the node's own error handler; the second
      // test rejects any prefix while getNamespaceURI is null.
      if ( !("http://www.w3.org/XML/1998/namespace".equals(uri)) &&
           ("xml".equals(prefix)) )
         throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                   21016, 
                                   XMLDocument.defErr, uri, prefix);

      if ( (uri == null) && (prefix != null) )
         throw new XMLDOMException(DOMException.NAMESPACE_ERR, 
                                   21016, 
                                   XMLDocument.defErr, uri, prefix);
   }



   private void reportStartElement(ContentHandler handler) throws SAXException
   {
      getDOMLocator().setCurrentNode(this);

      // Each xmlns:* declaration opens a prefix mapping before startElement is sent and is still
      // passed in the attribute list; a plain xmlns declaration has no xmlns prefix and opens no
      // mapping.
      SAXAttrList atts = new SAXAttrList(4);

      XMLAttr attr = (XMLAttr)getFirstAttribute();
        
      while(attr != null)
      {
         String prefix = attr.getNodePrefix();
         if(prefix == "xmlns")
         {
            String name = attr.getNodeLocalName();
            String uri = attr.getValue();
            handler.startPrefixMapping(name,uri);
         }
         atts.addAttr( attr.getNodePrefix(), 
                       attr.getNodeLocalName(), 
                       attr.getQualifiedName(), 
                       attr.getValue(),
                       attr.getSpecified(),
		       0, 
                       attr.getNamespace());
         attr = (XMLAttr)attr.getNextAttribute();
      }

      String uri = getNamespace();
      // The start event uses the node-level local name, which stays available even when
      // getLocalName reports null.
      handler.startElement( uri, getNodeLocalName(), 
                            getQualifiedName(), 
                            atts);
   }

   private void reportEndElement(ContentHandler handler) throws SAXException
   {
      // Prefix mappings are ended after endElement, for the same xmlns:* attributes
      // reportStartElement opened.
      handler.endElement( getNamespace(), getLocalName(), 
                          getQualifiedName());
   
      XMLAttr attr = (XMLAttr)getFirstAttribute();
      while(attr != null)
      {
         String prefix = attr.getNodePrefix();
         if(prefix == "xmlns")
         {
            String name = attr.getNodeLocalName();
            handler.endPrefixMapping(name);
         }
         attr = (XMLAttr)attr.getNextAttribute();
      }
   }
   
   private XSDValidator setValidator(XMLError errHandler, boolean deep)
       throws ExceptionVAL
   {
      XSDValidator val = null;
      XMLDocument doc = getDocument();
      // The document's single validator is reused and reset on each call, so a nested check would
      // reset it midway.
      val = doc.getValidator();
      val.reset();

      // The deep flag is passed to the validator as a property before the error handler and schema
      // are set.
      val.setXMLProperty("ORACLE_XSD_DeepValidation",Boolean.valueOf(deep));

      try
      {
         val.setError(errHandler);
      }
      catch(SAXException e) 
      {
      }

      XMLSchema gram = doc.getSchema();                          
      // Without a schema on the document, ExceptionVAL is thrown after the validator has already
      // been reset.
      if(gram == null)
         throw new ExceptionVAL((short) 71, "No grammar");
      else
         val.setXMLProperty("fixedSchema", gram);                                       
      return val;
   }

   /*****************************************************************************************************
   ************************************************************************************************************
   Validation Methods
   ***********************************************************************************************************
   **********************************************************************************************************/
   boolean isWellForm(boolean recursive, boolean checkFQNames)
   {
      if(checkFQNames == true)
      {
         String targetNS = null;

         // Name checks apply only to elements without flag 256: the element's prefix, or
         // "#default" when unprefixed, must resolve to exactly its stored namespace, and each
         // non-declaration attribute must pass isWellFormAttr with its full name.
         if(!isNodeFlag(256) )
         {
            String uri = getNamespace();
            String prefix = getPrefix();
            if(prefix == null)
               prefix = "#default";

            targetNS = resolveNamespacePrefix(prefix);
            if((uri == null) && (targetNS != null))
               return false;
            if(uri != null && uri.equals(targetNS)==false)
               return false; 
   
            XMLAttr attr = (XMLAttr) getFirstAttribute();
            while (attr != null)
            {
               if(attr.isNodeFlag(XMLBASE_ATTR) == false)
               {
                  uri = attr.getNamespaceURI();
                  prefix = attr.getName();
                  if(isWellFormAttr(uri, prefix) == false)
                     return false;
               }
               attr = (XMLAttr)attr.getNextAttribute();
            }
         }
      }

      // Recursion stops at the first child reporting false.
      if(recursive == true)
      { 
         XMLNode child = (XMLNode)getFirstChild();
         while(child != null)
         {
            if(child.isWellForm(recursive, checkFQNames) == false)
               return false;
            child = (XMLNode) child.getNextSibling();
         }
      }
      return true;
   }

   XSDElement getElementDeclaration()
   {

      XMLSchema gram = getDocument().getSchema();
      XSDElement decl = null;

      if(gram != null)
      {
         // Looked up by namespace URI and local name; null when the document has no schema or the
         // schema has no such element.
         decl = gram.getElement(getNamespaceURI(), getLocalName());
      }

      return decl;
   }

   private XSDElement getElementDeclaration(String name, String nsUri)
   {
      XSDElement decl = null;
      XMLSchema gram = getDocument().getSchema();
      if(gram != null)
      {
         decl = gram.getElement(nsUri, name);
      }
      return decl;
   }

   boolean isValidAttr(String uri, String name, String value)
   {

      // A null URI is treated as "" for both the well-formedness and schema checks.
      if(uri == null)
         uri = "";

      if(isWellFormAttr(uri, name) == false)
         return false;

      // The prefix is stripped before the schema lookup unless this element has flag 256.
      if(isNodeFlag(256) == false)
         name = oracle.xdo11g.util.XMLUtil.getLocalName(name);

      XSDElement decl = getElementDeclaration();
      // An undeclared element accepts any well-formed attribute.
      if(decl == null)
         return true;

      try
      {
         if(decl.validateAttr(uri, name, value) == false)
            return false;
         return true;
      }
      catch(XSDException e)
      {
         return true;
      }
  
   }

   boolean isWellFormAttr(String uri, String name)
   {

      // Elements with flag 256 or XMLBASE_ATTR skip the check entirely.
      if(isNodeFlag(256))
         return true;

      if(isNodeFlag(XMLBASE_ATTR))
         return true;

      String uri1 = null;
      String prefix1 = oracle.xdo11g.util.XMLUtil.getPrefix(name);

      // With a namespace, the URI must be a valid URI and the name's prefix must resolve to it:
      // "p:a" in "urn:x" passes only if p is bound to urn:x. Without one, "p:a" fails and "a"
      // passes.
      if(uri != null && (uri != ""))
      {
         if(XSDSimpleType.isURI(uri) == false)
            return false;

         uri1 = resolveNamespacePrefix(prefix1);
         if( uri.equals(uri1) == false)
            return false;
      }
      else
      {
         if(prefix1 != "")
            return false;
      }

      return true;
   }

   void readAttrNodes (InfosetReader reader)
   {
      SAXAttrList atList = (SAXAttrList) reader.getAttributes();
      XMLAttr lattr = null;
      XMLAttr attr = null;
      // Rebuilds the attribute list from the reader's SAXAttrList arrays, indexes 0 to count-1,
      // linking each new attribute after the previous one.
      int tsize = atList.count;
      XMLDocument doc = getDocument();

      for (int i=0; i < tsize; i++)
      {
         QxName typeQN = (QxName) atList.getTypeName(i);
         // A type name that is not a built-in type raises document flag 16384 only while this
         // attribute is created; if the new attribute then has the flag, the type name is stored
         // in its type slot.
         if ((typeQN != null) && (XSDSimpleType.getBuiltInTypeId(typeQN) == -1))
            doc.setNodeFlag(16384);

        
         attr = (XMLAttr) doc.createNodeFromType(ATTRIBUTE_NODE,
                                                 atList.namespace[i],
                                                 atList.qname[i], this);
         doc.resetNodeFlag(16384);

         if (attr.isNodeFlag(16384))
         {
            attr.setNodeFlag(16777216);
            attr.xdkSetTypeQxName(typeQN);
         }

         int primitiveType = atList.getPrimitiveTypeId(i);
         if (primitiveType != -1)
            attr.setPrimitiveTypeId(primitiveType);
         attr.xdkSetQxName(QxNameHash.create(atList.namespace[i], 
                                             atList.name[i], 
                                             atList.prefix[i], 
                                             atList.qname[i]));
         attr.xdkSetNodeValue(atList.values[i]);
         // attribute type 1: ID
         if(atList.attrType[i] == 1)
         {
            // The attribute is flagged as an ID and its value is registered for this element in
            // the document's ID table.
            doc.setIdAttributeNode(attr, true);
            doc.addID(attr.getValue(), this);
         }

         // Index 0 becomes the head, replacing whatever list was stored before; later entries
         // chain from the previous attribute.
         if (i == 0) xdkSetFirstAttr(attr);
         else lattr.xdkSetNextNode(attr);
         lattr = attr;
        
         attr.xdkSetParentNode(this);
         attr.setNodeFlag(131072);
         // Flag 65536 follows the reader's specified value for this attribute.
         attr.setNodeFlag(65536, atList.specified[i]);

         if ( ("xmlns".equals(atList.name[i])) || ("xmlns".equals(atList.prefix[i])) )
            attr.setNodeFlag(XMLBASE_ATTR);
      }
   }

   XMLNode xdkGetParentNode() 
   { 
     return (XMLNode) data[(int) nodeId + ELEM_PARENT]; 
   }
   
   void xdkSetParentNode(XMLNode parent) 
   {
      data[(int) nodeId + ELEM_PARENT] = parent;
   }
   
   QxName xdkGetQxName()
   {
      return (QxName) data[(int) nodeId + ELEM_QXNAME];
   }
   
   void xdkSetQxName(QxName qname)
   {
      data[(int) nodeId + ELEM_QXNAME] = qname;
   }
   
   QxName xdkGetTypeQxName()
   {
      // The type slot exists only with flag 16384; without it null is returned instead of reading
      // past the block.
      if ( isNodeFlag(16384) )
      {
         return (QxName) data[(int) nodeId + getTypeOffset()];
      }
      return null;
   }
   
   void xdkSetTypeQxName(QxName tname)
   {
      data[(int) nodeId + getTypeOffset()] = tname;
   }
   
   XMLNode xdkGetNextNode()
   {
      // flag 2048: node is backed by a reader offset and may be built lazily
      if (isNodeFlag(2048))
      {
         XMLNode parent = xdkGetParentNode();
         XMLDocument doc = getDocument();
         
         InfosetReader.Offset no;
         XMLNode child;
         // With flag 4096, the next sibling's offset is computed from this node's own stored
         // offset; the flag is cleared once a build has been attempted.
         if (isNodeFlag(4096))
         {
            no = (InfosetReader.Offset) doc.getNextOffset((InfosetReader.Offset) data[(int) nodeId + ELEM_OFFSET], xdkGetReader());
            if (no == null)
               return null;

            child = doc.createNodeFromOffset(no, xdkGetReader(), parent);
            resetNodeFlag(4096);
            if (child == null)
               return null;
         }
         else
         {
            // Otherwise the next slot may hold a built node, a NodeReference whose get() can
            // return null, in which case its stored offset is used, or a bare offset.
            Object obj = data[(int) nodeId + ELEM_NEXTNODE];
            XMLNode pnode;


            if (obj instanceof XMLNode)
               return (XMLNode) obj;

            if (obj instanceof NodeReference)
            {
               NodeReference nref = (NodeReference) obj;
               pnode = (XMLNode) nref.get();
               if (pnode != null)
                  return pnode;
               no = nref.offset;
            }
            else if (obj instanceof InfosetReader.Offset)
               no = (InfosetReader.Offset) obj;
            else
               return null;

            child = doc.createNodeFromOffset(no, xdkGetReader(), parent);
         }
         
         parent.updateNext();
         // Scalable documents store the sibling through a NodeReference carrying its offset, so it
         // can be rebuilt if the reference comes back empty; the sibling also becomes the parent's
         // last child.
         if (doc.scalable)
         {
            NodeReference nref = new NodeReference(child, no);
            xdkSetNextNode(nref);
            parent.xdkSetLastChild(nref);
         }
         else
         {
            xdkSetNextNode(child);
            parent.xdkSetLastChild(child);
         }

         child.xdkSetParentNode(parent);
         // The back link from the new sibling is skipped when document flag 2097152 is set.
         if (!doc.isNodeFlag(2097152))
            child.xdkSetPrevNode(this);

         if (doc.nodeHandler != null)
         {
            doc.nodeHandler.reportNodeRead(child);
            // Re-read the sibling after the node handler has seen it
            return xdkGetNextNode();
         }
         else
            return child;
      }
      else
         return (XMLNode) data[(int) nodeId + ELEM_NEXTNODE];
   }
   
   void updateNext()
   {
      // Only for a node with flag 4096, flag 64 clear, and a CXMLReader. If the reader sits on an
      // end event it steps once: another end or end-of-document means this node has no next
      // sibling, so the flag is cleared and the parent updates too; any other event's offset
      // becomes this node's next-sibling slot.
      if ( (isNodeFlag(4096)) && !isNodeFlag(64) )
      {
         InfosetReader reader = xdkGetReader();

         if (!(reader instanceof CXMLReader))
            return;

         // event 2: end element, event 8: end document
         if (reader.getEventType() == 2)
         {
            reader.next();
            int eventType = reader.getEventType();
            if (eventType == 2 || 
                eventType == 8)
            {
               resetNodeFlag(4096);
               // Moving recursively up in to the ancestors.
               XMLNode parent = xdkGetParentNode();
               if(parent != null)
                  parent.updateNext();
            }
            else
            {
               InfosetReader.Offset no = reader.getOffset();
               resetNodeFlag(4096);
               xdkSetNextNode(no);
            }
         }
      }
   }

   void xdkSetNextNode(Object node)
   {
      // Storing a built node on a scalable document calls xdkKeepNode and clears 4096; offsets and
      // references are stored as they are.
      if ( (node instanceof XMLNode) && isScalable() )
      {
         xdkKeepNode();
         resetNodeFlag(4096);
      }
      data[(int) nodeId + ELEM_NEXTNODE] = node;
   }
   
   XMLNode xdkGetPrevNode()
   {
      return (XMLNode) data[(int) nodeId + ELEM_PREVNODE];
   }
   
   void xdkSetPrevNode(XMLNode node)
   {
      data[(int) nodeId + ELEM_PREVNODE] = node;
   }
   
   XMLNode xdkGetFirstChild()
   {
      Object obj = data[(int) nodeId + ELEM_FIRSTCHILD];

      // Fast path for a child that has already been built.
      if (obj instanceof XMLNode)
         return (XMLNode) obj;
      
      if (isNodeFlag(2048))
      {
         resetNodeFlag(32768);
         
         XMLNode child = null;
         XMLDocument doc = getDocument();
	 InfosetReader.Offset no = null;

         // A NodeReference whose node is still reachable is returned; otherwise the child is
         // rebuilt from its offset, as it is for a bare offset.
         if (obj instanceof NodeReference)
         {
            NodeReference nref = (NodeReference) obj;
            XMLNode pnode = (XMLNode) nref.get();
            if (pnode != null)
               return pnode;
            no = nref.offset;
            child = doc.createNodeFromOffset(no, xdkGetReader(), this);
         }
         else if (obj instanceof InfosetReader.Offset)
         {
            no = (InfosetReader.Offset) obj;
            child = doc.createNodeFromOffset(
               no, xdkGetReader(), this);
         }

         // updateNext runs after the build attempt, even when the slot held neither form.
         updateNext();
         if (child != null)
         {
         
            // A scalable document keeps the new child through a NodeReference as both first and
            // last child; otherwise the node is stored directly.
            if (isScalable())
            {
               NodeReference nref = new NodeReference(child, no);
               xdkSetFirstChild(nref);
               xdkSetLastChild(nref);
            }
            else
            {
               xdkSetFirstChild(child);
               xdkSetLastChild(child);
            }
            child.xdkSetParentNode(this);


            if (doc.nodeHandler != null)
            {
               doc.nodeHandler.reportNodeRead(child);
               // Re-read the child after the node handler has seen it
               return xdkGetFirstChild();
            }
            else
               return child;
         }
         // Null when the slot held neither a reference nor an offset.
         return child;
      }
      
      // Nodes without flag 2048 hold only built nodes or null in this slot.
      return (XMLNode) obj;
   }
   
   void xdkSetFirstChild(Object node)
   {
      if ( (node instanceof XMLNode) && isScalable() )
         xdkKeepNode();

      data[(int) nodeId + ELEM_FIRSTCHILD] = node;
   }
   
   XMLNode xdkGetLastChild()
   {
      // For offset-backed nodes the stored last child is only a starting point: the method walks
      // xdkGetNextNode to the end, which builds each remaining sibling, and starts from
      // xdkGetFirstChild when nothing usable is stored.
      if (isNodeFlag(2048))
      {
         XMLNode child = null;         
         Object obj = data[(int) nodeId + ELEM_LASTCHILD];
         
         if (obj instanceof XMLNode)
            child = (XMLNode) obj;
         else
         {
            // The slot holds a built node, a NodeReference, or null.
            NodeReference nref = (NodeReference) obj;
            if (nref != null)
               child = (XMLNode) nref.get();
         }
         if (child == null)
            child = xdkGetFirstChild();
         
         XMLNode next = child;
         while (next != null)
         {
            child = next;
            next = child.xdkGetNextNode();
         }

         return child;
      }
      
      return (XMLNode) data[(int) nodeId + ELEM_LASTCHILD];
   }
   
   void xdkSetLastChild(Object node)
   {
      data[(int) nodeId + ELEM_LASTCHILD] = node;
   }
   
   XMLNode xdkGetFirstAttr()
   {
      return (XMLNode) data[(int) nodeId + ELEM_FIRSTATTR];
   }
   
   void xdkSetFirstAttr(XMLNode attr)
   {
      data[(int) nodeId + ELEM_FIRSTATTR] = attr;
   }

   int xdkGetNodeArraySize()
   {
      // An offset-backed node uses slots 0 to 8 (9 slots), others 7; a type slot adds one, so a
      // typed offset-backed element occupies 10 slots.
      int size = isNodeFlag(2048) ? ELEM_READER + 1 : ELEM_DATASZ;
      return isNodeFlag(16384) ? size + 1 : size;
   }

   int getTypeOffset()
   {
     // The type name lives right after the base block: slot 9 for offset-backed nodes, slot 7
     // otherwise.
     return (isNodeFlag(2048) ? ELEM_READER + 1 : ELEM_DATASZ);
   }

/**
   @return the node's Offset
*/
   InfosetReader.Offset xdkGetOffset()
   {
      return (InfosetReader.Offset) data[(int) nodeId + ELEM_OFFSET];
   }

   InfosetReader xdkGetReader()
   {
      return (InfosetReader) data[(int) nodeId + ELEM_READER];
   }
   
   void xdkSetOffset(InfosetReader.Offset offset, InfosetReader reader)
   {
      setNodeFlag(2048);
      data[(int) nodeId + ELEM_OFFSET] = offset;
      data[(int) nodeId + ELEM_READER] = reader;
   }

    public String getNamespace()
   {
      switch (flags & 3)
      {
      case 1:
         // Unlike getNamespaceURI, returns the stored "" for no namespace and ignores flag 256;
         // the database branch also maps null to "".
         return xdkGetQxName().getNamespaceURI();

      case 2:
           String ns = xdbGetNamespaceURI(xdbGetCtx(), nodeId);
           if (ns == null) ns = "";
           return ns;

      }
      return null;
   }

    public Attr getAttributeNode(String localName, String namespaceURI)
   { 
     // Takes the local name first, the reverse of getAttributeNodeNS's argument order.
     return getAttributeNodeNS(namespaceURI, localName);
   }

    public NodeList getElementsByTagName(String localName, String namespaceURI)
   {
      switch (flags & 3)
      {
      case 1:
         XMLNodeList list = new XMLNodeList();
         XMLNode node = (XMLNode) getFirstChild();
         // Same walk as getElementsByTagNameNS, but a null URI is kept as null, which
         // checkNamespace treats as any namespace.
         String name = localName.intern();
         if (namespaceURI != null)
            namespaceURI = namespaceURI.intern();

         while(node != null)
         {
            if (node.getNodeType() == ELEMENT_NODE)
               list = (XMLNodeList) getElementsByTagName(name, list, node, namespaceURI);
            node = (XMLNode) node.getNextSibling();
         }
         return list;
         
      case 2:
         long nodeIdList = xdbGetElementsByTagName(xdbGetCtx(), nodeId, namespaceURI, localName);
         if (nodeIdList != 0)
            return new XMLNodeList(getDocument(), nodeIdList);
         break;
      }
      return null;
   }

   public String getQualifiedName() 
   {
      return getNodeName(); 
   }

} // XMLElement
