/*
 * Keeps the binary-XML property catalogue for a set of schemas. Each BinXMLProperty is attached to
 * its schema node through an XSDAnnotation object and is also indexed by its property ID and its
 * type ID. A BinXMLSchemaAnnotator created in init runs the annotation pass and receives the error
 * handler, metadata provider and debug flag given here. During processing, the current position of
 * the XSDValidator set through setValidator is turned into a property by reading the annotation
 * object off the validator's element declaration or type definition. getCurrentProperty,
 * getCurrentTypeProperty and getAttrProperty dereference the validator without a check.
 */
package oracle.xdo11g.binxml;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XSDAnnotation;
import oracle.xdo11g.parser.schema.XSDAttribute;
import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDConstantValues;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.util.XMLError;

import org.w3c.dom.NodeList;

public class BinXMLSchema implements BinXMLConstants, XSDConstantValues
{
  BinXMLSchema()  
  {
    // init must run first in every constructor because it creates the annotator that the following
    // calls use.
    init();
  }    
  
  BinXMLSchema(URL schemaurl)  
  {
    init();
    annotator.setSchemaURL(schemaurl);
  }
  
  
  BinXMLSchema(URL schemaurl, Reader schemareader)  
  {
    init();
    annotator.setSchemaURL(schemaurl);
    annotator.setSchemaReader(schemareader);
  }    
  
  BinXMLSchema(Reader[] schemareader)  
  {
    init();
    annotator.setSchemaReaders(schemareader);
  }    
  
  void setMetadataProvider(BinXMLMetadataProvider provider)
  {
    metaProvider = provider;
    if (annotator != null)
      annotator.setMetadataProvider(provider);
  }
    
  /**
   * init passed the error field while it was still null, so this setter is what gives the
   * annotator its error handler.
   */
  void setXMLError(XMLError err)
  {
    this.err = err;
    if (annotator != null)
      annotator.setXMLError(err);
  }
  
  void setXMLSchema(XMLSchema schema)
  {
    this.xmlschema = schema;
  }

  /**
   * Also switches on console dumps in annotate, putProperty and getProperty(BinXMLProperty,
   * short).
   */
  void setDebugMode(boolean mode)
  {
    debug = mode;
    annotator.setDebugMode(mode);
  }
  
  boolean getDebugMode()
  {
    return debug;
  }
  
  BinXMLSchemaAnnotator getSchemaAnnotator()
  {
    return annotator;
  }
    
  public void setValidator(XSDValidator validator)
  {
    this.validator = validator;
  }
  
  XSDValidator getValidator()
  {
    return validator;
  }
  
  /**
   * Returns null when there is no current type, when the type is simple, when the complex type
   * declares no such attribute, or when the declaration has no attached property.
   */
  BinXMLProperty getAttrProperty(String attrUri, String attrName)throws BinXMLException
  {
    XSDNode ct = validator.getTypeDefinition();
    
    if (ct == null || ct instanceof XSDSimpleType)
      return null;
      
    XSDAttribute attr = ((XSDComplexType)ct).getAttributeDeclaration(attrUri, attrName);
    
    if (attr == null)
      return null;
    
    return locateProperty(attr);
  }
  
  public BinXMLProperty getCurrentProperty()
  {
    XSDElement xsde = validator.getElementDeclaration();
    
    if (xsde == null)
      return null;
      
    // The declaration's own annotation is tried first; only when it carries no property does the
    // slower linear scan by reference name run.
    BinXMLProperty property = locateProperty(xsde);
    
    if (property != null)
      return property;
      
   
    property = getRefProperty(xsde);
    
    // A property found by the reference scan is bound to this schema before it is returned.
    if (property != null)
      property.setBinXMLSchema(this);
    
    
    return property;
  }
  
  
  
  public BinXMLProperty getCurrentTypeProperty()
  {
    XSDNode nd = validator.getTypeDefinition();
    
    if (nd == null)
      return null;      
    return locateProperty(nd);
  } 
  
  /**
   * Scans every registered property in insertion order and returns the first element property
   * whose QName matches the reference name and namespace. The type must be the identical object
   * (==), not an equal one.
   */
  private BinXMLProperty getRefProperty(XSDElement el)
  {
    String lname = el.getRefLocalname();
    String uri = el.getRefNamespace();
    
    XSDNode nd = el.getType();   
    
    for(int i = 0; i < properties.size(); i++)
    {
      BinXMLProperty p = (BinXMLProperty)properties.get(i);
      
      XSDNode gk = p.getXSDNode();
      
      
      if (gk instanceof XSDElement && 
        p.getQName().getLocalPart().equals(lname) &&
        p.getQName().getNamespaceURI().equals(uri) &&
        ((XSDElement)gk).getType() == nd)
      {
        return p;
      }
    }
    
    return null;
  }
  
  public XMLSchema getXMLSchema()
  {
    return xmlschema;
  }   

  
  private void init()
  {
    annotator = new BinXMLSchemaAnnotator();
    annotator.setBinXMLSchema(this);
    annotator.setXMLError(err);
  }
  
  /**
   * Returns the live vector, so callers that add to it bypass the ID maps.
   */
  Vector getBinXMLProperties()
  {
    return properties;
  }
  
  /**
   * Exceptions from the annotation pass are printed and swallowed, so a failed pass leaves the
   * catalogue partly filled and the caller is not told.
   */
  void annotate(String[] targetNS)
  {
    XMLDocument doc = null;
    
    try
    {
      doc = annotator.processBinXMLSchemaAnnotations(targetNS);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.out.println(e.getMessage());
    }

    if(debug && doc !=null)
      try{
        doc.print(System.out);
      }
      catch(IOException ie) {}
  }
  
  BinXMLVocabId getSchemaId()
  {
    return sVocabID;
  }
  
  void setSchemaId(BinXMLVocabId schId )
  {
    sVocabID =schId;
  }
  
  int getSchemaVer()
  {
    return 0;
  }

  
  public BinXMLProperty getRootElemProperty()
  {
    return  rootprop;
  }
  
  void setRootElemProperty(BinXMLProperty prop)
  {
    rootprop = prop;
  }
  
  /**
   * Keys are autoboxed ints; an unknown ID returns null.
   */
  BinXMLProperty getProperty( int propID)
  {
    return (BinXMLProperty)idprops.get(propID);
  }

  BinXMLProperty getTypeProperty(int typeID)
  {
    return (BinXMLProperty)idtypes.get(typeID);
  }
  
  /**
   * kidNum is 1-based: kidNum 1 returns element 0. A kidNum of 0 or above the list size makes
   * Vector.get throw ArrayIndexOutOfBoundsException.
   */
  BinXMLProperty getProperty(BinXMLProperty prop, short kidNum)
  {
     Vector nProps = prop.getKidProperties();
     if (nProps == null || nProps.size()<=0) return null;
     if(debug)
       for (int i=0; i<nProps.size();i++)
       {
       QName pName=((BinXMLProperty)nProps.get(i)).getQName();
       if(pName!=null)
        System.out.println(pName.getLocalPart());
       else
        System.out.println("Any");
       }
     return (BinXMLProperty)nProps.get(kidNum-1);
  }  
    
  BinXMLProperty locate2Property(int pid)
  {
    return (BinXMLProperty)idprops.get(pid);
  }
  
  /**
   * Returns null for a node that has no annotation. The cast assumes that any annotation object
   * was set by putProperty.
   */
  BinXMLProperty locateProperty(XSDNode el)
  {
    XSDAnnotation xsd_annot = el.getAnnotation();
    
    
      
    if (xsd_annot == null)
    {
      return null;
    }
    
    return (BinXMLProperty)xsd_annot.getObject();
  }
  
  /**
   * A property is skipped when it is null or when its property ID or its type ID is already
   * registered. An ID of -1 is never stored, so it never blocks registration. For example, a
   * property with propId 101 and typeId -1 is added to properties and idprops only.
   */
  void putProperty(BinXMLProperty prop, XSDNode el)
  {
    if (prop == null) return;
    if (getProperty(prop.getPropId()) != null) return;
    if (getTypeProperty(prop.getTypeId()) != null) return;
    
    XSDAnnotation xsd_annot = new XSDAnnotation();
     
    xsd_annot.setObject(prop);
    
    // This replaces any annotation the node already had.
    el.setAnnotation(xsd_annot);
    
    properties.add(prop);
    if (prop.getPropId()!=-1)
     idprops.put(prop.getPropId(),prop);
    if (prop.getTypeId() !=-1 )
     idtypes.put(prop.getTypeId(),prop);
    
    if(getDebugMode())
      for (int i=0;i<properties.size();i++)
      {
      BinXMLProperty pro=(BinXMLProperty)properties.get(i);
      System.out.println(pro.getQName().getLocalPart()+" & "+
               pro.getPropId()+" & "+pro.getTypeId());
      }   
  }
  
  /**
   * For an element, the annotation checked is the one on its type. Returns true as soon as any
   * appinfo of that annotation contains a CSX kidList element, which is what the annotation
   * builder writes for complex types.
   */
  boolean isWithKidList(XSDNode nd)
  {
    XSDAnnotation anno = null;
    
    if(nd instanceof XSDComplexType)
      anno = nd.getAnnotation();
    else if (nd instanceof XSDElement)
      anno = ((XSDElement)nd).getType().getAnnotation();
    else
      return false;
    
    if(anno == null)
      return false;
    
    Vector appinfos = anno.getApplicationInformation();
    
    if(appinfos== null || appinfos.size()==0)
      return false;
    
    XMLElement appinfo;
    NodeList nl;
    for(int i = 0; i<appinfos.size(); i++)
    {
      appinfo = (XMLElement)appinfos.get(i);
      
      nl = appinfo.getElementsByTagNameNS("http://xmlns.oracle.com/2004/CSX", "kidList");
      
      if(nl != null && nl.getLength() >= 1)
        return true;
    }
    
    return false;
  }

  boolean debug         = false;
  BinXMLSchemaAnnotator   annotator;
  /* The following maps store the information captured from schemas.
     idprops & idtypes are maps. They are used to detect duplicate info
     for properties. propID is the identification for XSDElement & XSDAttribute.
     typeID is the identification for XSDComplexType & XSDSimpleType.  */
  Vector          properties = new Vector(100, 50);
  HashMap         idprops    = new HashMap(100, 0.5f);
  HashMap         idtypes    = new HashMap(100, 0.5f);
  /* the following variable stores the root element information for
     the XMLSchema object. It is a BinXMLProperty.  */
  BinXMLProperty  rootprop;
  /* sVocabID is the identification of the set of schemas. */
  BinXMLVocabId   sVocabID;
  XSDValidator validator;
  XMLSchema xmlschema;
  XMLError err;
  BinXMLMetadataProvider metaProvider;
}
