/*
 * Builds binary-XML property metadata from an XML Schema whose declarations carry CSX annotations
 * (typeID, propertyID, kidList, kidNum). getSchemaNodes parses the schema from one reader, several
 * readers or a URL and returns one schema node per target namespace; for a URL it hands the work
 * to BinXMLSchemaAnnotationBuilder instead. processSystemLevelAnnotations then turns simple types,
 * complex types, attributes and elements into BinXMLProperty objects and registers them in the
 * shared BinXMLSchema, after which typed elements inherit kid lists and redundant kid-number maps
 * are dropped. The setters, above all setBinXMLSchema, must run before
 * processBinXMLSchemaAnnotations, since almost every step reads or writes that schema.
 */
package oracle.xdo11g.binxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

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
import oracle.xdo11g.parser.schema.XSDNode;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLParseException;
import oracle.xdo11g.util.XMLError;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

class BinXMLSchemaAnnotator implements XSDConstantValues, BinXMLConstants {

	/**
	 * Schema sources, checked in this order by getSchemaNodes: reader wins over readers, which
	 * wins over schemaurl; schemaurl is also passed as the base URL when a single reader is
	 * parsed.
	 */
	URL schemaurl;
	Reader reader;
	Reader readers[];
	/**
	 * Set only on the single-reader path, so on the readers and URL paths
	 * processBinXMLSchemaAnnotations returns whatever an earlier call left here, or null.
	 */
	XMLDocument root = null;
	BinXMLProperty rootprop = null;
	String rootprefix;
	/**
	 * init and reset both restore these counters to 0 and 101.
	 */
	int propId = 0;
	int typeId = 101;
	private static int DEFAULT_COMPLEX_TYPE_ID = 47;
	private static int UNDEFINED_COMPLEX_TYPE_ID = -99;
	BinXMLSchema bxschema;
	EntityResolver entResolver;
	XMLError err;
	BinXMLMetadataProvider metaProvider;
	boolean debug = false;

	void setXMLError(XMLError e)
	{
		this.err = e;
	}
	
	void setEntityResolver(EntityResolver er) {
		this.entResolver = er;
	}

	void setBinXMLSchema(BinXMLSchema schema) {
		this.bxschema = schema;
	}

	void setSchemaURL(URL url) {
		this.schemaurl = url;
	}

	void setSchemaReader(Reader r) {
		this.reader = r;
	}

	void setSchemaReaders(Reader readers[]) {
		this.readers = readers;
	}

	void init() {

		propId = 0;
		typeId = 101;
	}
	void reset(){
		propId = 0;
		typeId = 101;
	}
	void setDebugMode(boolean debug){
		this.debug = debug;
	}
	boolean getDebugMode(){
		return this.debug;
	}

	void setMetadataProvider(BinXMLMetadataProvider sp) {

		this.metaProvider = sp;
	}

	/**
	 * Returns null when no schema nodes could be produced; otherwise registers all properties into
	 * bxschema as a side effect and returns the parsed root document.
	 */
	XMLDocument processBinXMLSchemaAnnotations(String targetNSs[])
			throws XSDException, IOException, SAXException, XMLParseException,
			BinXMLException {

		XMLSchemaNode schemaNodes[] = getSchemaNodes(targetNSs);
		if (schemaNodes == null)
			return null;

		processSystemLevelAnnotations(schemaNodes);

		return root;

	}

	/**
	 * Returns the 1-based index of the single CSX encodingType text within ENCODING_TYPES, e.g.
	 * text equal to ENCODING_TYPES[2] yields 3; returns -1 when the element is absent, appears
	 * more than once, or matches no entry.
	 */
	private int generateCSXEncodingTypeID(XMLElement csxAnno) {

		NodeList nl = csxAnno.getElementsByTagNameNS(
				"http://xmlns.oracle.com/2004/CSX",
				"encodingType");

		if ((nl == null) || (nl.getLength() == 0))
			return -1;

		if (nl.getLength() > 1) {
			return -1;
		}

		XMLElement e = (XMLElement) nl.item(0);
		String encType = e.getText();

		for (int i = 0; i < BinXMLConstants.ENCODING_TYPES.length; i++) {
			if (BinXMLConstants.ENCODING_TYPES[i].equals(encType)) {
				return i + 1;
			}
		}

		return -1;
	}

	/**
	 * Types are registered before attributes and elements so that element processing can find
	 * complex-type properties through locateProperty; the two passes at the end need every
	 * property to be registered first.
	 */
	private void processSystemLevelAnnotations(XMLSchemaNode[] schemaNodes) {
		for (int i = 0; i < schemaNodes.length; i++) {
			processAnnotatedSimpleTypeSet(schemaNodes[i]);

		}
		for (int i = 0; i < schemaNodes.length; i++) {
			processAnnotatedComplexTypeSet(schemaNodes[i]);
		}
		
		for (int i = 0; i < schemaNodes.length; i++) {
			processAnnotatedAttributeSet(schemaNodes[i]);
		}
		for (int i = 0; i < schemaNodes.length; i++) {
			processAnnotatedElementSet(schemaNodes[i]);
		}

		assignKidsVec2ElemBasedOnType();
		resolveKidNumMap();
		
	}

	/**
	 * A kid-number map is dropped when it has one entry or when every value equals the first,
	 * since one kid number then serves all parents. E.g. values {3,3,3} give sameValueCount 3
	 * equal to size 3, so the map is cleared; {3,5} gives 1 and the map stays.
	 */
	private void resolveKidNumMap() {
		Vector props = (Vector) bxschema.getBinXMLProperties();
		for (int i = 0 ; i < props.size(); i++){
			BinXMLProperty prop = (BinXMLProperty)props.get(i);
			prop.getKidNum();
			HashMap kidNumMap = prop.getKidNumMap();
			if (kidNumMap != null){
				if (kidNumMap.size() == 1){
					prop.setKidNumMap(null);

				}else{
					Iterator it = kidNumMap.values().iterator();
					short v = ((Short)it.next()).shortValue();
					int sameValueCount = 1;
					while(it.hasNext()){
						short v2 = ((Short)it.next()).shortValue();
						if (v2 == v)
							sameValueCount++;
					}
					if (sameValueCount == kidNumMap.size())
						prop.setKidNumMap(null);
				}
			}	
		}
		
	}

	/**
	 * An element that still has no kid list but has a complex type borrows the kid list and
	 * kid-number map of that type's registered property; if the type has no property and the
	 * element is a ref, it borrows from the non-ref property with the same QName instead.
	 */
	private void assignKidsVec2ElemBasedOnType() {
		Vector props = (Vector) bxschema.getBinXMLProperties();
		for (int i = 0; i < props.size(); i++) {
			BinXMLProperty p = (BinXMLProperty) props.get(i);
			if (p.getXSDNode() instanceof XSDElement) {
				Vector kids = p.getKidProperties();
				XSDNode typeNode = p.getTypeNode();
				if ((kids == null) && (typeNode != null)
						&& (typeNode instanceof XSDComplexType)) {

					BinXMLProperty ct = bxschema.locateProperty(typeNode);

					if (ct != null) {
						p.setKidProperties(ct.getKidProperties());
						p.setKidNumMap(ct.getKidNumMap());						
					} else {
						// let's look for all the ref-defed elements
						if (p.getXSDNode().getRefLocalname() != null) {
							BinXMLProperty base = getBaseProperty(p, props);
							if (base != null) {
								p.setKidProperties(base.getKidProperties());
								p.setKidNumMap(base.getKidNumMap());
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Linear search that returns the first property whose node is not a ref declaration and whose
	 * QName equals p's, or null when none matches.
	 */
	private BinXMLProperty getBaseProperty(BinXMLProperty p,
			Vector props) {
		int len = props.size();
		QName qn = p.getQName();
		for (int i = 0; i < len; i++) {
			BinXMLProperty sp = (BinXMLProperty) props.get(i);
			if (((sp.getXSDNode()).getRefLocalname() == null)
					&& (sp.getQName()).equals(qn)) {
				return sp;
			}
		}
		return null;
	}



	/**
	 * Each of these set helpers returns early on a null or empty declaration array.
	 */
	private void	processAnnotatedAttributeSet(XMLSchemaNode node){
		
		XSDAttribute[] attrsElements = node.getAttributeDeclarations();
		if ((attrsElements == null) || (attrsElements.length == 0))
			return;
		
		processAnnotatedAttributeNodes(attrsElements);
	}

	private void processAnnotatedElementSet(XMLSchemaNode node) {
		XSDNode[] elements = node.getElementSet();
		if ((elements == null) || (elements.length == 0))
			return;

		processAnnotatedElementNodes(elements);

		
	}

	private void processAnnotatedSimpleTypeSet(XMLSchemaNode node) {
		XSDNode[] simpletypes = node.getSimpleTypeSet();
		if ((simpletypes == null) || (simpletypes.length == 0))
			return;
		processAnnotatedSimpleTypeNodes(simpletypes);
	}

	private void processAnnotatedComplexTypeSet(XMLSchemaNode node) {

		XSDNode[] t = node.getComplexTypeSet();
		if ((t == null) || (t.length == 0))
			return;
		processAnnotatedComplexTypeNodes(t);
	}

	/**
	 * In debug mode all names are printed before any node is processed.
	 */
	private void processAnnotatedElementNodes(XSDNode[] nodes) {
		
		if (bxschema.getDebugMode()){
			for (int i = 0; i < nodes.length; i++) {
				System.out.println(nodes[i].getName());
			}

		}

		
		for (int i = 0; i < nodes.length; i++) {
			processAnnotatedElementNode(nodes[i]);
		}
		
	}

	/**
	 * Every node is cast to XSDSimpleType; built-in types are skipped both when printing and when
	 * registering, so only user-defined simple types get properties.
	 */
	private void processAnnotatedSimpleTypeNodes(XSDNode[] nodes) {
		
		if (bxschema.getDebugMode()){
			for (int i = 0; i < nodes.length; i++) {
				if (!isBuiltinSimpleType((XSDSimpleType) nodes[i]))
				System.out.println(nodes[i].getName());
			}

		}

		
		for (int i = 0; i < nodes.length; i++) {
			if (!isBuiltinSimpleType((XSDSimpleType) nodes[i]))
				processAnnotatedSimpleTypeNode(nodes[i]);
		}
		
		
	}

	private void processAnnotatedComplexTypeNodes(XSDNode[] nodes) {
		if (bxschema.getDebugMode()){
			for (int i = 0; i < nodes.length; i++) {
				System.out.println(nodes[i].getName());
			}

		}
		for (int i = 0; i < nodes.length; i++) {
			processAnnotatedComplexTypeNode(nodes[i]);
		}

	}
	private void processAnnotatedAttributeNodes(XSDNode[] nodes) {
		if (bxschema.getDebugMode()){
			for (int i = 0; i < nodes.length; i++) {
				System.out.println(nodes[i].getName());
			}

		}
		for (int i = 0; i < nodes.length; i++) {
			processAnnotatedAttributeNode(nodes[i]);
		}

	}

	/**
	 * Without a kid list the element gets one property. With one, its attributes and child
	 * elements are registered, non-ref children are flattened by recursion, and ref children take
	 * the kid list of their complex type, built on the fly when the type has no registered list.
	 * The kidList annotation is processed in both cases.
	 */
	private void processAnnotatedElementNode(XSDNode node) {


		boolean withKidList = false;
		if (bxschema.isWithKidList(node) == true){
			withKidList = true;
		}
		
		if (withKidList == false){
			BinXMLProperty prop = createProperty(node);
			bxschema.putProperty(prop, node);
		}
		else{
			
			XSDAttribute[] attrs = ((XSDElement)node).getAttributeDeclarations();
			if (attrs != null){
				for (int i = 0; i < attrs.length; i++){
					BinXMLProperty  prop = createProperty(attrs[i]);
					bxschema.putProperty(prop, attrs[i]);
				}
			}
			
			XSDNode[] cnodes = ((XSDElement)node).getChildElements();
			if (cnodes != null){
				for (int i = 0; i < cnodes.length; i++){
					BinXMLProperty prop = createProperty(cnodes[i]);
					bxschema.putProperty(prop, cnodes[i]);
					
					// A ref child points to a global declaration, so its kids come from its type
					// rather than from recursion into its own content.
					boolean   hasRef = (cnodes[i].getRefLocalname() != null) ? true : false;
					
					if (hasRef == false){
						// flatten all the kids
						processAnnotatedElementNode(cnodes[i]);
					}
					else{
						// obtain kid from the complextype;
						XSDNode cnode = ((XSDElement)cnodes[i]).getType();
						if (cnode instanceof XSDComplexType){
							BinXMLProperty ct = bxschema.locateProperty(cnode);
							if (ct != null){								
								Vector kids = (Vector) ct.getKidProperties();
								if (kids == null){
									// The registered type property has no kid list yet, so a fresh
									// property is built only to read its kid list.
									BinXMLProperty _ct = createProperty(cnode);
									kids = (Vector)_ct.getKidProperties();
								}
								prop.setKidProperties(kids);
							}
							else{
								BinXMLProperty _ct = createProperty(cnode);
								if (_ct != null)
									prop.setKidProperties((Vector)_ct.getKidProperties());
							}
						}			
					}
					
				}
			}
		}
				
		
		processAnnotatedKidList(node);
	}




	/**
	 * For an element the annotation is taken from its type, not from the element itself; complex
	 * types use their own annotation and any other node kind is ignored.
	 */
	private void processAnnotatedKidList(XSDNode node) {
		XSDAnnotation anno;
		if (node instanceof XSDElement)
			anno = ((XSDElement) node).getType().getAnnotation();
		else if (node instanceof XSDComplexType)
			anno = node.getAnnotation();
		else
			return;

		if (anno == null)
			return;
		Vector v = (Vector)anno.getApplicationInformation();
		
		processAnnotatedKidList(node, v);
	}

	
	/**
	 * Mirrors processAnnotatedElementNode for complex types, except that here the kidList
	 * annotation is read only when the type has a kid list.
	 */
	private void processAnnotatedComplexTypeNode(XSDNode node) {		
		
		
		boolean withKidList = false;
		if (bxschema.isWithKidList(node) == true){
			withKidList = true;
		}
		
		if (withKidList == false){
			BinXMLProperty ctProperty = createProperty(node);
			bxschema.putProperty(ctProperty, node);
		}
		else{
			
			XSDAttribute[] attrs = ((XSDComplexType)node).getAttributeDeclarations();
			if (attrs != null){
				for (int i = 0; i < attrs.length; i++){
					BinXMLProperty  prop = createProperty(attrs[i]);
					bxschema.putProperty(prop, attrs[i]);
				}
			}
			
			XSDNode[] cnodes = ((XSDComplexType)node).getChildElements();
			if (cnodes != null){
				for (int i = 0; i < cnodes.length; i++){
					BinXMLProperty prop = createProperty(cnodes[i]);
					bxschema.putProperty(prop, cnodes[i]);
					boolean   hasRef = (cnodes[i].getRefLocalname() != null) ? true : false;
					
					if (hasRef == false){
						// flatten all the kids
						processAnnotatedElementNode(cnodes[i]);
					}
					else{
						// obtain kid from the complextype;
						XSDNode cnode = ((XSDElement)cnodes[i]).getType();
						if (cnode instanceof XSDComplexType){
							BinXMLProperty ct = bxschema.locateProperty(cnode);
							if (ct != null){								
								Vector kids = (Vector) ct.getKidProperties();
								if (kids == null){
									BinXMLProperty _ct = createProperty(cnode);
									kids = (Vector)_ct.getKidProperties();
								}
								prop.setKidProperties(kids);
							}
							else{
								BinXMLProperty _ct = createProperty(cnode);
								if (_ct != null)
									prop.setKidProperties((Vector)_ct.getKidProperties());
							}
						}			
					}
					
				}
			}
			
			processAnnotatedKidList(node);
		}
	}


	private void processAnnotatedSimpleTypeNode(XSDNode node) {
		BinXMLProperty prop = createProperty(node);
		bxschema.putProperty(prop, node);
	}

	/**
	 * The node must be an XSDAttribute, as the cast shows.
	 */
	private void processAnnotatedAttributeNode(XSDNode node) {		
		BinXMLProperty  prop = createProperty((XSDAttribute)node);
		bxschema.putProperty(prop, node);		
	}


	/*
	 * add all kids to the kidlist
	 */
	private void processAnnotatedKidList(XSDNode node, Vector annos) {

		for (int i = 0; (annos !=null) && (i < annos.size()); i++) {
			XMLElement anno = (XMLElement)annos.get(i);
			NodeList nl = anno.getElementsByTagNameNS(
					"http://xmlns.oracle.com/2004/CSX",
					"kidList");

			if (nl == null || nl.getLength() < 1)
				continue;
		
			XMLElement kidList = (XMLElement) nl.item(0);
			if (bxschema.getDebugMode()){
				try {
					kidList.print(System.out);
				} catch (IOException e) {					
				}
			}
				
			
			processAllKidAnnotation(node, kidList.getChildNodes());
		}	
	}

	/**
	 * Reuses the node's registered property or creates one, attaches each element child of the
	 * kidList as a kid, then registers the property again so the stored entry holds the new kids.
	 */
	private Vector processAllKidAnnotation(XSDNode node, NodeList children) {

		int len = children.getLength();
		BinXMLProperty prop = bxschema.locateProperty(node);
		if (prop == null)
			prop = createProperty(node);

		for (int i = 0; i < len; i++) {
			Node n = children.item(i);
			if (n instanceof XMLElement) {
				XMLElement e = (XMLElement) n;
				if (bxschema.getDebugMode()){
					try {
						e.print(System.out);
					} catch (IOException e1) {						
					}
				}

				createKidProperty(prop, e);

			}
		}
		bxschema.putProperty(prop, node);
		return (Vector) prop.getKidProperties();
	}

	/**
	 * Type codes: 4 for complex types, 8 for simple types, 1 for elements and wildcards, 2 for
	 * attributes. A complex type without a typeID gets -1 and one without a DOM node yields null.
	 * Simple types, elements and attributes need their CSX ID attribute, because DOM
	 * getAttributeNS returns an empty string when it is absent and Integer.parseInt then throws
	 * NumberFormatException.
	 */
	private BinXMLProperty createProperty(XSDNode node) {

		BinXMLProperty prop = new BinXMLProperty();
		if (node instanceof XSDComplexType) {			
			XMLElement e = ((XSDComplexType) node).getDomNode();
			if (e == null)
				return null;
			String typeIdstr = e.getAttributeNS(
					"http://xmlns.oracle.com/2004/CSX",
					"typeID");
			int i = -1;
			if (typeIdstr != null && typeIdstr.length() > 0)
				i = Integer.parseInt(typeIdstr);

			prop.setTypeId(i);
			prop.setPropId(-1);
			prop.setTypeNode((XSDComplexType) node);
			prop.setXSDTypeCode(4);

		} else if (node instanceof XSDSimpleType) {
			
			XMLElement e = ((XSDSimpleType) node).getDomNode();		
			String typeIdstr = e.getAttributeNS(
					"http://xmlns.oracle.com/2004/CSX",
					"typeID");

			prop.setTypeId(Integer.parseInt(typeIdstr));
			prop.setPropId(-1);
			prop.setTypeNode((XSDSimpleType) node);
			prop.setXSDTypeCode(8);

		} else if (node instanceof XSDElement) {
			XMLElement e = ((XSDElement) node).getDomNode();
			String propIdstr = e.getAttributeNS(
					"http://xmlns.oracle.com/2004/CSX",
					"propertyID");

			prop.setPropId(Integer.parseInt(propIdstr));
			prop.setTypeNode(((XSDElement) node).getType());
			prop.setXSDTypeCode(1);


		}else if (node instanceof XSDAny){
			// Wildcards carry no IDs or type node and return here, so they set the XSD node and
			// QName themselves instead of reaching the shared tail.
			QName qn = node.getQName();		
			prop.setXSDTypeCode(1);
			prop.setXSDNode(node);
			prop.setQName(qn);			
			return prop;
			
		}else if (node instanceof XSDAttribute){
			XMLElement e = ((XSDAttribute) node).getDomNode();
			String propIdstr = e.getAttributeNS(
					"http://xmlns.oracle.com/2004/CSX",
					"propertyID");

			prop.setPropId(Integer.parseInt(propIdstr));
			prop.setTypeNode(((XSDAttribute) node).getType());
			prop.setXSDTypeCode(2);
		} else
			return null;

		prop.setXSDNode(node);

		QName qn = node.getQName();
		prop.setQName(qn);
				
		return prop;
	}

	/**
	 * Built-in types map to their built-in id and unnamed (anonymous) types to -1; any other named
	 * type must already have a registered property, because the result of locateProperty is
	 * dereferenced directly.
	 */
	int getTypeId(XSDNode node){
		int t = -1;
		if (node.isBuiltInDataType())
			t = XSDSimpleType.getBuiltInTypeId(node.getQName());
		else
		if (node.getName() == null){
			t = -1;
		}else{
			t = (bxschema.locateProperty(node)).getTypeId();
		}
		return t;		
	}

	
	
	/**
	 * kidNum is read with no namespace while propertyID uses the CSX namespace. A property already
	 * registered under that ID is reused; otherwise a bare one holding only the ID is made. The
	 * kid number is stored relative to this parent and must parse as a short, -32768 to 32767.
	 */
	private BinXMLProperty createKidProperty(BinXMLProperty parent,
			XMLElement elem) {

		String kidNumstr = elem.getAttributeNS("",
				"kidNum");
		String prop_idstr = elem.getAttributeNS(
				"http://xmlns.oracle.com/2004/CSX",
				"propertyID");
		int prop_id = Integer.parseInt(prop_idstr);

		BinXMLProperty prop = bxschema.getProperty(prop_id);

		if (prop == null) {

			prop = new BinXMLProperty();
			prop.setPropId(prop_id);

		}

		short kidnum = Short.parseShort(kidNumstr);

		prop.setKidNum(parent, kidnum);

		parent.addKid(prop, kidnum);

		return prop;
	}

	
	/**
	 * The first appinfo element yielding an encoding type other than -1 decides the result; later
	 * entries are not checked once one is found.
	 */
	private int processUserDefinedAnnotations(XSDNode node) {

		int encType = -1;
		XSDAnnotation anno = node.getAnnotation();
		if (anno == null)
			return encType;
		Vector apps = anno.getApplicationInformation();
		if ((apps == null) || (apps.size() == 0))
			return encType;

		for (int i = 0; i < apps.size(); i++) {
			XMLElement e = (XMLElement) apps.get(i);
			if (encType == -1)
				encType = generateCSXEncodingTypeID(e);
		}
		return encType;		
	}
	
	/**
	 * One parser serves every reader; each document is fetched right after its parse, before the
	 * next parse runs.
	 */
	private XMLDocument[] getXMLDocuments(Reader[] readers) throws IOException, SAXException, XMLParseException{
		
		DOMParser dp = new DOMParser();
		
		int len = readers.length;
		XMLDocument xmlDocs[] = new XMLDocument[len];
		
		for (int i = 0; i < len; i++){
			dp.parse(readers[i]);
			xmlDocs[i] = dp.getDocument();
		}
		
		return xmlDocs;
	}
	private XMLDocument getXMLDocument(Reader reader) throws IOException,
			SAXException, XMLParseException {

		DOMParser dp = new DOMParser();
		
		dp.parse(reader);
		XMLDocument xmlDoc = dp.getDocument();
		
		
		return xmlDoc;
	}
	
	/**
	 * Returns null for a null URL or when the stream cannot be opened; the InputStreamReader
	 * decodes with the platform default charset.
	 */
	private Reader simulateXDBReader(URL url){
		if (url == null)
			return null;
		try {
			InputStream is = url.openStream();
			return new InputStreamReader(is);
		} catch (IOException e) {			
		    return null;
		}
		
	}

	/**
	 * Besides the source order of the reader fields, two paths differ. On the readers path
	 * targetNSs is matched index by index against each document's targetNamespace, so it must have
	 * at least as many entries; a mismatch throws error 35009. The URL path returns the annotation
	 * builder's result at once and skips the per-namespace collection below.
	 */
	private XMLSchemaNode[] getSchemaNodes(String[] targetNSs) throws XSDException, IOException,
			SAXException, XMLParseException, BinXMLException {
		XMLDocument xmlDoc = null;
		XMLDocument[] xmlDocs = null;

		XMLSchema rootSchema = null;

		XSDBuilder builder = new XSDBuilder();
		if (entResolver != null)
			builder.setEntityResolver(entResolver);
		

		if (this.reader != null) {
			xmlDoc = getXMLDocument(this.reader);
			this.root = xmlDoc;
			if (bxschema.getDebugMode())
				xmlDoc.print(System.out);
			rootSchema = builder.build(xmlDoc, this.schemaurl);

		} else if (this.readers != null) {
			xmlDocs = getXMLDocuments(this.readers);
			
			if (targetNSs != null){
				for (int i = 0; i < xmlDocs.length; i++){
					String tns = ((xmlDocs[i].getDocumentElement()).getAttribute("targetNamespace"));
					if (!(targetNSs[i].equals(tns))){
						throw new BinXMLException(err.getMessage0(35009));
					}
				}
			}
			rootSchema = builder.build(xmlDocs,null);

		} else if (this.schemaurl != null){

			rootSchema = builder.build(this.schemaurl);
			bxschema.setXMLSchema(rootSchema);
		
			BinXMLSchemaAnnotationBuilder  annoBuilder = new BinXMLSchemaAnnotationBuilder(this.schemaurl ,  rootSchema);			
			annoBuilder.setDebugMode(debug);
			return annoBuilder.build();
		}else {
			return null;
		}

		// Result holds one schema node per target namespace of the built schema; null when the
		// schema reports no target namespaces.
		bxschema.setXMLSchema(rootSchema);
		String allTns[] = rootSchema.getAllTargetNS();
		if ((allTns == null) || (allTns.length == 0))
			return null;
		int len = allTns.length;
		XMLSchemaNode[] res = new XMLSchemaNode[len];
		for (int i = 0; i < len; i++) {
			XMLSchemaNode node = rootSchema.getSchemaByTargetNS(allTns[i]);
			res[i] = node;
		}
		return res;
	}

	/**
	 * A simple type with no DOM node counts as built-in; otherwise it is built-in only when it is
	 * the very same object as an entry of the built-in array.
	 */
	static boolean isBuiltinSimpleType(XSDSimpleType st) {
		if (st.getDomNode() == null)
			return true;

		XSDSimpleType builtins[] = XSDSimpleType.getBuiltInArray();
		for (int i = 0; i < builtins.length; i++) {
			if (builtins[i] == st)
				return true;
		}
		return false;
	}

}
