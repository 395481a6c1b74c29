/*
 * Checks a stream of SAX events against an XML Schema and forwards every event to the handlers of
 * the XMLMultiHandler superclass, reporting violations through an XMLError. Each open element or
 * nested model group gets a State on the stack st, and curState with state mark the top. sTag
 * pushes and matches, chars checks text, and eTag pops, while popState updates the parent's
 * occurrence counts. When elementDepth is -1, events pass through unvalidated until a schema is
 * fixed or loaded from an xsi:schemaLocation hint. ID/IDREF values and identity constraints are
 * collected during the document and checked when the outermost validated element closes.
 */
package oracle.xdo11g.parser.schema;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DOMLocator;
import oracle.xdo11g.parser.v2.DocumentBuilder;
import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.XMLContentHandler;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLMultiHandler;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.QxNameHash;
import oracle.xdo11g.util.XMLProperties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Validates SAX events against an XML Schema and passes them on to the
 * handlers registered with this multi handler.
 */

public class XSDValidator extends XMLMultiHandler
implements XSDConstantValues
{

  /**
   * Text gathered from consecutive characters events since the last start or end tag; collectChars
   * restarts it when the previous event was not CHARS, so endElement sees the element's last text
   * run joined into one string.
   */
  private String               charAll; // all Character data from characters event
  // for each element
  private Hashtable idConstraints;
  /**
   * Maps each ID or IDREF value to itself once declared as an ID, or to null while it has only
   * been referenced; validateIDConstraint reports the null entries.
   */
  private HashMap              idTable;
  private Locator              locator;
  private ContentHandler       cntHandler;
  /**
   * Reusable attribute buffer handed to createSAXAttrList so each start tag can avoid allocating a
   * new list.
   */
  private SAXAttrList          saxAttrList;
  private XMLError              err;

  /**
   * Local name of the latest start tag, used as the element name in character-data error messages.
   */
  private String                      lastNodeName;
  private XMLProperties              xmlProp;
  private XSDNode rootNode;
  /**
   * Set through the ORACLE_XSD_Root_Element and ORACLE_XSD_Root_Type properties, which are
   * accepted only while rootNode is null; sTag checks rootElement first, then rootType.
   */
  private QName rootElement, rootType;
  /**
   * Trimmed and interned xsi:nil value, so elementNilled and chars can compare it with the literal
   * "true" by identity; cleared at each end tag.
   */
  private String               nilVal;
  /**
   * fixedSchema is true when the schema came from setXMLSchema or the fixedSchema property, and
   * false in auto mode, where reset drops the schema and hints load new ones.
   */
  private boolean              fixedSchema, isJAXP;
  /**
   * schemaLocation and noNamespaceSchemaLocation hints kept under a fixed schema, consulted only
   * in JAXP mode when the top element is undeclared.
   */
  private String               slocation, nnslocation;
  /**
   * When false, pushState replaces every element below the top validated one with a fake state, so
   * only the top level is checked.
   */
  private boolean              deep;

  private XMLSchema schema;
  private XSDBuilder xsdBuilder;
  private URL    baseUrl;
  private NSResolver nsResolver;
  private EntityResolver entResolver;
  private SchemaResolver schemaResolver;
  /**
   * Stack of parse states: index 0 is the base state wrapping a wildcard, and push doubles the
   * array when it fills.
   */
  private State          st[];
  private int          curState;  /* current state */
  private State          state;   /* current internal state */
  private int          stateMax = 50;
  /**
   * Element declaration pushed by the latest start tag; startElement uses it once to register
   * identity constraints, then clears it.
   */
  private XSDElement elementNode;   // for identity only
  /**
   * One prefix-to-URI HashMap per open element, indexed by nslen (-1 when no element is open);
   * maps are cleared and reused, not reallocated.
   */
  private Vector nsDecl;
  private int nslen;

  public XSDValidator() throws XSDException
  {
    super();
    // for state stack for parse, will expand as needed
    st = new State[stateMax];
    // All 50 states are preallocated so push and pop only move the index.
    for (int i=0; i < stateMax; i++) st[i] = new State();
    anyName = XSDAny.ANY_NAME;
    keyName = null;
    dataValue = new XSDDataValue();

    curState = 0;
    state = st[curState];
    nsDecl = new Vector(10);
    attrDefs = new XSDAttribute[20];
    attrDecls = new ArrayList(10);
    nslen = -1;
    nilVal  = null;
    parentNode = null;
    // The base state holds a strict wildcard for any namespace; setMode changes its
    // processContents, and it matches the top-level element in sTag.
    XSDAny any = new XSDAny();
    any.processContents = "strict";
    any.namespace = "##any";
    // A very large maxOccurs keeps the base wildcard from reaching its maximum as top-level
    // occurrences are counted in numOccur.
    any.maxOccurs = 2147483640;
    state.set(any, null);
    state.length = 1;
    state.status = 18;

    // Single-item group reused by pushState to wrap any simple type, so simple-content elements go
    // through the same group machinery as complex ones.
    simpleTypeGroup = new XSDGroup();
    simpleTypeGroup.order = 0;
    simpleTypeGroup.minOccurs = 1;
    simpleTypeGroup.maxOccurs = 1;
    simpleTypeGroup.addParticleNode(new XSDSimpleType());
    simpleTypeGroup.pathTable = new HashMap();

    // -1 means no DOM fragment is being built for identity constraints.
    buildNode = -1;
    docBuilder = null;
    internalDOM = false;
    err = new XMLError();
    saxAttrList = new SAXAttrList(4);
    deep = true;
  }

  /**
   * Restores the base state and clears ID and identity tables before a new document; startDocument
   * calls it first.
   */
  public void reset()
  {
    curState = 0;
    nslen = -1;
    nilVal  = null;
    state = st[curState];
    state.status = 18;
    parentNode = null;
    slocation = null;
    nnslocation = null;
    if (idConstraints != null) idConstraints.clear();
    if (idTable != null) idTable.clear();
 
    // Auto mode discards the loaded schema and sets depth -1 so events pass through until a hint
    // loads one; with a fixed schema, depth 0 validates from the first element.
    if (fixedSchema == false) {
      // switch to auto state, unparsed
      schema = null;
      xsdBuilder = null;
      elementDepth = -1;
    } else {
      elementDepth = 0;
    }
  }

  public void setError(XMLError err) throws SAXException
  {
    this.err = err;
  }

  public void setXMLProperties(XMLProperties xp)
  {
    xmlProp = xp;
  }

  public void setXMLSchema(XMLSchema schema) throws SAXException
  {
    setXMLSchema(schema, true);
  }

  /**
   * Builds the schema's path table if needed; a build failure is reported as error 24000 but the
   * schema is still installed.
   */
  private void setXMLSchema(XMLSchema schema, boolean fixed) throws SAXException
  {
    this.schema = schema;
    if (this.schema.isPathTableBuilt() == false)   {
      try { this.schema.buildSchemaPathTable(); }
      catch (Exception e) {
        error(24000, "build schema path tables", false);
      }
    }
    // Lifting depth from -1 to 0 leaves pass-through mode; startElement processes schemaLocation
    // hints before its depth check, so the element carrying the hint is the first one validated.
    if (elementDepth < 0) elementDepth = 0;
    fixedSchema = fixed;

    xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
  }

  /**
   * Returns the value when the property is accepted and null when it is unknown, refused, or
   * throws, for example a ClassCastException from a value of the wrong type.
   */
  public Object setXMLProperty(String name, Object value)
  {
    boolean okMode;

    try
    {
      if (name.equals("validationMode")) {
        // Interning lets the mode string be compared by identity with the literal constants below.
        String mode = ((String)value).intern();
        if (mode == "ORACLE_XSD_LaxValidation") {
          okMode = setMode("lax", false);
          return okMode == true ? value : null;
        }
        if (mode == "ORACLE_XSD_StrictValidation") {
          okMode = setMode("strict", false);
          return okMode == true ? value : null;
        }
        if (mode == "ORACLE_XSD_AutoValidation") {
          // Auto mode is refused once a schema is fixed; otherwise it sets strict processing and
          // returns to pass-through until a hint loads a schema.
          if (fixedSchema == false) {
            okMode = setMode("strict", true);
            return okMode == true ? value : null;
          }
          return null;
        }
        return null;
      }

      if (name.equals("fixedSchema"))   {
        // only fixedSchema property
        setXMLSchema((XMLSchema)value, true);
        return value;
      }
      if (name.equals("baseURL")) {
        baseUrl = (URL) value;
        return value;
      }
      if (name.equals("nsResolver")) {
        nsResolver = (NSResolver) value;
        return value;
      }
      if (name.equals("entityResolver")) {
        entResolver = (EntityResolver) value;
        if (xsdBuilder != null) xsdBuilder.setEntityResolver(entResolver);
        return value;
      }
      if (name.equals("Schema Resolver")) {
        schemaResolver = (SchemaResolver) value;
        return value;
      }

      if (name.equals("ORACLE_XSD_DeepValidation"))   {
        deep = (value == Boolean.TRUE);
        return value;
      }
      // Accepts only element, complex type or simple type declarations; in auto mode the node's
      // owner schema becomes the fixed schema, while with a fixed schema a node from another
      // schema, or one set after a root element or type, is refused.
      if (name.equals("ORACLE_XSD_Root_Node"))   {
        if (value == null) {
          rootNode = null;
          return value;
        }
        else if (value instanceof XSDElement ||
                 value instanceof XSDComplexType ||
                 value instanceof XSDSimpleType) {
          if (fixedSchema == false)   {
            // auto mode, need set cross Schema here
            setXMLSchema(((XSDNode)value).getOwnerSchema(), true);
          }
          else {
            if (schema != ((XSDNode)value).getOwnerSchema() ||
                rootElement != null || rootType != null)
              return null;
          }
          rootNode = (XSDNode) value;
          return value;
        }
        else {
          return null;
        }
      }
      if (name.equals("ORACLE_XSD_Root_Element"))   {
        if (value == null) {
          rootElement = null;
          return value;
        }
        if ((value instanceof QName) && (rootNode == null)) {
          rootElement = (QName) value;
          return value;
        }
        else {
          return null;
        }
      }
   if (name.equals("ORACLE_XSD_Root_Type"))   {
       if (value == null) {
          rootType = null;
          return value;
        }
        if ((value instanceof QName) && (rootNode == null))   {
          rootType = (QName) value;
          return value;
        }
        else {
          return null;
        }
      }
      return null;
    }
		catch (Exception e) { return null; }
  }

  public XMLSchema getXMLSchema()
  {
    return schema;
  }

  public void setJAXP(boolean isDOM)
  {
    isJAXP = isDOM;
    if (xsdBuilder != null) xsdBuilder.setJAXP(isDOM);
  }

  /**
   * Works only at the base state, before any element is open, by changing the base wildcard's
   * processContents; sTag stores that value as the tag of the fake state for the top element.
   */
  private boolean setMode(String mode, boolean auto)
  {
    if (curState != 0) return false;
    XSDNode node = state.curItem();
    if (!(node instanceof XSDAny)) return false;
    ((XSDAny)node).processContents = mode;
    // Auto mode also returns to pass-through (-1); the other modes validate from depth 0.
    if (auto) elementDepth = -1;  // base State
    else      elementDepth = 0;
    return true;
  }

  /**
   * Returns "lax" at the base, "strict" in a real state, and in a fake state its tag, which is a
   * processContents value or "error".
   */
  public String getCurrentMode()
  {
    if (curState == 0) return "lax";
    return state.getCurrentMode();
  }

  public XSDNode getTypeDefinition()
  {
    return state.getTypeNode();
  }

  public XSDElement getElementDeclaration()
  {
    return state.getElementNode();
  }

 /**
  * parentNode is the element declaration of the state that was on top when the latest state was
  * pushed.
  */
 public XSDElement getParentDeclaration()
  {
    if (curState == 0) return null;
    return parentNode;
  }

  public boolean elementNilled ()
  {
    return (nilVal == "true");
  }

  /**
   * Types are listed in the order of the last validated element's attributes, with null for
   * namespace declarations, xsi attributes and failures, followed by the types of any defaulted
   * attributes.
   */
  public ArrayList getAttrTypes()
  {
    return attrDecls;
  }
  public void startDocument ( ) throws SAXException
  {
    reset();
    super.startDocument();
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts) throws SAXException
  {
    String ns, xsiType = null;
    SAXAttrList attrList;
    HashMap nsBinding;
    int attrLen, i;
    // Copies the incoming attributes into the reusable saxAttrList buffer.
    attrList = XMLContentHandler.createSAXAttrList(atts, saxAttrList);
    // nilVal still holds the parent's xsi:nil here, so "true" means this element is a child of a
    // nilled element; otherwise it is cleared before reading this element's own attributes.
    if (nilVal == "true" && elementDepth >= 0) // a nilled element must not have child nodes
      error(24062, localName, false);
    else  nilVal = null;
    // A parent with a fixed or default value has simple content, so a child element is an error.
    if (state.fixedVal != null || state.defaultVal != null)
      error(24534, localName, false);
    attrLen = attrList.getLength();

    // Auxiliary Prefix Maps for namespace resolution.
    nslen++;
    if (nslen < nsDecl.size()) {
      nsBinding = (HashMap) nsDecl.elementAt(nslen);
      nsBinding.clear();
    }
    else {
      nsBinding = new HashMap(5);
      nsDecl.addElement(nsBinding);
    }

    if (attrLen > 0)    {
      for (i = 0; i < attrLen; i++)   {
        String  prefix  = attrList.getPrefix(i);
        String  name    = attrList.getLocalName(i);
        String  value   = attrList.getValue(i).intern();
        String attrNS = attrList.getURI(i);
        // A bare xmlns attribute binds the default prefix, stored under the empty string.
        if (equals(name, "xmlns")) { /*default prefix */
          nsBinding.put("", value);
        }
        else if (equals(prefix, "xmlns")) {
          nsBinding.put(name, value);
        }
        else if (equals(attrNS, "http://www.w3.org/2001/XMLSchema-instance")) {
          if (equals(name, "nil"))
            nilVal = value.trim().intern();
          else if (equals(name, "type"))
            xsiType = value;
          else if (equals(name, "schemaLocation")) {
            // In auto mode hints load at once; under a fixed schema they are kept for the JAXP
            // top-element check below.
            if (fixedSchema == false)
              processSchemaLocation(value, false);
            else slocation = value;
         }
         else if (equals(name, "noNamespaceSchemaLocation")) {
            if (fixedSchema == false)
              processSchemaLocation(value, true);
            else nnslocation = value;
          }
          else error(24535, (prefix + ":" + name), false);
        }
      }
    }

    // No schema yet in auto mode, so the element is forwarded unvalidated.
    if (elementDepth == -1) {
      super.startElement(uri, localName, qName, atts);
      return;
    }

    // Counts validated open elements; returning to 0 in endElement triggers the ID checks.
    elementDepth++;

    ns = uri;
    lastNodeName = localName;

    // In JAXP mode with a fixed schema, an undeclared top element makes the stored hints load;
    // that call installs the result with fixedSchema false, so the next reset discards it.
    if (isJAXP && curState == 0 && fixedSchema == true) { // For top node
      if (schema.getElement(ns, localName) == null) {
        if (slocation != null) {
          processSchemaLocation(slocation, false);
        }
        if (nnslocation != null) {
          processSchemaLocation(nnslocation, true);
        }
      }
    }

    sTag(localName, ns, xsiType, 24534);

    // Attributes are checked only for real states, and also when the document has none but the
    // type declares some, so required and default attributes are still handled.
    if (state.isFake() == false  &&
        (attrLen > 0  ||  attrGroup != null)) {
      validateAttribute(attrList);
    }

    super.startElement(uri, localName, qName, atts);

    // A positive buildNode means an identity-constraint DOM fragment is open, so elements inside
    // it are mirrored.
    if (buildNode > 0) {
      docBuilder.startElement(uri, localName, qName, atts);
    }

/** handle identity constraint **/
    if (elementNode != null && elementNode.identities != null) {
      if (docBuilder == null) {
        docBuilder = new DocumentBuilder();
        docBuilder.setDocumentLocator(locator);
        docBuilder.startDocument();
        docBuilder.startElement("", "root", "root", atts);
        internalDOM = true;
        buildNode = curState;
        docBuilder.startElement(uri, localName, qName, atts);
      }
      else if (internalDOM == true) {
        // A new fragment starts only when none is open; inside an open fragment the element was
        // already mirrored above.
        if (buildNode < 0) {
          buildNode = curState;
          docBuilder.startElement(uri, localName, qName, atts);
        }
      }
      // The builder's current node is the element just started; elementNode is then cleared so it
      // is registered only once.
      addIdentityConstraint((XMLElement) docBuilder.getCurrentNode());
      elementNode = null;
    }

    lastEvent = STAG;
  }

  /**
	 * preprocess the attributes specified in the document.
	 * @param attrList SAXAttrList
	 */
  private void validateAttribute(SAXAttrList attrList)
  {
    int   i, attrLen, j, matched = 0;
    XSDAny     any = null;
    XSDAttribute attr;
    String prefix, name, value, attrNS;
    String qName, ns;
    attrLen = attrList.getLength();
    // attrDecls receives exactly one entry per document attribute so that index j matches; later
    // set(j, ...) calls replace entries in place.
    attrDecls.clear();

    int vflag = 0;
    // Copies the declarations from the type's attribute group into attrDefs, which may return a
    // reallocated array, and takes the wildcard and declaration count.
    if (attrGroup != null ) {
      // copy from attribute groups defined in schema
      attrDefs = attrGroup.copyAttrDefs(attrDefs);
      any = attrGroup.getWildcard();
      vflag = attrGroup.getVectorSize();
    }

    for (j=0; j < attrLen; j++)   {
      prefix = attrList.getPrefix(j);
      name = attrList.getLocalName(j);
      value = attrList.getValue(j);
      attrNS = attrList.getURI(j);
      if (equals(name, "xmlns") || equals(prefix, "xmlns")) {
        attrDecls.add(null);
        continue;
      }
      if (equals(attrNS, "http://www.w3.org/2001/XMLSchema-instance")) {
        attrDecls.add(null);
        continue;
      }
      attr = null;
      // attrDefs[0..matched) hold declarations already seen, and a hit is swapped to index
      // matched; for declarations [a,b,c] and document attributes c then a, the array becomes
      // [c,b,a] and then [c,a,b], with matched 2, so only b remains for the required and default
      // check.
      for (i=matched; i < vflag; i++) {
        if (attrDefs[i].getTargetNS().equals(attrNS) &&
            equals(attrDefs[i].getName(), name))   {
          attr = attrDefs[i];          // attribute matched
          attrDefs[i] = attrDefs[matched];
          attrDefs[matched++] = attr;
          break;
        }
      }
      if (attr == null)   {  // can not find attribute from attribute lists
        // An undeclared attribute falls back to the wildcard: a null lookup is an error, and
        // FAKE_NODE means the attribute is accepted without type checking.
        if (any != null && any.isMatched(attrNS) == true)  {
          XSDNode attnode = any.getMatchingAttr(schema, attrNS, name);
          if (attnode == null)  {
            attrDecls.add(null);
            error(24538, (attrNS == "" ? name : (attrNS + ":" + name)), false);
            continue;
          }
          else if (attnode == XSDConstantValues.FAKE_NODE)   {
            attrDecls.add(null);
            continue;
          }
          else attr = (XSDAttribute) attnode;
        }
      }

      // The entry is added before the null check so indices stay aligned even when the attribute
      // is rejected.
      attrDecls.add(attr);
      if (attr == null) {
        error(24535, (attrNS == "" ? name : (attrNS + ":" + name)), false);
        continue;
      }
      XSDSimpleType attrType = (XSDSimpleType) attr.getType();
      if (attrType == null) {
        attrDecls.set(j, null);
        error2(24523, value, (attrNS == "" ? name : (attrNS + ":" + name)));
        continue;
      }
      // The fixed value is compared with the canonical form of the document value, not its raw
      // text.
      if (attr.fixedVal != null) {
        if (attr.fixedVal.equals(attrType.getCanonicalForm(value)) == false)
          error2(24533, value, attr.fixedVal);
      }
      try   {
        // The type returned by validateValue replaces the declared type in attrDecls.
        attrType = (XSDSimpleType) attrType.validateValue(value, this);
      }
			catch (XSDException e) {
        // Error 24000 carries its own detail and is reported before the general invalid-value
        // error.
        if (e.getErrorId() == 24000)
          error2(24000, e.getErrorPara1(), value);
        error2(24523, value, (attrNS == "" ? name : (attrNS + ":" + name)));
      }
      catch (Exception e) {
        error2(24523, value, (attrNS == "" ? name : (attrNS + ":" + name)));
      }
      attrDecls.set(j, attrType);
    }
    // check if missing required attribute
    for (i=matched; i < vflag; i++) {
      attr = attrDefs[i];
      ns = attr.getTargetNS();
      name = attr.getName();
      prefix = getDeclaredPrefix(ns);
      qName = prefix.equals("") ? name : prefix + ":" + name;
      if (attr.isRequired() == true) {
        error(24536, (ns == "" ? name : (ns + ":" + name)), false);
      }
      else if (attr.defaultVal != null)  {
        attrDecls.add(attr.getType());
        attrList.addAttr(prefix, name, qName, attr.defaultVal, false,
                         0, ns);
      }
      else if (attr.fixedVal != null) {
        attrDecls.add(attr.getType());
        attrList.addAttr(prefix, name, qName, attr.fixedVal, false,
                         0, ns);
      }
    }
  }

  public void endElement(String uri, String localName, String qName)
  throws SAXException
  {
    // Pass-through still pops the namespace level and clears xsi:nil so they stay paired with
    // startElement.
    if (elementDepth == -1) {
      nilVal = null;
      nslen--;
      super.endElement(uri, localName, qName);
      return;
    }
    // Text since the last tag is validated only if the last event was characters; null tells chars
    // the element is empty, so defaults, fixed values or nil apply.
    if (lastEvent == CHARS)   {
      chars(charAll);
    }
    else chars(null);

    eTag(localName);
    nilVal = null;
    nslen--;
    super.endElement(uri, localName, qName);
    // The end is mirrored while a fragment is open; once eTag pops below the state where the
    // fragment began, buildNode returns to -1.
    if (buildNode > 0) {
      docBuilder.endElement(uri, localName, qName);
    }
    if (curState < buildNode){
      buildNode = -1;
    }
    elementDepth--;

 /**  validate ID constraints at end of the scope ***/

    if (elementDepth == 0) {
      try { validateIDConstraint(); }
      catch (XSDException e) { error(24506, e.getMessage(), false); }
      elementDepth = -1;
    }
    lastEvent = ETAG;
  }

  public void characters(char ch[], int start, int length)
  throws SAXException
  {
    String charCtx;
    if (elementDepth == -1) {
      super.characters(ch, start, length);
      return;
    }

    charCtx = new String(ch, start, length);
    // Zero-length chunks are skipped so they do not change lastEvent.
    if (charCtx.length() > 0)  {
      collectChars(charCtx);
      lastEvent = CHARS;
    }
    super.characters(ch, start, length);
  }

  private void collectChars(String chars)
  {
    if (lastEvent != CHARS) charAll = chars;
    else    charAll += chars;
  }

  public void setDocumentLocator(Locator locator)
  {
    this.locator = locator;
    super.setDocumentLocator(locator);
  }

  /**
   *
   * @param lergs String schemaLocation or noNamespaceSchemaLocation value
   * @param nnslocation boolean
   * @throws SAXException
   */
  void processSchemaLocation(String lergs, boolean nnslocation)
    throws   SAXException
  {
    // Splits the hint on single spaces only, so tabs and newlines are not separators; for
    // schemaLocation the tokens pair up, as "urn:a a.xsd urn:b b.xsd" gives (urn:a, a.xsd) and
    // (urn:b, b.xsd), and a namespace with no following location ends the scan.
    int lerlen = lergs.length();
    char lergsChars[] = lergs.toCharArray();
    Object schemaBuilt;
    String namespace, schemaLoc, schemaLocAlt;
    URL url;
    int w = 0;
    // The builder is created once and reused; if creation fails, the error is reported and no hint
    // is processed.
    if (xsdBuilder == null) {
      try {
        xsdBuilder = new XSDBuilder();
        xsdBuilder.setJAXP(isJAXP);
        if (entResolver != null) xsdBuilder.setEntityResolver(entResolver);
      }
      catch (Exception e) { xsdBuilder = null;
                            error(24101, lergs, false);
                            return;
      }
    }

    while (w < lerlen) {
      while (w < lerlen && lergsChars[w] == ' ') w++;
      if (w >= lerlen) break;
      int j = w;
      namespace = "";
      if (nnslocation == false) {
        while (w < lerlen) {
          if (lergsChars[w] == ' ') break;
          w++;
        }
        if (w >= lerlen) break;

        namespace = new String (lergsChars, j, (w - j));

        while (w < lerlen && lergsChars[w] == ' ') w++;
        if (w >= lerlen) break;
      }
      j = w;
      while (w < lerlen) {
        if (lergsChars[w] == ' ') break;
        w++;
      }
      schemaLocAlt = new String (lergsChars, j, (w - j));
      schemaLoc = schemaLocAlt;
      // The location is resolved against baseUrl when set; if that URL is malformed, schemaLoc
      // keeps the raw text.
      try {
        if (baseUrl != null) url = new URL(baseUrl, schemaLocAlt);
        else url = new URL(schemaLocAlt);
        schemaLoc = url.toString();
      }
			catch (MalformedURLException me) {
      }
      try   {
        schemaBuilt = null;
        InputSource inSource;

        // A location starting with "#" names a schema inside the current document, read from the
        // DocumentBuilder held in the XML properties.
        if (schemaLocAlt.startsWith("#")) {
          XMLDocument doc = null;
          DocumentBuilder dom = getDocumentBuilder();
          if (dom != null) doc = dom.getDocument();
          if (doc != null)
            schemaBuilt =
                 xsdBuilder.build(doc, schemaLocAlt, namespace, baseUrl);
          else err.error2(24101, 1, namespace, schemaLocAlt);
        }
        else if (entResolver != null) {
          // schemaLocation always resolved relative to relative URI
          if (isJAXP)
            inSource = entResolver.resolveEntity(null, schemaLoc);
          else {
 // first try original location
            inSource = entResolver.resolveEntity(null, schemaLocAlt);
            if (inSource == null  &&
                schemaLocAlt.equals(schemaLoc) == false) {
              inSource = entResolver.resolveEntity(null, schemaLoc);
            }
          }
          if (inSource != null)
            schemaBuilt = xsdBuilder.build(inSource);
        }
        // Without a resolver result, the schema is built from the URL, which throws on an
        // unparseable location and lands in the catch below.
        if (schemaBuilt == null)
          schemaBuilt = xsdBuilder.build(namespace, (new URL(schemaLoc)));
        // The loaded schema is installed as non-fixed, which also ends pass-through mode.
        if (schemaBuilt != null)
          setXMLSchema((XMLSchema)schemaBuilt, false);
      }
			catch (Exception e1) {
        // Any failure while reporting the load error is dropped so the remaining hints are still
        // processed.
        try // fail load schema
          {
             err.setException(e1);
             err.error2(24500, 1, namespace,
                        schemaLocAlt);
          }
          catch (Exception e2) { }
        }
       }
    }

//Hook to get DocumentBuilder if exits in XMLProperties

  DocumentBuilder getDocumentBuilder()
  {
    // Returns the builder stored under the property key, or null when no properties are set.
    if (xmlProp != null) {
      return (DocumentBuilder) xmlProp.
        getXMLProperty("oracle.xdo11g.parser.DocumentBuilder");
    }
    return null;
  }
  private void sTag(String lName, String uri, String typeName,
                    int errorId)
  {
    XSDNode node;
    int   index, pos;

    // Inside a fake state, a lax parent still tries a global declaration and then xsi:type;
    // otherwise another fake state with the same tag is pushed, so the whole subtree keeps that
    // mode.
    if (state.isFake() == true)   {
      if (equals(state.tag, "lax")) {
        XSDElement elem;
        elem = schema.getElement(uri, lName);
        if (elem != null) {   // success
          pushState(elem, lName, typeName);  // elem, elem, type
          return;
        }
        if (typeName != null) {
          node = getXsiType(typeName);
          if (node != null) {
            pushState(node, lName, null);
            return;
          }
        }
      }
      pushState(FAKE_NODE, state.tag, null);
      return;
    }

    // The current group has reached its maximum (status 20), so any further child is unexpected
    // and gets an error state.
    if (state.isDone() == true) {
      error(errorId, lName, false);
      pushState(FAKE_NODE, _error, null);
      return;
    }

    if (state.pathTable != null) {
      // The key holds the element's namespace and local name; the path table maps it to candidate
      // positions, and if none is found the wildcard positions are used, filtered by namespace in
      // eligible.
      keyName = QxNameHash.create(uri, lName, "", lName);
      /* find key name, esp for single item */
    for (;;) {
        int[] path = (int[]) state.pathTable.get(keyName);
        if (path == null) {  // XSD_ANY
          path = (int[]) state.pathTable.get(anyName);
          index = state.eligible(path, uri);
        }
        else   index = state.eligible(path, null);

        if (index > -1) {
          // getBranch maps a position to an item of this group; while that item is itself a group
          // (node type 5), a group state is pushed and the search descends until the particle is
          // reached.
          for (;;) {
            pos = state.getBranch(index);
            node = state.getItem(pos);
            if (!node.isNodeType(5)) break;
            pushGroup((XSDGroup) node, state.getOffset(pos));
          }
          break;
        }
        // If the name fits nowhere here but this nested group is already satisfied, it is popped
        // and the search retries in the enclosing group.
        if (curState > 1 && state.isNestedGroup()  &&
            state.isAccepted() == true) {
          state = popState(false);
          continue;
        }
        error(errorId, lName, false);
        pushState(FAKE_NODE, _error, null);
        return;
      }
    }
    else {
     /* opened node, not have been top group yet */
      if (curState != 0) {
        error(errorId, lName, false);
        pushState(FAKE_NODE, _error, null);
        return;
      }
      node = state.curItem();
    }
    // At the top level, rootElement overrides the wildcard, then rootType, then rootNode.
    if (curState == 0) { // top elements
      if (rootElement != null) {
      String rootNS = rootElement.getNamespaceURI();
      String rootLname = rootElement.getLocalPart();
      if (rootNS == null) rootNS = "";
      node = schema.getElement(rootNS, rootLname);
      if (node == null) {
        error(24002, rootLname, false);
        pushState(FAKE_NODE, _error, null);
        return;
        }
      }
      else if (rootType != null) {
        String rootNS = rootType.getNamespaceURI();
        String rootLName = rootType.getLocalPart();
        if (rootNS == null) rootNS = "";
        node = (XSDNode) schema.getType(rootNS, rootLName);
        if (node == null) {
          error(24538, rootLName, false);
          pushState(FAKE_NODE, _error, null);
          return;
        }
      }
      else if (rootNode != null) {
          node = rootNode;
      }
    }

    // getMatchingNode resolves the particle to a declaration; at the top level only, an xsi:type
    // can stand in for a missing one.
    XSDNode child2 = node.getMatchingNode(schema, uri, lName);
    if (child2 == null && curState == 0 && typeName != null)
      child2 = getXsiType(typeName);
   if (child2 == null) {
      if (node instanceof XSDAny)
        error(24538, lName, false);
      else error(errorId, lName, false);
      pushState(FAKE_NODE, _error, null);
      return;
    }
   else if (child2 == FAKE_NODE) {
      // A wildcard returning FAKE_NODE makes its processContents the fake state's tag, which sTag
      // and getCurrentMode read for the subtree.
      lName = ((XSDAny)node).processContents;
    }
    pushState(child2, lName, typeName);
    return;
  }

  private void chars(String cData) throws SAXException
  {
    // lexicalValue stays null unless a simple value validates below.
    lexicalValue = null;

    if (cData != null && nilVal == "true") {
      error(24062, lastNodeName, false);
    }

    // Empty content: a nilled element is marked done with no value check; otherwise the default,
    // or else the fixed value, is substituted and sent downstream as characters.
    if (cData == null)   {
      if (nilVal == "true") {
        state.status = 20;
        return;
      }
       if (state.defaultVal == null) {
        if (state.fixedVal != null)
          cData =  state.fixedVal;
      }
      else cData = state.defaultVal;
      if (cData != null) {
        super.characters(cData.toCharArray(), 0, cData.length());
      }
      else cData = "";
    }

    if (state.isFake() == true)
      return;
    // Content 13 only compares the fixed value, with no type check.
    if (state.content == 13) {
      if (state.fixedVal != null &&
          state.fixedVal.equals(cData) == false)
        error2(24533, cData, state.fixedVal);
      return;
    }
    // Content 11 is what pushState sets for simple types; the fixed value is compared with the raw
    // text before canonicalization.
    if (state.content == 11
        && state.status != 20) {
      if (state.fixedVal != null &&
          state.fixedVal.equals(cData) == false)
        error2(24533, cData, state.fixedVal);
      XSDSimpleType type = (XSDSimpleType)(state.getSimpleType());
      if (type == null)
        error2(24525, cData, lastNodeName);
      try   {
        type.validateValue(cData, this);
        // lexicalValue keeps the whitespace-processed text, and cData becomes the canonical form
        // that is mirrored to the identity DOM.
        lexicalValue = type.processWS(cData);
        cData = type.getCanonicalForm(cData);
      }
      catch (XSDException e1)   {
        if (e1.getErrorId() == 24000)
          error2(24000, e1.getErrorPara1(), lastNodeName);
        error2(24525, cData, lastNodeName);
      }
      catch (Exception e2) {
        error2(24525, cData, lastNodeName);
      }
    }
    else   {
      // Any other content accepts only whitespace-only text, which returns before mirroring or
      // marking done.
      if (cData == null  ||  cData.trim().equals(""))
        return;
      error2(24525, cData, lastNodeName);
    }

    if (buildNode > 0) {
      docBuilder.characters(cData.toCharArray(), 0, cData.length());
    }
    // Status 20 marks the simple content as complete.
    state.status = 20;
    return;
  }

  private void eTag(String lname) {
    String tag;
    boolean exception = false;

    // Error states are popped without counting an occurrence in the parent; other fake states go
    // through popState, so the parent counts them.
    if (state.isFake() == true) {
      if (equals(state.tag, _error))
        state = pop();        // error item poped
      else
        state = popState(false);
      return;
    }
    // Pops nested-group states (null tag) up to the state for this tag; if any popped state is not
    // accepted, the matching state is forced to 19 so its parent still counts the occurrence, and
    // a different tag stops the loop as a mismatch.
    for (;;) {
      tag = state.tag;
      exception = (exception == true || state.isAccepted() == false);
      if (exception && equals(tag, lname) == true)
        state.status = 19;
      else if (tag != null && equals(tag, lname) == false) {
        exception = true;
        break;
      }
      state = popState(false);
      if (equals(tag, lname)) break;
    }
    // Then leaves enclosing nested groups that have reached their maximum.
    while (state.isNestedGroup() && state.isDone()) // for exit of nested group
      state = popState(false);
    // Passing true makes sendError reset the state's status to 17, so it is recomputed on the next
    // check.
    if (exception) error(24521, lname, true);
    return;
  }

  /**
   * Pops one state; if it was accepted, the parent's count for the item at its cursor goes up, and
   * the parent's status is recomputed; popping continues while the parent is a nested group that
   * is done.
   */
  private State popState(boolean error)   {
    while (curState >= 0) {
      boolean done;
      done = state.isAccepted();
      state = pop();
      if (done)
        state.numOccur[state.cur]++;
      state.setStatus();
      if (!(state.isDone() && state.isNestedGroup())) break;
    }
    return state;
  }

  /**
   * The prefix is resolved through the in-scope bindings, and an unbound prefix is reported with
   * the namespace taken as "".
   */
  private XSDNode getXsiType(String typeName) {
    typeName = typeName.trim();
    String prefix = getPrefix(typeName);
    String namespace = resolve(prefix);
    String name = getName(typeName);
    return schema.getType(namespace, name);
  }

  /**
   * A nested group state shares the element, type, content, path table, element list and level
   * table of its parent, with a null tag, an offset base position and a level one deeper.
   */
  private void pushGroup(XSDGroup aGroup, int offset)  {
    State last = state;
    state = push();
    state.elemNode = last.elemNode;
    state.typeNode = last.typeNode;
    state.set(aGroup, null, last.content);
    state.nullable = false;
    state.fixedVal = null;
    state.defaultVal = null;
    state.basePosition = last.basePosition + offset;
    state.pathTable = last.pathTable;
    state.level = last.level + 1;
    state.viLevel = last.viLevel;
    state.elemList = last.elemList;
    return;
  }

  /**
   * parentNode is captured before push, while state still refers to the parent.
   */
  private boolean pushState(XSDNode node, String name, String typeName)
  {
    int content = 21;
    attrGroup = null;
    if (curState == 0) parentNode = null;
    else parentNode = state.elemNode;
    state = push();
    state.elemNode = null;

    // Fake states, and every state below the top one when deep validation is off, carry no type
    // and are skipped by the checks.
    if (node == FAKE_NODE || (deep == false && curState > 1)) {
      state.typeNode = null;
      state.set(FAKE_NODE, name);
      return true;
    }
    else {
      if (node.nodeType == 3) {
        XSDElement elem = (XSDElement) node;
        elementNode = elem;
        if (elem.isAbstract())
          error(24060, name, false);
        state.elemNode = elem;    //element identity constraint checking
        // The element's property bits are joined with its type's, and two of them decide whether
        // an xsi:type may substitute for the declared type.
        BitSet eProp = (BitSet) node.getProperties().clone();
        state.nullable = elem.isNillable();
        state.fixedVal = elem.fixedVal;
        state.defaultVal = elem.defaultVal;
        node = (XSDNode) elem.getType();
        eProp.or(node.getProperties());
        if (nilVal != null && state.nullable == false)
          error(24061, name, false);
        if (typeName != null) {
          XSDNode node2 = getXsiType(typeName);
          if (node2 == null)
            error(24065, typeName, false);
          else if (!node2.isSubstitutableFor(node,
                    eProp.get(2),
                    eProp.get(1)))
                           error2(24540, typeName, node.getName());
          else  node = node2;
        }
      }
      // For a complex type the state takes its content kind and model group, and its attribute
      // group is left for validateAttribute.
      if (node.isNodeType(1))   {
        XSDComplexType ctype;
        state.typeNode = node;
        ctype = (XSDComplexType) node;
        if (ctype.isAbstract())
          error(24011, name, false);
        content = ctype.content;
        attrGroup = ctype.getAttrGroup();
        node = ctype.getGroup();
      }
      else if (node.isNodeType(2)) {
        state.typeNode = node;
        if (((XSDSimpleType) node).isAbstract())
          error(24011, name, false);
        // A simple type is wrapped in the shared single-item group and marked with content 11,
        // which chars checks.
        content = 11;
        simpleTypeGroup.setParticleNode((XSDParticleNode) node, 0);
        node = simpleTypeGroup;
      }

      // By this point node is the type's model group, so the cast applies to element, complex-type
      // and simple-type paths alike.
      state.set((XSDGroup) node, name, content);
      return true;
    }
  }

  private State pop()
  {
    // Callers assign the returned state to state, keeping it in step with curState.
    return st[--curState];
  }
  private State push()
  {
    State[] old;
    curState++;
    // The stack doubles on overflow, 50 to 100 for example, copying the live states and allocating
    // new ones for the free slots.
    if (curState == stateMax) {  // expansion
      old = st;
      st = new State[2*stateMax];
      stateMax <<= 1;
      System.arraycopy(old, 0, st, 0, curState);
      for (int i=curState; i < stateMax; i++) st[i] = new State();
    }
    state = st[curState];
		// Reused State objects are cleared of value constraints so a previous element's fixed or
		// default value cannot carry over.
		state.fixedVal = null;
		state.defaultVal = null;
		state.nullable = false;
    return state;
  }

	/**
	 * Resolves the namespace prefix of a QName value against the current
	 * namespace context and stores the QName, its namespace URI and its
	 * local name in the given data value.
	 * @param qName QName value to be checked
	 * @param dataValue data value receiving the resolved QName
	 */

  void checkQName(String qName, XSDDataValue dataValue)   {
    // Splits at the last colon and resolves the prefix in the current namespace context, as
    // resolve does.
    String prefix = getPrefix(qName);
    String name  = getName(qName);
    String ns = resolve(prefix);
    dataValue.setQNameValue(qName,  ns, name);
  }

	/**
	 * Checks that the passed in value of an <code>ID</code> has not
	 * already been used.  If it hasn't, an entry for it is added to the
	 * ID table; otherwise a validation error is reported.
	 * @param key proposed ID value being checked
	 */

  void checkID(String key)
  {
    if (idTable == null) idTable = new HashMap();
    // An entry left by an earlier IDREF maps to null, so a forward reference is filled in here
    // instead of counted as a duplicate.
    if (idTable.get(key) == null)
      idTable.put(key, key);
    else error(24071, key, false);
  }

  /**
   * Records a reference only when the value is absent, so an ID already declared keeps its
   * non-null entry.
   */
  void addIDRef(String key) {
    if (idTable == null) idTable = new HashMap();
    if (idTable.containsKey(key) == false)
      idTable.put(key, null);
  }

    /**
     * Returns the text before the last colon, or "" with no colon: "a:b" gives "a", while getName
     * gives "b".
     */
    private String getPrefix(String s)  {
    int i;
    int len = s.length();
    if ((i = s.lastIndexOf(':')) <0) return "";
    else return s.substring(0, i);
  }

  private String getName(String s)  {
    int i;
    int len = s.length();
    if ((i = s.lastIndexOf(':')) < 0) return s;
    else return s.substring(i+1, len);
  }

  String getDeclaredPrefix(String uri)
  {
    if (uri == null || uri.equals("")) return "";
    HashMap nsBinding;
    for (int slen = nslen; slen >= 0; slen--) {
      nsBinding = (HashMap) nsDecl.elementAt(slen);
      if (nsBinding.containsKey(uri)) {
        Iterator iter =  nsBinding.keySet().iterator();
        while (iter.hasNext()) {
          String prefix = (String) iter.next();
          if (uri.equals(nsBinding.get(prefix)))
            return prefix;
        }
      }
    }
    // Generates prefixes ns0, ns1 and so on, taking the first not bound at any level and binding
    // it to uri in the innermost map; if ns0 is taken, ns1 is used.
    int i = 0;
    do {
      String key = "ns" + String.valueOf(i);
      String value =  null;
      for (int slen = nslen; slen >= 0; slen--) {
        nsBinding = (HashMap) nsDecl.elementAt(slen);
        value = (String) nsBinding.get(key);
        if (value != null) break;
      }
      if (value == null) {
        nsBinding = (HashMap) nsDecl.elementAt(nslen);
        nsBinding.put(key, uri);
        return key;
      }
      i++;
    } while (true);
  }

  /**
	 * Expands a namespace prefix into a URI.
	 * @param  prefix A prefix value
	 */

  public String resolve(String prefix) {
    String uri;
    int slen;
    HashMap nsBinding;

    // xml and xmlns are fixed; other prefixes are looked up from the innermost binding outward, an
    // unbound empty prefix gives "", and any other unbound prefix is reported and also gives "".
    if (prefix == null) prefix = "";
    if (prefix.equals("xml")) {
      return "http://www.w3.org/XML/1998/namespace";
    }
    if (prefix.equals("xmlns")) {
      return "http://www.w3.org/2000/xmlns/";
    }
    for (slen = nslen; slen >= 0; slen--) {
      nsBinding = (HashMap) nsDecl.elementAt(slen);
      uri = (String) nsBinding.get(prefix);
      if (uri != null) return uri;
    }
    if (prefix == "") return "";
    error(24129, prefix, false);
    return "";
  }

  XSDDataValue getDataValue()
  {
    return dataValue;
  }

  public String getLexicalValue()
  {
    return lexicalValue; // lexical value normalized by whiteSpace facets
  }

 /*** identity constraint processing block ***/

  void addIdentityConstraint(XMLElement xmlElem)
  {
    // Registers the DOM element only if its name matches the pending declaration; each of its
    // identity constraints gets a table keyed by expanded name, created on first use.
    if (equals(xmlElem.getNodeLocalName(), elementNode.name) == false)
      return;
    XSDIdentity[] IDset = (XSDIdentity[]) elementNode.getIdentities();
    int num = elementNode.getNIdentities();
    if (IDset == null) return;
    if (idConstraints == null) idConstraints = new Hashtable();
    for ( int i = 0; i<num; i++){
      String name = IDset[i].getExpandedName();
      if (name == "") {
         error(24000, "Identity constraint name missing", false);
      }
      else {
        XSDIdConstraintTable idc =
         (XSDIdConstraintTable) idConstraints.get(name);
        if (idc == null) {
          idc = new XSDIdConstraintTable(IDset[i]);
        }
        idc.addElement(xmlElem);
        idConstraints.put(name, idc);
      }
    }
  }

  private void validateIDConstraint() throws XSDException
  {
    // Every entry still mapped to null is a reference to an ID never declared in the document.
    if (idTable != null && idTable.containsValue(null)) {
      Set keys = idTable.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {
        String key = (String) iter.next();
        if (idTable.get(key) == null)
          error(24070, key, false);
      }
    }

    if (idConstraints == null) return;
    String name;
    XSDIdConstraintTable entry;
    Enumeration id_t = idConstraints.keys();
    // Each table checks its own collected elements first, so the key tables are ready before any
    // key reference is checked against them.
    while ( id_t.hasMoreElements()) {
      name = (String) id_t.nextElement();
      entry = (XSDIdConstraintTable) idConstraints.get(name);
      entry.validateIdConstraints();
    }

    Enumeration values = idConstraints.elements();

    while (values.hasMoreElements()){
      entry = (XSDIdConstraintTable) values.nextElement();
      // Node type 24 tables are matched against the table named by their refer value; a missing
      // name throws, and endElement reports it as 24506.
      if ( entry.definition.getNodeType() == 24 ) {
        String refer = entry.definition.getRefer();
        if ( refer == null )
          throw new XSDException("Empty key reference");
        XSDIdConstraintTable keys = (XSDIdConstraintTable) idConstraints.get(refer);
        if ( keys == null )
          throw new XSDException("Reference to null keys");
        entry.validateKeyref(keys);
      }
    }
  }

  /**
   * Matching state for one element or nested model group; status 17 means not yet computed, 18
   * below a minimum, 19 acceptable, and 20 at its maximum, as nodeStatus and isDone use them.
   */
  private class State
  {
    String     tag;              /* element with state */
    int numSize = 20;
    /**
     * Occurrence count per item of the group; cur is the item cursor that popState increments.
     */
    int[] numOccur = new int[numSize];
    int          cur, status;    /* group and its current status */
    int        length;        /* current items currently processed */
    /**
     * basePosition is where this group's items start in the top group's position numbering; level
     * is the nesting depth compared against viLevel.
     */
    int basePosition, level;
    byte[] viLevel;
    HashMap pathTable;
    FastVector elemList;
    XSDElement elemNode;
    XSDNode typeNode;
    XSDNode   group;
    int content, order;
    boolean nullable;
    String fixedVal, defaultVal;

    /**
     * Resets the cursor and counts and, for a top group, installs its path table and position
     * data; for a nested group pushGroup overwrites those fields right after.
     */
    void set(XSDGroup group, String elem, int content)
    {
      tag = elem;
      cur = 0;
      this.content = content;
      status = 17;
      this.group = group;
      order = group.order;
      length = group.length();
      if (numOccur.length < length)  numOccur = new int[length+10];
      for (int i=0; i < length; i++) numOccur[i] = 0;
      if (group.topGroup) {
        pathTable = group.pathTable;
        viLevel = group.viLevel;
        elemList = group.elemList;
        basePosition = 0;
        level = 1;
      }
    }

    /**
     * Used for fake and base states: counts and length are left unchanged.
     */
    void set(XSDNode group, String elem) {
      tag = elem;
      status = 17;
      this.group = group;
    }

    boolean isTopGroup()
    {
      if (group.isNodeType(5)) {
        return ((XSDGroup)group).topGroup;
      }
      return false;
    }

    /**
     * Steps the cursor past an item named "#xmlAttr" and returns the item only if it is a simple
     * type (node type 2).
     */
    XSDNode getSimpleType()
    {
      XSDNode node = curItem();
      if (node.name == "#xmlAttr") {
        cur++;
        node = curItem();
      }
      return (node.isNodeType(2))?
         node : null;
    }

    XSDNode curItem()
    {
      if (group instanceof XSDGroup) {
        return (XSDNode) ((XSDGroup)group).item(cur);
      }

      else return group;
    }

    XSDElement getElementNode()
   {
     return elemNode;
   }

   XSDNode getTypeNode()
   {
     return typeNode;
   }
    String getCurrentMode()
    {
      if (group != FAKE_NODE)
          return "strict";
      return tag;
    }

    boolean isFake()
    {
      return (group == FAKE_NODE);
    }

    boolean isNestedGroup()
    {
      return (tag == null);
    }

    boolean isDone() {
      return (status == 20);
    }

     int curStatus()
   {
     return nodeStatus(cur);
   }

  boolean isCurDone() {
    return (nodeStatus(cur) == 20);
  }

  /**
   * A status still at 17 is computed first, so callers do not need to call setStatus themselves.
   */
  boolean isAccepted() {
    if (status == 17) {
      setStatus();
    }
    return (status == 19 || status == 20);
  }

  /**
   * Also moves the cursor to pos, which sTag relies on before pushing the matched item.
   */
  XSDNode getItem(int pos) {
    if (group instanceof XSDGroup) {
      cur = pos;
      return (XSDNode) ((XSDGroup)group).item(pos);
    }
    else return group;
  }

  /**
   * Returns the first position in path that this group can take now, or -1; it filters wildcards
   * by namespace, needs viLevel at or below this level, and maps the position to item p.
   */
  int eligible(int[] path, String nsUri) {
    int p, i, j;
    int itemStatus;
    if (path == null) return -1;
    for (i=0; i < path.length; i++) {
      j = path[i];
      if  ((nsUri == null             // not check namespace
          || ((XSDAny)elemList.elementAt(j)).isMatched(nsUri))) {
         if (viLevel[j] <= level) {
           p = getBranch(j);
           if (p >= 0) {
              itemStatus = nodeStatus(cur);
              // The common case: the name matches the item at the cursor and that item has not
              // reached its maximum.
              if (p == cur && itemStatus != 20) // most probably
                return j;
              switch (order) {
              // Order 0 moves the cursor forward only past items already acceptable; with a
              // satisfied item at 0 and p at 1, the cursor steps to 1 and the match succeeds.
              case 0:
                while (nodeStatus(cur) >= 19) {
                  if (cur >= p) break;
                  cur++;
                  if (p == cur) return j;
                }
                break;
              case 1:
                // Order 1 accepts only while the group is untouched, status 17.
                if (status == 17) return j;
                break;
              case 2:
                // Order 2 rejects an untouched group, an item at the cursor below its minimum, or
                // an item p already seen; otherwise it accepts.
                if (status == 17) break;
                if (itemStatus < 19 || numOccur[p] != 0) break;
                return j;
              }
           }
         }
      }
    }
    return -1; // off the group
  }


  int getOffset(int aCursor)
  {
    return ((XSDGroup)group).getOffset(aCursor);
  }
  int getBranch(int aCursor)   {
    // Positions before this group's base belong to an enclosing group.
    if (aCursor < basePosition) return -1;
    return ((XSDGroup)group).getBranch(aCursor - basePosition);
  }

  void setStatus()
  {
    int order;
    order = 0;
    int i;

    if ((group instanceof XSDGroup))
      order = ((XSDGroup)group).order;

    switch (order) {
        // Order 0 scans from the cursor: 18 if any item is below its minimum, else 19 if any is
        // not at maximum, else 20; for a maxed item followed by an optional unused one, the result
        // is 19.
        case 0:
          status = 20;
          for (i = cur; i < length; i++)   {
            switch (nodeStatus(i))
              {
                case 18:
                status = 18;
                break;
                case 19:
                status = (status == 20)? 19 : status;
                break;
              }
          }
          break;

          case 1:
         // Order 1 on an untouched group gives 20 if any item is at maximum, else 19 if any is
         // acceptable, else 18; once started, it takes the current item's status.
         if (status == 17) {
           status = 18;
           for (i = 0; i < length; i++) {
             switch (nodeStatus(i)) {
                case 19:
                status = (status == 18)? 19 : status;
                break;
                case 20:
                status = 20;
                break;
             }
           }
         }
         else status = nodeStatus(cur);
         break;

         case 2:
         // Order 2 uses the same rule as order 0, but over all items.
         status = 20;
         for (i = 0; i < length; i++)   {
            switch (nodeStatus(i))
              {
                case 18:
                status = 18;
                break;
                case 19:
                status = (status == 20)? 19 : status;
                break;
              }
          }
          break;
       default:
         status = 20;
       }
    }

  /**
   * A group item at its maximum is 20, an optional item 19, one below its minimum 18, otherwise
   * 19; a single particle is compared with its own bounds, and anything else counts as 20.
   */
  int nodeStatus(int index)
  {
    int n;
    n = numOccur[index];
    if (group instanceof XSDGroup)   {
      if (n >= ((XSDGroup)group).maxOccurs(index)) return 20;
      if ( ((XSDGroup)group).isOptional(index)) return 19;
      if (n < ((XSDGroup)group).minOccurs(index)) return 18;
      return 19;
    }
    if (group instanceof XSDParticleNode) {
      if (n < ((XSDParticleNode)group).getMinOccurs()) return 18;
      if (n < ((XSDParticleNode)group).getMaxOccurs()) return 19;
    }
    return 20;
  }
  }

  /**
   * -1 for pass-through; otherwise the number of validated open elements, with 0 between
   * documents.
   */
  private int elementDepth = -1;
  private XSDElement parentNode;
  private int lastEvent;
  private QName keyName, anyName;
  private XSDDataValue  dataValue;
  private String lexicalValue;
  private XSDGroup simpleTypeGroup;
  /**
   * Attribute group of the latest complex type pushed, cleared by every pushState, and read by
   * startElement and validateAttribute.
   */
  private  XSDAttrGroup attrGroup;   // current attributes group
  private XSDAttribute[] attrDefs;   // expanded from attributeGroups referenced
  private ArrayList attrDecls;   // local attribute required
  private String xsiNS;
  private DocumentBuilder docBuilder;
  private boolean internalDOM;
  /**
   * Stack index where the identity-constraint DOM fragment began, or -1 when none is open.
   */
  private int buildNode;
  static final int STAG = 1;
  static final int ETAG = 2;
  static final int CHARS = 3;
  static final String _error = "error";
  
  /**
   * Reports a one-parameter error; a true status also resets the current state's status, and when
   * DOM error reporting is on, the message is flushed against para1.
   */
  private void error(int errorId, String para1, boolean status)
  {
    sendError(errorId, err.getMessage1(errorId, para1), status);
    if (err.getDOMErrorOption()) sendDOMError(err.getMessage1(errorId, para1), para1);
  }

  /**
   * Same as error, but the DOM error is attached to the second parameter.
   */
  private void error2(int errorId, String para1, String para2)
  {
    sendError(errorId, err.getMessage2(errorId, para1, para2), false);
    if (err.getDOMErrorOption()) sendDOMError(err.getMessage2(errorId, para1, para2), para2);
  }

  private void sendError(int errorId, String message, boolean status)
  {
    // Status 17 forces the current state's status to be recomputed on its next acceptance check.
    if (status == true) state.status = 17;
    if (locator != null) err.setLocator(locator); 
    err.error(errorId, 1, message);
    // Error 24506 comes from the end-of-document ID checks, so the line and column information is
    // reset after it is sent.
    if (errorId == 24506) err.resetLineColInfo(); // reset locator line:col info for Schema error
  }

  private void sendDOMError(String message, String errNode)
  {
    if (locator != null) {
      err.setLocator((DOMLocator) locator);
      err.flushNodes(message, errNode);
    }
  }

  /**
   * Null-safe comparison: two nulls are equal, and a single null matches nothing.
   */
  private boolean equals(String str1, String str2)
  {
    if (str1 == null && str2 == null) return true;
    if (str1 == null || str2 == null) return false;
    return str1.equals(str2);
  }
}
