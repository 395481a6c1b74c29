/*
 * Assigns numeric IDs to schema components and writes them into the schema DOM. Elements and
 * attributes receive csx:propertyID values and complex and simple types receive csx:typeID values,
 * both by pre-increment from 100 and 1000, so the first of each are 101 and 1001. A complex type
 * whose content code is 12 or 13 also gets an xs:annotation/xs:appinfo/csx:kidList that lists its
 * children in order. build collects one schema node per target namespace, pools its attributes,
 * non-builtin simple types, complex types, groups and elements, and then visits the pool. The
 * shared map from XSDNode to BXProperty ensures that each node gets its IDs only once and that a
 * child's kid list is expanded only once.
 */
package oracle.xdo11g.binxml;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XMLSchemaNode;
import oracle.xdo11g.parser.schema.XSDAnnotation;
import oracle.xdo11g.parser.schema.XSDAny;
import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDBuilder;
import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDConstantValues;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.schema.XSDGroup;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.v2.XMLDOMException;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLParseException;

import org.xml.sax.SAXException;

class BinXMLSchemaAnnotationBuilder implements XSDConstantValues, BinXMLConstants
{
  URL url;
  XMLSchema schemaobj;
  XMLDocument doc;
  /* last assigned property ID, used for elements and attributes */
  int propertyid = 100;
  /* last assigned type ID, used for complex and simple types */
  int typeid = 1000;
  /**
   * Recreated on every build, while the two ID counters are not reset. A second build on the same
   * object therefore continues numbering from where the first stopped.
   */
  HashMap properties;
  boolean debug = false;
  
  BinXMLSchemaAnnotationBuilder(URL url, XMLSchema schemaobj)
  {
    this.url = url;
    this.schemaobj = schemaobj;
  }
    
  void setDebugMode(boolean mode)
  {
    debug = mode;
  }
  
  boolean getDebugMode()
  {
    return debug;
  }
  
  /**
   * Returns null when the schema object reports no target namespaces. Otherwise it returns the
   * same node array after annotating it in place.
   */
  XMLSchemaNode[] build() throws IOException, SAXException, XMLParseException, XSDException, BinXMLException
  {
    XMLSchemaNode[] nodes = getSchemaNodes(url, schemaobj);
    if (nodes == null)
      return null;
    
    nodes = build(doc, nodes);
    
    if (debug)
      showProperties();
  
    if (debug)
    doc.print(System.out);  
    
    return nodes;
  }
  
  private void showProperties()
  {
    Set entries  = properties.keySet();
    int count    = entries.size();
    Object[] set = entries.toArray();
    XSDNode nd;
    BXProperty bx;
    
    for(int i = 0; i<count; i++)
    {
      nd = (XSDNode)set[i];
      
      System.out.println("name: " + nd.getQName().getLocalPart());
      bx = (BXProperty)properties.get(nd);
      System.out.println("PID: " + bx.getPID());
      System.out.println("TID: " + bx.getTID());
    }
  }
  
  /**
   * The pooling order fixes the numbering order: for each namespace, attributes first, then simple
   * types, complex types, groups and elements. Children reached through a kid list may get their
   * IDs before their own turn in the pool comes.
   */
  private XMLSchemaNode[] build(XMLDocument root, XMLSchemaNode[] nodes)
  {
    Vector pool = new Vector();
    
    for(int i = 0; i<nodes.length; i++)
    {
      root = add2Pool(root, pool, nodes[i].getAttributeDeclarations());
      
      root = add2Pool(root, pool, nodes[i].getSimpleTypeSet());
      
      root = add2Pool(root, pool, nodes[i].getComplexTypeSet());
           
      root = add2Pool(root, pool, nodes[i].getGroupSet());
      
      root = add2Pool(root, pool, nodes[i].getElementSet());
    }
    
    return createAnnotation(root, pool, nodes);
  }
  
  private XMLSchemaNode[] createAnnotation(XMLDocument root, Vector pool, XMLSchemaNode[] nodes)
  {
    int count = pool.size();
    properties = new HashMap(count);
    
    for(int i = 0; i<count; i++)
      createAnnotation(root, (XSDNode)pool.get(i));
    
    doc = root;
    
    return nodes;
  }
  
  /**
   * Calls getBXProperty for every kind of node, so each pooled node gets its IDs even when no kid
   * list is produced. Both callers ignore the returned DOM node.
   */
  private XMLElement createAnnotation(XMLDocument doc, XSDNode node)
  {
    if(node instanceof XSDComplexType)
    {
      getBXProperty(doc, node);  /* force creation of the bxproperty */
      
      return generateKidList(doc, (XSDComplexType)node);
    }
    else if(node instanceof XSDElement)
    {
      getBXProperty(doc, node);
      
      return generateKidList(doc, (XSDElement)node);
    }
    else if(node instanceof XSDSimpleType)
    {
      getBXProperty(doc, node);
      
      return ((XSDSimpleType)node).getDomNode();
    }
    else if(node instanceof XSDAttribute)
    {
      getBXProperty(doc, node);
      
      return ((XSDAttribute)node).getDomNode();
    }
    else if(node instanceof XSDGroup)
    {
      getBXProperty(doc, node);
      
      return ((XSDGroup)node).getDomNode();
    }
    
    return null;
  }

  /**
   * An element whose type is simple or a wildcard gets no kid list. Any other type is treated as a
   * complex type.
   */
  private XMLElement generateKidList(XMLDocument doc, XSDElement xsde)
  {
    XSDNode type   = xsde.getType();

    if(type instanceof XSDSimpleType)
      return xsde.getDomNode();
    else if(type instanceof XSDAny)
      return xsde.getDomNode();
      
    return generateKidList(doc, (XSDComplexType)type);
  }
  
  private XMLElement generateKidList(XMLDocument doc, XSDComplexType complexe)
  {
    // Content codes 10 and 11 return the DOM node unchanged. Codes 12 and 13 build a kid list and
    // then fall through to return null. Any other code does nothing.
    switch (complexe.getContent())
    {
      case 10:
      case 11:
        return complexe.getDomNode();
      case 12:
      case 13:
        boolean isorder = canBeInSeqMode(complexe);        
        createAnnotation(doc, complexe, isorder);
        break;
      default:
        break;
    }
            
    return null;
  }
  
  /**
   * A type can be sequential only when its group exists, has maxOccurs of 1 or less, and does not
   * have order 2. For example, a group with maxOccurs 3 gives false.
   */
  private boolean canBeInSeqMode(XSDComplexType ct)
  {
    XSDGroup xsdgroup = ct.getTypeGroup();
    
    if(xsdgroup == null)
      return false;
    
    if(xsdgroup.getMaxOccurs() > 1)
      return false;
    
    /* a choice group cannot be in sequential mode */
    if (xsdgroup.getOrder() == 2)
      return false;
    
    return true;
  }
  
  /* supports additional namespaces which are imported */
  private void createAnnotation(XMLDocument doc, XSDComplexType ct, boolean isorder)
  {
    XMLDocument rdoc = getRootNode(ct);
    
    // A complex type from an imported schema lives in another DOM document. Writing therefore
    // switches to that document, and the field follows so that later annotation targets it as
    // well.
    if(rdoc != doc && rdoc!=null)
    {
      doc = rdoc;
      this.doc = rdoc;
    }
    
    // An existing annotation is reused so that any application information already on it is kept.
    XSDAnnotation anno = ct.getAnnotation();

    if(anno == null)
      anno = new XSDAnnotation();

    /* create csx:kidList element associated with complexType */
    XMLElement dmDoc = (XMLElement)doc.createElementNS("http://xmlns.oracle.com/2004/CSX", "csx:kidList");
    String isorders="true";
    if (!isorder)
      isorders="false";
    dmDoc.setAttribute("sequential", isorders);
    
    XSDNode nds[] = ct.getChildElements();
    
    /* traverse children */   
    if(nds == null) 
      return;

    if(nds.length == 1 && nds[0] instanceof XSDAny)
    {
      return;
    }
    
    /* ignore the case there are only any elements */    
    int  count = 0;
    
    for(int i = 0; i<nds.length;i++)
      if(nds[i] instanceof XSDAny)
        count++;
    
    if(count == nds.length)
      return;    

    // kidNum runs through element children first and then through attributes, and wildcards do not
    // use a number. For example, children (elem, any, elem) plus one attribute give kidNum 1, 2,
    // 3.
    int kidNum = 1;
    
    for(int j=0; j<nds.length; j++)
    {
      /* any wildcards get no kid entry */
      if(nds[j] instanceof XSDAny)
        continue;
      
      BXProperty bx = getBXProperty(doc, nds[j]);
      int kid = bx.getPID();
      String kids = "csx:propertyID";
        
      // A child without a property ID is listed by its type ID. A node that received neither ID,
      // such as a group, is written with the value -1.
      if(kid == -1) 
      {
        kid  = bx.getTID();           
        kids = "csx:typeID";
      }
     
      XMLElement dmKid  = (XMLElement)doc.createElementNS("http://xmlns.oracle.com/2004/CSX", "csx:kid");
      dmKid.setAttributeNS("http://xmlns.oracle.com/2004/CSX", kids, new Integer(kid).toString());

      // Values above 32767 wrap when cast to short; for example, 32768 becomes -32768.
      dmKid.setAttribute("kidNum", Short.toString((short)kidNum));
      dmDoc.appendChild(dmKid);
      kidNum++;

      BXProperty kProperty = getBXProperty(doc, nds[j]);
      // The flag is set before recursing, so a child that is reached again through its own content
      // is not expanded a second time.
      if(!kProperty.getProcessedKids())
      {
        kProperty.setProcessedKids(true);
        
        createAnnotation(doc, nds[j]);
      }
    }

    // Attributes are always listed by property ID. The loop assumes the declaration array is
    // non-null.
    XSDAttribute xsda[] = ct.getAttributeDeclarations();

    /* traverse attributes */
    for(int j=0; j<xsda.length; j++)
    {
      BXProperty bx = getBXProperty(doc, xsda[j]);

      XMLElement dmKid  = (XMLElement)doc.createElementNS("http://xmlns.oracle.com/2004/CSX", "csx:kid");
      dmKid.setAttributeNS("http://xmlns.oracle.com/2004/CSX", "csx:propertyID", new Integer(bx.getPID()).toString());


      dmKid.setAttribute("kidNum", Short.toString((short)kidNum));
      dmDoc.appendChild(dmKid);
      kidNum++;
    }
    // create the xs:appInfo element
    XMLElement appInfoElement = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:appinfo");
    appInfoElement.appendChild(dmDoc);

    // The appinfo is recorded on the annotation object even when the DOM already holds a kid list,
    // so repeat visits add more entries to the object but not to the DOM.
    anno.addAppInfo(appInfoElement);
    
    ct.setAnnotation(anno);
    
    /* put the annotation element before the first element child of the target node */
    XMLElement el = ct.getDomNode();
    
    // The DOM gets a new xs:annotation only when the element's first element child is not already
    // an annotation/appinfo/kidList chain.
    if(!isWithKidList(el))
    {
      XMLElement  annot = (XMLElement)doc.createElementNS("http://www.w3.org/2001/XMLSchema", "xs:annotation");
      annot.appendChild(appInfoElement);
      
      XMLElement CDATA = (XMLElement)getFirstElementChild(el);
      
      try
      {
        annot = (XMLElement)doc.adoptNode(annot);
      }
      catch (XMLDOMException e){;}
            
      // When the type element has no element child, the reference node is null and DOM
      // insertBefore appends the annotation at the end.
      el.insertBefore(annot, CDATA);
    }
  }

  /**
   * Skips text, comment and other non-element nodes. Returns null when there is no element child.
   */
  private XMLElement getFirstElementChild(XMLNode node)
  {
    XMLNode n;
    for(n = (XMLNode)node.getFirstChild(); 
            !(n instanceof XMLElement) && n!=null; 
             n = (XMLNode)n.getNextSibling())
    {
    }
    return (XMLElement)n;
  }
  
  /**
   * Checks only the first element child at each level, and checks the namespace only on the
   * kidList. An annotation whose first appinfo holds something else counts as having no kid list.
   */
  private boolean isWithKidList(XMLElement el)
  {
    XMLElement child = getFirstElementChild(el);

    if(child==null)
      return false;
    
    /* first try to locate the xs:annotation associated with the el */
    if(child.getLocalName() == null || !child.getLocalName().equals("annotation"))
      return false;
    
    /* then try to locate the xs:appInfo associated with the el */
    child = getFirstElementChild(child);
    
    if(child==null)
      return false;
    
    if(child.getLocalName() == null || !child.getLocalName().equals("appinfo"))
      return false;
    
    /* then try to locate the kidList associated with the el */
    child = getFirstElementChild(child);
    
    if(child==null)
      return false;
    
    if(child.getLocalName() == null || !child.getLocalName().equals("kidList"))
      return false;
    if(child.getNamespaceURI() == null || !child.getNamespaceURI().equals("http://xmlns.oracle.com/2004/CSX"))
      return false;
    
    return true;
  }

  /**
   * Creates the entry on the first request for a node and returns the cached entry after that. For
   * example, the first element seen in a fresh builder gets PID 101 and its declaration gets
   * csx:propertyID="101". A wildcard gets both a PID and a TID but no DOM attribute. Groups get an
   * entry with both IDs left at -1.
   */
  private BXProperty getBXProperty(XMLDocument doc, XSDNode nd)
  {
    BXProperty bx = (BXProperty)properties.get(nd);
    
    if(bx != null)
      return bx;
    
    bx = new BXProperty();
    
    if(nd instanceof XSDElement || nd instanceof XSDAttribute)
    {
      bx.setPID(++propertyid);
      
      nd.getDomNode().setAttributeNS("http://xmlns.oracle.com/2004/CSX", "csx:propertyID", new Integer(propertyid).toString());
    }
    else if(nd instanceof XSDComplexType || nd instanceof XSDSimpleType)
    {
      bx.setTID(++typeid);
      
      nd.getDomNode().setAttributeNS("http://xmlns.oracle.com/2004/CSX", "csx:typeID", new Integer(typeid).toString());
    }
    else if(nd instanceof XSDAny)
    {
      bx.setPID(++propertyid);
      bx.setTID(++typeid);
    }
    
    properties.put(nd, bx);
    
    return bx;
  }

  /**
   * Builtin simple types are left out of the pool. The first node that is accepted supplies the
   * DOM document when none has been chosen yet.
   */
  private XMLDocument add2Pool(XMLDocument root, Vector pool, XSDNode[] nodes)
  {
    if(nodes == null || nodes.length == 0)
      return root;
    
    for(int i = 0; i<nodes.length; i++)
      if((!(nodes[i] instanceof XSDSimpleType)) || !BinXMLSchemaAnnotator.isBuiltinSimpleType((XSDSimpleType)nodes[i]))
      {
        pool.add(nodes[i]);
        
        if(root == null)
          root = getRootNode(nodes[i]);
      }
      
    return root;
  }
  
  /**
   * A node without a DOM element falls back to the document currently held in the field.
   */
  private XMLDocument getRootNode(XSDNode nd)
  {
    XMLElement node = nd.getDomNode();
    
    if(node == null)
      return doc;

    return (XMLDocument)node.getOwnerDocument();
  }
  
  /**
   * Fills one slot per target namespace, in the order that getAllTargetNS returns them.
   */
  private XMLSchemaNode[] getSchemaNodes(URL url, XMLSchema schemaobj) throws XSDException, IOException, SAXException, XMLParseException, BinXMLException
  {
    new XSDBuilder();
    XMLSchemaNode[] nodes = null;
    
    String[] namespaces = schemaobj.getAllTargetNS();
    
    if(namespaces == null || namespaces.length == 0)
      return null;
    
    int count=namespaces.length;
    nodes=new XMLSchemaNode[count];
    
    for(int i=0;i<count;i++)
    {
      XMLSchemaNode nd=schemaobj.getSchemaByTargetNS(namespaces[i]);
      
      nodes[i]=nd;
    }
    
    return nodes;
  }
  
  /**
   * An ID of -1 means that none has been assigned.
   */
  class BXProperty
  {
    int pid=-1;
    int tid=-1;
    /* processed kids indicates whether the kids of children were processed. */
    boolean processedKids=false;
    
    void setProcessedKids(boolean bool)
    {
      processedKids = bool;
    }
    
    boolean getProcessedKids()
    {
      return processedKids;
    }
    
    void setPID(int id)
    {
      pid = id;
    }
    
    int getPID()
    {
      return pid;
    }
    
    void setTID(int id)
    {
      tid = id;
    }
    
    int getTID()
    {
      return tid;
    }
  }
}
