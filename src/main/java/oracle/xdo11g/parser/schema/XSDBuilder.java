/*
 * Builds one XMLSchema object model from one or more XML Schema documents. Each public build
 * overload parses its source into a DOM with one shared DOMParser, then hands the root schema
 * element to buildSchema. buildSchema pushes that document's defaults, parses every top-level
 * child, and re-enters itself through parseIncludeAndImport for include, import and redefine
 * targets. Each parseXxx method turns one schema element into an XSD node and queues any node
 * whose reference cannot be looked up yet in unresolvedNodes. Only when a main (type 0) document
 * finishes are the queued nodes resolved in repeated passes, keyrefs matched to keys and the model
 * post-processed. Every build call on one instance adds to the same XMLSchema that getObject
 * returns, and most errors are reported through the XMLError rather than thrown.
 */
package oracle.xdo11g.parser.schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo11g.parser.v2.DOMLocator;
import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLParseException;
import oracle.xdo11g.parser.v2.XMLUtil;
import oracle.xdo11g.parser.v2.XSLException;
import oracle.xdo11g.util.QxName;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XSDBuilder implements XSDConstantValues { 
	/**
	 * Filled by addUnresolvedNode while any document is parsed, and drained by resolveNodes only
	 * when a main (type 0) schema finishes, so nodes from included and imported documents wait
	 * here alongside the main document's own.
	 */
	private Vector unresolvedNodes;	// Nodes waiting for resolution
	/**
	 * Holds one XSDSchemaDefaults per schema document currently being built; buildSchema pushes on
	 * entry and pops on exit, so a nested document gets its own defaults and the including
	 * document's come back afterwards.
	 */
	private Stack schemaDefStack;
	/**
	 * Top of schemaDefStack, or null when no document is being built; the parse methods read the
	 * target namespace, form defaults, block and final bits and the id registry from it.
	 */
	private XSDSchemaDefaults schemaDefs;
	/**
	 * Optional resolver tried before plain URL loading when include, import or redefine targets
	 * are fetched; setEntityResolver and initParser also hand it to the parser.
	 */
	private EntityResolver entResolver;
	/**
	 * Created on first use by initParser and reused for every document, nested ones included, so
	 * each parse replaces the document getDocument returns; callers take the document before the
	 * next parse.
	 */
	private DOMParser domParser;
	/**
	 * Shared with err through setLocator; sendError points it at the offending DOM node just
	 * before each report, so messages carry that node's position.
	 */
	private DOMLocator domLocator;
	/**
	 * The one result model, created in the constructor; every build overload adds to it and
	 * returns it, and most of them ask its isNewSchemaNS before building a location.
	 */
	private XMLSchema schemaxml;
	private Locale locale;
	/**
	 * True while the default handler from the constructor is in use; only then does buildSchema
	 * call flushErrors itself after post-processing.
	 */
	private boolean localErr;
	/**
	 * Receives every report through sendError; replaced by setError.
	 */
	private XMLError err;
	/**
	 * Interned namespace of the schema element last read by parseTopLevelElem; the namespace of
	 * every schema construct is compared with it by reference.
	 */
	private String xsdNamespace;
	/**
	 * True while a redefine target document is loaded and built. In that mode parseElement,
	 * parseAttribute, parseGroup and parseAttrGroup skip immediate reference resolution and queue
	 * the node instead, and parseComplexType and parseRestriction accept a found base only when it
	 * equals the node itself.
	 */
	private boolean redefine;
	/**
	 * When true, the entity resolver is asked only for the absolute URI; otherwise the raw
	 * schemaLocation is tried first and the absolute URI second.
	 */
	private boolean isJAXP;
	/**
	 * Fallback namespace for unprefixed QName references when no default namespace is in scope, as
	 * used by getNamespace; set to the including document's target namespace while an include or
	 * redefine target is built, and cleared for imports and main documents.
	 */
	private String includingNS;

	/**
	 * Starts with an empty result model linked back to this builder, an empty queue, empty
	 * identity tables and a default XMLError writing to System.out; doc is a blank document that
	 * later owns copies of annotation content and foreign attributes.
	 */
	public XSDBuilder() throws XSDException {
		schemaxml = new XMLSchema(10);
		schemaxml.setBuilder(this);
		schemaDefStack = new Stack();
		unresolvedNodes = new Vector(10);
		localErr = true;
		err = new XMLError();
		domLocator = new DOMLocator();
		doc = new XMLDocument();
		keyRefs = new Vector();
		idenConsTable = new Hashtable();
		err.setErrorStream(new PrintWriter(System.out));
		err.setLocator(domLocator);
	}

	// Set an error handler other than the default
	public void setError(XMLError err) {
		// With a caller's handler, buildSchema stops flushing errors on its own; the handler still
		// gets this builder's locator so its reports point at nodes.
		localErr = false;
		this.err = err;
		this.err.setLocator(domLocator);
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setEntityResolver(EntityResolver entResolver) {
		this.entResolver = entResolver;
		// An existing parser gets the resolver at once; initParser gives it to a parser created
		// later.
		if (domParser != null) domParser.setEntityResolver(entResolver);
	}
	
	void setJAXP(boolean isJAXP) {
		this.isJAXP = isJAXP;
	}

	public Object getObject() {
		return schemaxml;
	}

	/**
	 * Parses the document at location and builds it as the main schema only if isNewSchemaNS
	 * accepts this location with the document's targetNamespace. A location that is not a valid
	 * URL leaves the base URL null, so relative schemaLocation values inside can then load only
	 * through the entity resolver.
	 */
	public XMLSchema build(String location) throws XSDException {
		initParser(null);
		XMLDocument doc;
		try {
			domParser.parse(location);
		} catch (XMLParseException e) {
			throw new XSDException(e.getMessage());
		} catch (SAXException e) {
			throw new XSDException(e.getMessage());
		} catch (IOException e) {
			throw new XSDException(e.getMessage());
		}
		doc = domParser.getDocument();
		if (doc != null) {
			URL baseURL = null;
			XMLElement schemaNode = (XMLElement) doc.getDocumentElement();
			// DOM getAttribute returns an empty string for a missing attribute, so a schema
			// without targetNamespace is checked under "".
			String targetNS = schemaNode.getAttribute("targetNamespace");
			if (schemaxml.isNewSchemaNS(location, targetNS)) {
				try {
					baseURL = new URL(location);
				} catch (MalformedURLException e) {}
				buildSchema(schemaNode, 0, baseURL);
			}
		}
		return schemaxml;
	}

	/**
	 * build ... InputStream
	 * @param	baseURL	base URL of this schema, for resolving relative URLs.
	 */
	public XMLSchema build(InputStream inStream, URL baseURL)
	throws XSDException {
		// Parses with baseURL given to the parser, then builds through build(XMLDocument, URL),
		// which makes no isNewSchemaNS check, so the stream is built as the main schema whenever a
		// document came out.
		initParser(baseURL);
		try {
			domParser.parse(inStream);
		} catch (XMLParseException e) {
			throw new XSDException(e.getMessage());
		} catch (SAXException e) {
			throw new XSDException(e.getMessage());
		} catch (IOException e) {
			throw new XSDException(e.getMessage());
		}
		return build(domParser.getDocument(), baseURL);
	}

	/**
	 * build ... Reader
	 * @param	baseURL	base URL of this schema, for resolving relative URLs.
	 */
	public XMLSchema build(Reader reader, URL baseURL) throws XSDException {
		// Same flow as the InputStream overload with characters read from reader; again no
		// duplicate check is made.
		initParser(baseURL);
		try {
			domParser.parse(reader);
		} catch (XMLParseException e) {
			throw new XSDException(e.getMessage());
		} catch (SAXException e) {
			throw new XSDException(e.getMessage());
		} catch (IOException e) {
			throw new XSDException(e.getMessage());
		}
		return build(domParser.getDocument(), baseURL);
	}

	/**
	 * The URL's string form is the duplicate key and the URL itself the base for relative
	 * includes; the parser's own base URL is reset to null.
	 */
	public XMLSchema build(URL url) throws XSDException {
		initParser(null);
		try {
			domParser.parse(url);
		} catch (XMLParseException e) {
			throw new XSDException(e.getMessage());
		} catch (SAXException e) {
			throw new XSDException(e.getMessage());
		} catch (IOException e) {
			throw new XSDException(e.getMessage());
		}
		XMLDocument doc = domParser.getDocument();
		if (doc != null) {
			XMLElement schemaNode = (XMLElement) doc.getDocumentElement();
			String targetNS = schemaNode.getAttribute("targetNamespace");
			if (schemaxml.isNewSchemaNS(url.toString(), targetNS))
				buildSchema(schemaNode, 0, url);
		}
		return schemaxml;
	}

	/**
	 * build ... InputSource
	 */
	public XMLSchema build(InputSource inStream)
	throws XSDException {
		// The InputSource's system id, when present, serves as the duplicate key and as the base
		// URL; buildSchema runs whenever a document came out.
		initParser(null);
		try {
			domParser.parse(inStream);
		} catch (XMLParseException e) {
			throw new XSDException(e.getMessage());
		} catch (SAXException e) {
			throw new XSDException(e.getMessage());
		} catch (IOException e) {
			throw new XSDException(e.getMessage());
		}

		XMLDocument document = domParser.getDocument();
		if (document != null) {
			XMLElement schemaNode = (XMLElement) document.getDocumentElement();
			URL baseURL = null;
			// baseURL stays null unless the system id is present, isNewSchemaNS accepts it with
			// the document's targetNamespace, and it forms a valid URL.
			String systemID = inStream.getSystemId();
			String targetNS = schemaNode.getAttribute("targetNamespace");
			if (systemID != null && schemaxml.isNewSchemaNS(systemID, targetNS)) {
				try {
					baseURL = new URL(systemID);
				} catch (MalformedURLException e) {}
			}
			
			buildSchema(schemaNode, 0, baseURL);
		}
		return schemaxml;
	}

	/**
	 * build ... XMLDocument
	 * @param baseURL  base URL of this schema, used for resolving imports 
	 *                 with relative URLs
	 */
	public XMLSchema build(XMLDocument doc, URL baseURL) throws XSDException {
		// Returns null, not the accumulated model, for a null document; no duplicate check is made
		// on this path.
		if (doc == null) return null;
		XMLElement schemaNode = (XMLElement) doc.getDocumentElement();
		buildSchema(schemaNode, 0, baseURL);
		return schemaxml;
	}

	/**
	 * Builds every document except the last with type 2, which merges its components but skips
	 * resolution and post-processing; the last is built with type 0, so resolveNodes and
	 * postProcessSchema run once over all of them. With three documents the first two are type 2
	 * and the third type 0.
	 */
	public XMLSchema build(XMLDocument[] docList, URL baseURL) throws XSDException {
		if (docList == null || docList.length == 0) return null;
		int size = docList.length;
		XMLElement schemaNode;
		for (int i = 0; i < size; i++) {
			// Reset before each document because type 2 does not clear it, so a fallback namespace
			// left by the previous document would otherwise carry over.
			includingNS = "";
			schemaNode = (XMLElement) docList[i].getDocumentElement();
			if (i == size - 1)
				buildSchema(schemaNode, 0, baseURL);
			else
				buildSchema(schemaNode, 2, baseURL);
		}
		return schemaxml;
	}
	
	/**
	 * The first character of nodeURI is dropped and the rest evaluated as XPath against doc, with
	 * the document element resolving prefixes, so "#/xsd:schema" becomes "/xsd:schema". The
	 * selected element's targetNamespace is checked against nsUri before it is built as a main
	 * schema.
	 */
	public XMLSchema build(XMLDocument doc, String nodeURI, String nsUri, URL baseURL)
	throws XSDException {
		if (!schemaxml.isNewSchemaNS(nodeURI, nsUri)) return schemaxml;
		String xPath = nodeURI.substring(1);
		NSResolver context = (NSResolver) doc.getDocumentElement();
		XMLElement targetNode = null;
		try {
			// An XPath failure becomes XSDException carrying its message.
			targetNode = (XMLElement) doc.selectSingleNode(xPath, context);
		} catch (XSLException e) {
			throw new XSDException(e.getMessage());
		}
		checkTargetNS(targetNode, nsUri.intern(), 0);
		buildSchema(targetNode, 0, baseURL);
		return schemaxml;
	}
	
	/**
	 * Checks for duplicates before parsing, unlike build(String); after parsing it reports a
	 * targetNamespace differing from namespace, then builds as the main schema with the location
	 * as base URL when it is a valid URL.
	 */
	public XMLSchema build(String namespace, String location) throws XSDException {
		initParser(null);
		if (!schemaxml.isNewSchemaNS(location, namespace)) return schemaxml;
		
		XMLDocument doc;
		try {
			domParser.parse(location);
		} catch (XMLParseException e) {
			throw new XSDException(e.getMessage());
		} catch (SAXException e) {
			throw new XSDException(e.getMessage());
		} catch (IOException e) {
			throw new XSDException(e.getMessage());
		}
		
		doc = domParser.getDocument();
		XMLElement schemaNode = (XMLElement) doc.getDocumentElement();
		checkTargetNS(schemaNode, namespace.intern(), 0);
		URL baseURL = null;
		try {
			baseURL = new URL(location);
		} catch (MalformedURLException e) {}
		return build(doc, baseURL);
	}

	/**
	 * URL form of the namespace-checked build: duplicate check on the URL string, parse, namespace
	 * check, then build with url as base.
	 */
	public XMLSchema build(String namespace, URL url) throws XSDException {
		initParser(null);
		if (!schemaxml.isNewSchemaNS(url.toString(), namespace))
			return schemaxml;

		try {
			domParser.parse(url);
		} catch (XMLParseException e) {
			throw new XSDException(e.getMessage());
		} catch (SAXException e) {
			throw new XSDException(e.getMessage());
		} catch (IOException e) {
			throw new XSDException(e.getMessage());
		}
		
		XMLDocument doc = domParser.getDocument();
		XMLElement schemaNode = (XMLElement) doc.getDocumentElement();
		checkTargetNS(schemaNode, namespace.intern(), 0);
		return build(doc, url);
	}

	/**
	 * Reuses the one DOMParser and resets it on each call: base URL, whitespace preservation,
	 * validation mode 0 and debug mode, plus the entity resolver when one is set; any exception
	 * while configuring becomes XSDException.
	 */
	private void initParser(URL baseURL) throws XSDException {
		try {
			if (domParser == null)
				domParser = new DOMParser();

			domParser.setBaseURL(baseURL);
			// Whitespace text nodes stay among the children, so every child loop here tests
			// getNodeType before casting to XMLElement.
			domParser.setPreserveWhitespace(true);
			domParser.setValidationMode(0);
			domParser.setDebugMode(debugMode);
	
			if (entResolver != null)
				domParser.setEntityResolver(entResolver);
			domParser.setErrorStream(System.out);
		} catch (Exception e) {
			throw new XSDException(e.getMessage());
		}
	}

	/**
	 * Interns both namespaces, with null treated as "", so they can be compared by reference. On a
	 * mismatch it reports one of four error ids chosen by which side is empty and by type, and it
	 * returns true in every case, so callers learn of a mismatch only through the report. Example:
	 * expected "urn:a" with no targetNamespace in the document reports 24122 with "urn:a".
	 */
	private boolean checkTargetNS(XMLElement schemaNode, String targetNS, int type)
	throws XSDException {
		if (targetNS == null)
			targetNS = "";
		else
			targetNS = targetNS.intern();
		String tns = schemaNode.getAttribute("targetNamespace");
		if (tns == null)
			tns = "";
		else
			tns = tns.intern();

		if (targetNS == tns)
			return true;

		// Expected namespace empty while the document declares one: type 1 reports a different id
		// from the other types.
		if (targetNS == "")
			if (type == 1)
				error(schemaNode, 24127, tns, false);
			else
				error(schemaNode, 24124, tns, false);
		else if (tns == "")
			error(schemaNode, 24122, targetNS, false);
		else
			error2(schemaNode, 24123, tns, targetNS, false);
		return true;
	}

	/**
	 * Builds one schema document: pushes fresh defaults, reads the schema attributes, picks or
	 * creates the XMLSchemaNode for the effective target namespace and parses every top-level
	 * child, recursing for include, import and redefine. For type 0 alone it then resolves queued
	 * nodes, checks keyrefs and notations and post-processes, before popping the defaults. Type 1
	 * is passed for included and redefined documents, type 2 for imported ones and for non-final
	 * entries of a document list.
	 */
	private void buildSchema(XMLElement schemaNode, int type, URL baseURL)
	throws XSDException {
		// A root that is not named schema is reported, not rejected; its attributes and children
		// are still parsed.
		if (schemaNode.getLocalName() != "schema")
			error(schemaNode, 24534, schemaNode.getTagName(), false);

		XMLSchemaNode xsdSchema = null;
		String targetNS = "";
		String orgNS = "";

		// orgNS keeps the including document's target namespace, read before the push replaces
		// schemaDefs; case 1 needs it because the fresh defaults start without one.
		if (schemaDefs != null)
			orgNS = schemaDefs.getTargetNSDefault();
		schemaDefs = (XSDSchemaDefaults) schemaDefStack.push(new XSDSchemaDefaults());

		targetNS = parseSchema(schemaNode);
		// Case 0 clears includingNS and falls through into case 2; both keep the document's own
		// targetNamespace, and case 2 leaves includingNS as the caller set it.
		switch (type) {
		case 0 :	// main Schema
			includingNS = "";
		case 2 :
			// Documents with the same target namespace share one XMLSchemaNode, so includes and
			// multi-document builds add into the same component set.
			xsdSchema = schemaxml.getSchemaByTargetNS(targetNS);
			schemaDefs.setTargetNSDefault(targetNS);
			break;

		case 1:
			// an included schema without a target namespace takes the
			// including schema's one; a different one is an error
			if (targetNS.equals("")) {
				targetNS = orgNS;
			}
			else if(!targetNS.equals(orgNS)) {
				error(schemaNode, 24126, targetNS, false);
			}
			
			// Example: a document without targetNamespace included from one targeting "urn:a" is
			// filed under "urn:a", and its top-level components get that namespace.
			schemaDefs.setTargetNSDefault(targetNS);
			xsdSchema = schemaxml.getSchemaByTargetNS(targetNS);
		default :
			break;
		}

		// First document for this namespace: a new node with initial capacity 30 is registered
		// under it.
		if (xsdSchema == null) {
			xsdSchema = new XMLSchemaNode(30);
			xsdSchema.targetNS = targetNS;
			schemaxml.setXMLSchemaNode(targetNS, xsdSchema);
		}

		parseTopLevelElem(schemaNode, xsdSchema, baseURL);

		// if it's the main schema document, do complex type processing
		if (type == 0) {
			schemaxml.schemaTargetNS = targetNS;

			// Resolution waits for the main document because queued references may point into any
			// document loaded below it; by now the queue holds the nodes of every nested document
			// too.
			resolveNodes();
			resolveKeyRefs();
			// checkNotation returns one QName to report, or null; only that single name is
			// reported.
			QxName qnName = schemaxml.checkNotation();
			if (qnName != null)
				error(schemaNode, 24034, qnName.getQName(), false);
			try {
				try {
					// An XSDException from post-processing is reported at the node it carries
					// instead of propagating; any other exception, including one thrown while
					// flushing, becomes XSDException.
					schemaxml.postProcessSchema();
				} catch (XSDException e) {
					error(e.getErrorNode(), e.getErrorId(), e.getErrorPara1(), false);
				}
				if (localErr)
					err.flushErrors();

			} catch (Exception e) {
				throw new XSDException(e.getMessage());
			}
		}

		// Popping restores the including document's defaults for the rest of its children; after
		// the outermost document schemaDefs becomes null.
		schemaDefStack.pop();
		if (!schemaDefStack.empty())
			schemaDefs = (XSDSchemaDefaults) schemaDefStack.peek();
		else
			schemaDefs = null;
	}

	/**
	 * Reads the schema element's unqualified attributes into the freshly pushed defaults and
	 * returns targetNamespace, or "" when it is absent. Form defaults start as "unqualified";
	 * blockDefault sets bits 0 to 2 and finalDefault bits 3 and 4 of one BitSet that later seeds
	 * each component's properties.
	 */
	private String parseSchema(XMLElement schemaNode) throws XSDException {
		String attrFormDefault = "unqualified";
		String elemFormDefault = "unqualified";
		BitSet defaults = new BitSet(8);
		String targetNS = "";

		NamedNodeMap attrs = schemaNode.getAttributes();
		int attrLength = attrs.getLength();
		for (int i = 0; i < attrLength; i++) {
			XMLAttr attr = (XMLAttr) attrs.item(i);
			String attnameLoc = attr.getNodeLocalName();
			// Interned so the == tests against string literals below compare text, since Java
			// interns every literal.
			String value = attr.getValue().intern();

			// Namespace-qualified attributes and xmlns are passed over here; parseTopLevelElem
			// stores the qualified ones separately.
			if (skipAttribute(attnameLoc, attr.getNamespace())) {
				continue;
			} else {
				try {
					if (attnameLoc == "targetNamespace") {
						targetNS = value;
					}
					else if (attnameLoc == "blockDefault") {
						// parseBlockValue throws on a bad token, and the catch below turns that
						// into an invalid-value report.
						parseBlockValue(value, defaults);
					}
					else if (attnameLoc == "finalDefault") {
						if (!parseFinalValue(value, defaults, false))
							error2(schemaNode, 24523, value, attnameLoc, false);
					}
					else if (attnameLoc == "attributeFormDefault") {
						if (value == "qualified" || value == "unqualified")
							attrFormDefault = value;
						else
							error2(schemaNode, 24523, value, attnameLoc, false);
					}
					else if (attnameLoc == "elementFormDefault") {
						if (value == "qualified" || value == "unqualified")
							elemFormDefault = value;
						else
							error2(schemaNode, 24523, value, attnameLoc, false);
					}
					else if (attnameLoc == "version" || attnameLoc == "id") {
						// accepted, nothing to record
					}
					else {
						error2(schemaNode, 24526, attnameLoc, "element", false);
					}

				} catch (XSDException e) {
					error2(schemaNode, 24523, value, attnameLoc, false);
				}
			}
		}
		// The redefine flag in force while this document is read is stored along with its
		// defaults.
		schemaDefs.setDefaults(attrFormDefault, elemFormDefault, defaults, redefine);
		
		return targetNS;
	}

	/**
	 * Stores the schema element's foreign attributes on xsdSchema, checks its namespace, then
	 * dispatches each child element by local name. Named components go into xsdSchema; include,
	 * import and redefine load and build another document in the middle of this loop, so what
	 * those documents define is already registered when later siblings are parsed.
	 */
	private void parseTopLevelElem(XMLElement schemaNode, XMLSchemaNode xsdSchema, URL baseURL)
	throws XSDException {
		if (schemaNode == null) return;

		// store all the additional non-schema attributes in the schema node
		NamedNodeMap attrs = schemaNode.getAttributes();
		int attrLength = attrs.getLength();
		for (int i = 0; i < attrLength; i++) {
			XMLAttr attr = (XMLAttr) attrs.item(i);
			
			// need not add namespace defs as additional attributes
			if (attr.getPrefix() == "xmlns" || attr.getName() == "xmlns")
				continue;
			
			String attnameLoc = attr.getNodeLocalName();
			String attURI = attr.getNamespace();
			// Only attributes that skipAttribute flags, that is namespace-qualified ones since
			// xmlns declarations were dropped above, are kept; the schema's own attributes were
			// read in parseSchema.
			if (!skipAttribute(attnameLoc, attURI))
				continue;
			
			// The copy is imported into the builder's doc so the stored attribute belongs to that
			// document rather than to the parsed one.
			attr = (XMLAttr) attr.cloneNode(true);
			xsdSchema.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
		}
		
		// Set again by each nested document's build and not restored, so siblings after an include
		// or import are checked against the namespace of the schema element read last.
		xsdNamespace = schemaNode.getNamespace().intern();
		// A schema element outside the W3C XML Schema namespace is reported, and its namespace is
		// still registered with setSchemaNS.
		if (xsdNamespace != "http://www.w3.org/2001/XMLSchema")
			error2(schemaNode, 24530, "schema", xsdNamespace, false);
		schemaxml.setSchemaNS(xsdNamespace);

		XMLElement currentNode = null;
		XSDNode newNode = null;
		NodeList children = schemaNode.getChildNodes();
		int length = children.getLength();

		String localName;
		// saveNS and orgTNS are captured before the loop because include, import and redefine
		// change includingNS while nested builds push and pop schemaDefs.
		String saveNS = includingNS;
		String orgTNS = schemaDefs.getTargetNSDefault();
		for (int i = 0; i < length; i++) {
			newNode = null;
			XMLNode child = (XMLNode) children.item(i);
			if (child.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			currentNode = (XMLElement) child;
			localName = currentNode.getNodeLocalName();

			if (localName == "annotation") {
				xsdSchema.annotation = parseAnnotation(currentNode, xsdSchema.annotation);
			}
			else if (localName == "complexType") {
				newNode = parseComplexType(currentNode);
			}
			else if (localName == "element") {
				newNode = parseElement(currentNode);
			}
			else if (localName == "attribute") {
				newNode = parseAttribute(currentNode);
			}
			else if (localName == "simpleType") {
				newNode = parseSimpleType(currentNode);
			}
			else if (localName == "group") {
				newNode = parseGroup(currentNode);
			}
			else if (localName == "attributeGroup") {
				newNode = parseAttrGroup(currentNode);
			}
			else if (localName == "include") {
				// When this document has a target namespace it becomes the fallback for unprefixed
				// references in the included document; with none, includingNS keeps its value. It
				// is restored after the include either way.
				if (!orgTNS.equals("")) includingNS = orgTNS;
				parseIncludeAndImport(currentNode, 1, baseURL);
				includingNS = saveNS;
			}
			else if (localName == "import") {
				redefine = false;	// an import is never a redefinition
				includingNS = "";
				parseIncludeAndImport(currentNode, 2, baseURL);
				// Reset from the current document's defaults once the imported document is built.
				redefine = schemaDefs.getModificationDefault();
				includingNS = saveNS;
			}
			else if (localName == "redefine") {
				// redefine is on only while the target document is loaded and built; it is reset
				// before the redefine element's own children are parsed by parseRedefine.
				redefine = true;
				if (!orgTNS.equals("")) includingNS = orgTNS;
				parseIncludeAndImport(currentNode, 1, baseURL);
				redefine = schemaDefs.getModificationDefault();
				parseRedefine(currentNode, xsdSchema);
				includingNS = saveNS;
			}
			else if (localName == "notation") {
				newNode = parseNotation(currentNode);
			} else
				error2(schemaNode, 24527, localName, "schema", false);
			
			// Null results and components without a name are not stored; a true result from
			// addComponent is reported as a duplicate.
			if (newNode != null && newNode.getName() != null) {
				// Keeps the DOM element for later reports when parsing did not set one.
				if (newNode.domNode == null)
					newNode.domNode = currentNode;
				if (xsdSchema.addComponent(newNode))
					error(currentNode, 24509, newNode.name, false);	// Duplicate Component
			}
		}
	}

	// parse the components of a redefine element: simpleType, complexType,
	// group, attributeGroup and notation
	private void parseRedefine(XMLElement redefineNode, XMLSchemaNode xsdSchema)
	throws XSDException {
		XMLElement currentNode = null;
		XSDNode newNode = null;
		
		NodeList children = redefineNode.getChildNodes();
		int length = children.getLength();

		String localName;
		for (int i = 0; i < length; i++) {
			XMLNode child = (XMLNode) children.item(i);

			if (child.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			currentNode = (XMLElement) child;
			localName = currentNode.getNodeLocalName();

			if (localName == "complexType") {
				newNode = parseComplexType(currentNode);
			}
			else if (localName == "simpleType") {
				newNode = parseSimpleType(currentNode);
			}
			else if (localName == "group") {
				newNode = parseGroup(currentNode);
			}
			else if (localName == "attributeGroup") {
				newNode = parseAttrGroup(currentNode);
			}
			else if (localName == "notation") {
				newNode = parseNotation(currentNode);
			}
			else
				error2(redefineNode, 24527, localName, "schema", false);

			// Unlike the top level, the result of addComponent is ignored here, so a redefining
			// component is added without a duplicate report.
			if (newNode != null) {
				if (newNode.domNode == null)
					newNode.domNode = currentNode;
				xsdSchema.addComponent(newNode);
			}
		}
	}

	/* parse an include, import or redefine element: load the referenced
	** schema document and build it
	*/
	private void parseIncludeAndImport(XMLElement schemaNode, int type, URL baseURL)
	throws XSDException {
		// Loads the document named by schemaLocation, or a '#' fragment of the current document,
		// unless isNewSchemaNS rejects the location, then builds it with the same type value; type
		// 1 is passed for include and redefine, 2 for import.
		boolean bResolved = false;
		URL localBaseURL = null;
		String locationURI = schemaNode.getAttribute("schemaLocation");
		String URI = locationURI;
		String targetNS = schemaDefs.getTargetNSDefault();
		// Clearing the parser's base URL keeps the previous document's base from affecting this
		// parse; relative locations are resolved below instead.
		if (domParser == null)
			initParser(null);
		else
			domParser.setBaseURL(null);
		
		// import always retrieves schema item with non-default namespace
		if (type == 2) {
			targetNS = schemaNode.getAttribute("namespace");
			// Importing the current document's own namespace is reported, but loading goes on.
			if (schemaDefs.getTargetNSDefault().equals(targetNS))
				error2(schemaNode, 24121, targetNS, schemaDefs.getTargetNSDefault(), false);
		}

		XMLDocument doc = null;
		XMLElement rootNode = null;

		// No schemaLocation means nothing is loaded and nothing is reported, since getAttribute
		// gives "" for a missing attribute.
		if (locationURI.equals("")) {
			return;
		}
		
		// if the schemaLocation contains fragment identifier, we'll have to
		// parse it from the current document by xpath extraction
		if (locationURI.charAt(0) == '#') {
			// For a fragment the location string itself is the duplicate key.
			if (!schemaxml.isNewSchemaNS(locationURI, targetNS))
				return;
			
			doc = (XMLDocument) schemaNode.getOwnerDocument();
			String xPath = locationURI.substring(1);
			NSResolver context = (NSResolver) doc.getDocumentElement();
			try {
				// An XPath failure is swallowed and ends in the same report as a path that selects
				// nothing.
				rootNode = (XMLElement) doc.selectSingleNode(xPath, context);
			} catch (XSLException e) {}
			if (rootNode == null) {
				error2(schemaNode, 24500, targetNS, xPath, false);
				return;
			}
		}
		// locationURI contains URI to the file
		else {
			try {
				if (baseURL != null)
					localBaseURL = new URL(baseURL, locationURI);
				else
					localBaseURL = new URL(locationURI);
				
				URI = localBaseURL.toString();
			} catch (MalformedURLException e) {}

			InputSource inputSource;
			InputStream inStream;
			Reader reader;
			String encoding;
			try {
				// JAXP mode asks the resolver for the absolute URI only; otherwise the raw
				// location is tried first and, when it differs, the absolute URI second.
				if (entResolver != null) {
					if (isJAXP) {
						inputSource = entResolver.resolveEntity(null, URI);// for JAXP
					} else {
						inputSource = entResolver.resolveEntity(null, locationURI);
						if (inputSource == null) {
							if (!locationURI.equals(URI))
								inputSource = entResolver.resolveEntity(null, URI);
						}
					}

					if (inputSource != null) {		// found in EntityResolver
						// A resolver-supplied system id replaces URI for the duplicate check; when
						// it is null the check uses the absolute URI.
						if (inputSource.getSystemId() != null)
							URI = inputSource.getSystemId();

						if (!schemaxml.isNewSchemaNS(URI, targetNS))
							return;
						
						// URI is set to the system id again, null included, so with no stream and
						// no system id the last branch leaves bResolved false and the URL fallback
						// below is tried.
						URI = inputSource.getSystemId();
						bResolved = true;
						// Source precedence: character stream, then byte stream, decoded through
						// InputStreamReader when an encoding is declared, then the system id
						// parsed as a location.
						if ((reader = inputSource.getCharacterStream()) != null) {
							domParser.parse(reader);
						} else if ((inStream = inputSource.getByteStream()) != null) {
							encoding = inputSource.getEncoding();
							if (encoding == null) {
								domParser.parse(inStream);
							} else {
								reader = new InputStreamReader(inStream, encoding);
								domParser.parse(reader);
							}
						} else if (URI != null) {
							domParser.parse(URI);
						}
						else
							bResolved = false;
					}
				}

				// try again if not found in EntityResolver, or no EntityResolver
				if (!bResolved && (localBaseURL != null)) {
					if (!schemaxml.isNewSchemaNS(URI, targetNS))
						return;

					// Parses the absolute URL directly, reached only after the duplicate check
					// above passes.
					domParser.parse(localBaseURL);
					bResolved = true;
				}

				if (!bResolved) {
					error2(schemaNode, 24500, targetNS, URI, false);
					return;
				}

				doc = domParser.getDocument();
				rootNode = (XMLElement) doc.getDocumentElement();
			} catch (Exception e) {
				// Any exception while resolving or parsing is reported once with the namespace and
				// location, and this include or import is skipped.
				error2(schemaNode, 24500, targetNS, URI, false);
				return;
			}
		}

		// Only imports have their target namespace checked here; for includes and redefines
		// buildSchema case 1 adopts or checks it.
		if (type == 2)
			checkTargetNS(rootNode, targetNS, type);
		// localBaseURL lets the nested document resolve its own relative locations against where
		// it came from; for a fragment it is null.
		buildSchema(rootNode, type, localBaseURL);
	}

	/*
	** parse element element
	*/
	private XSDElement parseElement(XMLElement domNode) throws XSDException {
		// Builds one element declaration, global or local, with its inline type and identity
		// constraints. A ref excludes most other attributes and all type children, and any
		// reference left unresolved after the immediate attempt is queued for resolveNodes.
		boolean refAttrexist = isRef(domNode);
		boolean isTopLevelflg = isTopLevel(domNode);
		boolean bSeenType = false;
		
		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, "element", false);

		// A global element may not use ref; it is reported and null is returned, which
		// parseTopLevelElem skips.
		if (refAttrexist && isTopLevelflg) {
			error2(domNode, 24526, "ref", "element", false);
			return null;
		}
		
		XSDElement newNode = new XSDElement();
		newNode.domNode = domNode;

		// The schema's block and final defaults are copied in first; block and final attributes
		// below clear their own bits before setting them, so they replace the defaults for those
		// bits.
		BitSet properties = newNode.getProperties();
		properties.or(schemaDefs.getDefaults());

		// Global elements carry the target namespace; local non-ref elements start with
		// elementFormDefault, which a form attribute can override.
		if (isTopLevelflg)
			newNode.targetNS = schemaDefs.getTargetNSDefault();
		if (!isTopLevelflg && !refAttrexist)
			newNode.setForm(schemaDefs.getElemFormDefault());

		NamedNodeMap attrs = domNode.getAttributes();
		String attrValue, attrNameLoc;

		int attrLength = attrs.getLength();
		for (int attrIndex = 0; attrIndex < attrLength; attrIndex++) {
			XMLAttr attr = (XMLAttr) attrs.item(attrIndex);
			attrNameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue().intern();

			// Namespace-qualified attributes and xmlns are kept as annotation attributes on the
			// component.
			if (skipAttribute(attrNameLoc, attr.getNamespace())) {
				attr = (XMLAttr) attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			} else {
				try {
					if (attrNameLoc == "ref") {
						// Example: ref="t:item" with xmlns:t="urn:x" gives namespace "urn:x" and
						// local name "item"; an unprefixed ref with no default namespace falls
						// back to includingNS.
						String namespace = getNamespace(domNode, attrValue, includingNS);
						String nodeName = getLocalName(attrValue);
						newNode.setRef(namespace, nodeName);
					}
					else if (attrNameLoc == "id") {
						newNode.setID(attrValue);
						// isNewId returning false means the id was already registered in the
						// current document's defaults, so it is reported.
						if (!schemaDefs.isNewId(attrValue))
							error(domNode, 24544, attrValue, false);
					}
					else if (attrNameLoc == "default" && !refAttrexist) {
						newNode.setDefault(attrValue);
					}
					else if (attrNameLoc == "form" && !refAttrexist) {
						newNode.setForm(attrValue);
					}
					else if (attrNameLoc == "fixed" && !refAttrexist) {
						newNode.setFixed(attrValue);
					}
					else if (attrNameLoc == "nillable" && !refAttrexist) {
						newNode.setNillable(getBooleanValue(attrValue));
					}
					else if (attrNameLoc == "block" && !refAttrexist) {
						parseBlockValue(attrValue, properties);
					}
					else if (attrNameLoc == "final" && !refAttrexist) {
						if (!parseFinalValue(attrValue, properties, false))
							error2(domNode, 24523, attrValue, attrNameLoc, false);
					}
					else if (attrNameLoc == "type" && !refAttrexist) {
						String namespace = getNamespace(domNode, attrValue, includingNS);
						String nodeName = getLocalName(attrValue);
						newNode.setTypeRef(namespace, nodeName);
						bSeenType = true;
					}
					else if (attrNameLoc == "name" && !refAttrexist) {
						newNode.setName(attrValue);
					}
					else if (attrNameLoc == "substitutionGroup" && !refAttrexist && isTopLevelflg) {
						// substitutionGroup is accepted only on global elements without ref;
						// elsewhere it falls through to the unknown-attribute report.
						String namespace = getNamespace(domNode, attrValue, includingNS);
						String nodeName = getLocalName(attrValue);
						newNode.setEquivClassRef(namespace, nodeName);
					}
					else if (attrNameLoc == "abstract") {
						if (!refAttrexist)
							newNode.setAbstract(getBooleanValue(attrValue));
					}
					else if (attrNameLoc == "minOccurs" && !isTopLevelflg) {
						// minOccurs and maxOccurs are accepted only on local declarations.
						newNode.setMinOccurs(getMinValue(attrValue));
					}
					else if (attrNameLoc == "maxOccurs" && !isTopLevelflg) {
						newNode.setMaxOccurs(getMaxValue(attrValue));
					} else
						error2(domNode, 24526, attrNameLoc, "element", false);

				} catch (Exception e) {
					// Number-format failures and XSDExceptions from the value converters all end
					// here as an invalid-value report.
					error2(domNode, 24523, attrValue, attrNameLoc, false);
				}
			}
		}

		XMLElement currentNode = null;
		XMLNode tempNode = null;
		boolean bChild = false;

		NodeList children = domNode.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;
			currentNode = (XMLElement) tempNode;

			String localName = currentNode.getNodeLocalName();
			// bChild turns true after the first child element of any kind, so annotation is
			// accepted only as the first child.
			if (localName == "annotation" && !bChild) {
				newNode.annotation = parseAnnotation(currentNode, newNode.annotation);
			}
			// if not ref, a child can be a complexType or simpleType,
			// followed by any number of identity constraints
			else if (localName == "complexType" && !refAttrexist && !bSeenType) {
				// The inline type is taken only without ref, without a type attribute and without
				// an earlier inline type; a second type child falls to the identity branch and is
				// reported.
				XSDComplexType cType = parseComplexType(currentNode);
				cType.parent = newNode;
				newNode.setComplexType(cType);
				bSeenType = true;
			}
			else if (localName == "simpleType" && !refAttrexist && !bSeenType) {
				XSDSimpleType sType = parseSimpleType(currentNode);
				sType.parent = newNode;
				newNode.setSimpleType(sType);
				bSeenType = true;
			}
			else if (!refAttrexist) {
				// Identity constraints are keyed by expanded name in idenConsTable, which spans
				// every document of this build, so a repeated name is reported; keyrefs also go to
				// keyRefs for resolveKeyRefs.
				if (localName == "unique" || localName == "key" || localName == "keyref") {
					// The element's form is passed on; parseIdentity qualifies the constraint name
					// with the target namespace only when it equals 1.
					XSDIdentity constraint = parseIdentity(currentNode, localName, newNode.getForm());
					newNode.addIdentity(constraint);
					String expname = constraint.getExpandedName();
					if (idenConsTable.get(expname) != null) {
						error2(currentNode, 24527, localName, "element", false);
					} else {
						idenConsTable.put(expname, constraint);
					}
					if (localName == "keyref") {
						keyRefs.addElement(constraint);
					}
				} else {
					error2(domNode, 24527, localName, "element", false);
				}
			} else {
				error2(domNode, 24527, localName, "element", false);
			}
			bChild = true;
		}

		newNode.seenType = bSeenType;
		
		// "unbounded" maps to a value near Integer.MAX_VALUE, so it passes this check with any
		// minOccurs.
		if (newNode.maxOccurs < newNode.minOccurs)
			error2(domNode, 24545, "element", "max < min", false);

		// Outside redefine the reference is tried now: state 3 through resolveTypeReference, state
		// 1 through resolveReference. A node still in either state afterwards is queued, and
		// resolveNodes repeats the same calls; otherwise the declaration is checked with
		// isValidDecl right away.
		if (!redefine) {
			if (newNode.refState == 3)
				newNode.resolveTypeReference(schemaxml);
			else if (newNode.refState == 1)
				newNode.resolveReference(schemaxml);
		}
		if ((newNode.refState == 1) || (newNode.refState == 3)) {
			newNode.domNode = domNode;
			addUnresolvedNode(newNode);
		}
		else if (!newNode.isValidDecl()) {
			error(domNode, 24542, newNode.getName(), false);
		}
		return newNode;
	}

	private XSDIdentity parseIdentity(XMLElement keyDefNode, String type, int typeflg)
	throws XSDException {
		if (keyDefNode.getNamespaceURI() != xsdNamespace)
			error(keyDefNode, 24100, type, false);

		// Builds a unique, key or keyref as node type 22, 23 or 24 with its selector and fields;
		// only keyrefs keep their DOM element, which resolveKeyRefs uses for reports.
		XSDIdentity newNode = new XSDIdentity();
		String tns = schemaDefs.getTargetNSDefault();

		if (type == "unique")
			newNode.setNodeType(22);
		else if (type == "key")
			newNode.setNodeType(23);
		else if (type == "keyref") {
			newNode.setNodeType(24);
			newNode.domNode = keyDefNode;
		}

		NamedNodeMap attrs = keyDefNode.getAttributes();
		int attrsLength = attrs.getLength();
		String attrValue, attrNameLoc;
		for (int i = 0; i < attrsLength; i++) {
			XMLAttr attr = (XMLAttr) attrs.item(i);
			attrNameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrNameLoc, attr.getNamespace())) {
				attr = (XMLAttr) attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			}
			else if (attrNameLoc == "name") {
				// Example: typeflg 1 with target "urn:x" and name "k" gives expanded name
				// "urn:x:k"; otherwise it is just "k". The expanded name is the idenConsTable key
				// that a keyref's refer must match.
				if (typeflg == 1 && tns != null && tns != "")
					newNode.setExpandedName(tns + ":" + attrValue);
				else
					newNode.setExpandedName(attrValue);
				newNode.setName(attrValue);
			}
			else if (attrNameLoc == "id") {
				newNode.setID(attrValue);
				if (!schemaDefs.isNewId(attrValue))
					error(keyDefNode, 24544, attrValue, false);
			}
			else if (attrNameLoc == "refer" && type == "keyref") {
				// The refer prefix, or #default when there is none, is resolved; a non-empty
				// namespace is prepended, so refer="t:k" with t bound to "urn:x" becomes
				// "urn:x:k", the same shape as an expanded name.
				String prefix = XMLUtil.getPrefix(attrValue);
				if (prefix == null || prefix == "") prefix = "#default";
				String defaultNS = keyDefNode.resolveNamespacePrefix(prefix);
				if (defaultNS != null && defaultNS != "") {
					attrValue = defaultNS + ":" + XMLUtil.getLocalName(attrValue);
				}
				newNode.setRefer(attrValue);
			} else
				error2(keyDefNode, 24526, type, "element", false);
		}

		XMLElement currentNode = null;
		XMLNode tempNode = null;

		NodeList children = keyDefNode.getChildNodes();
		int childrenLen = children.getLength();

		boolean bAnnotation = false;
		boolean bSelector = false;
		boolean bField = false;
		for (int i = 0; i < childrenLen; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;
			currentNode = (XMLElement) tempNode;

			String localName = currentNode.getNodeLocalName();
			// bAnnotation turns true after the first child element, so annotation counts only
			// first; one selector is allowed, and fields only after it.
			if (localName == "annotation" && !bAnnotation) {
				newNode.annotation = parseAnnotation(currentNode, newNode.annotation);
			}
			else if (localName == "selector" && !bSelector) {
				newNode.setSelector(parseSelectorField(currentNode));
				bSelector = true;
			}
			else if (localName == "field" && bSelector) {
				bField = true;
				newNode.addField(parseSelectorField(currentNode));
			}
			else
				error2(keyDefNode, 24527, localName, "element", false);
			bAnnotation = true;
		}
		
		// Must contain at least one field definition
		if (!bField)
			error2(keyDefNode, 24527, type, "element", false);

		// compile the expression for validation
		if (!newNode.compileExpr(keyDefNode))
			error2(keyDefNode, 24527, type, "element", false); // xpath syntax check

		return newNode;
	}

	/**
	 * Checks a selector or field element and returns its interned xpath; the path must be
	 * non-empty and pass parsePaths, where only a field may end in an attribute step.
	 */
	private String parseSelectorField(XMLElement selectFieldNode) throws XSDException {
		String xpath = null;
		boolean bField = (selectFieldNode.getLocalName() == "field");

		if (selectFieldNode.getNamespaceURI() != xsdNamespace)
			error(selectFieldNode, 24100, selectFieldNode.getLocalName(), false);

		NamedNodeMap attrs;
		attrs = selectFieldNode.getAttributes();
		int attrLen = attrs.getLength();
		for (int i = 0; i < attrLen; i++) {
			XMLAttr attr = (XMLAttr) attrs.item(i);
			String attrName = attr.getNodeLocalName();
			String attrValue = attr.getValue();
			
			if (skipAttribute(attrName, attr.getNamespace()))
				continue;

			if (attrName == "xpath")
				xpath = attrValue.intern();
			else if (attrName == "id") {
				// An id must be an NCName and new in the current document.
				if (!XSDSimpleType.isNCName(attrValue) || !schemaDefs.isNewId(attrValue))
					error(selectFieldNode, 24544, attrValue, false);
			} else
				error2(selectFieldNode, 24526, attrName, "element", false);
		}

		XMLNode tempNode = (XMLNode) selectFieldNode.getFirstChild();
		boolean bAnnotation = false;

		while (tempNode != null) {
			if (tempNode.getNodeType() == XMLNode.ELEMENT_NODE) {
				String nodeName = ((XMLElement) tempNode).getLocalName();
				if (nodeName == "annotation" && !bAnnotation)
					bAnnotation = true;
				else {
					error2(selectFieldNode, 24527, nodeName, "element", false);
				}
			}
			tempNode = (XMLNode) tempNode.getNextSibling();
		}
		String type = selectFieldNode.getLocalName();
		// Since xpath is interned, == "" detects an empty attribute value.
		if (xpath == null || xpath == "" || !parsePaths(xpath, bField))
			error2(selectFieldNode, 24527, type, "element", false);

		return xpath;
	}

	// check the syntax of the selector or keyref 'field' attribute
	private boolean parsePaths(String expression, boolean bField) {
		// Splits the expression on '|' and each alternative on '/'. A step may start with child::
		// or '.', or, only as the last step of a field, attribute:: or '@', then an optional
		// NCName prefix and colon, then an NCName or '*'. Example: ".//a:b/@c" as a field passes:
		// "." with the extra '/' absorbed, "a:b" with prefix a, and "@c" as the last step.
		int exECur = 0;
		int exELen = expression.length();
		int slashIndex;
		int barIndex;
		boolean first;
		int colonIndex;
		boolean bRootChild;
		String nextChar;
		
		for (exECur = 0; exECur < exELen; exECur = barIndex + 1) {
			barIndex = expression.indexOf('|', exECur);
			if (barIndex < 0) barIndex = exELen;
			first = true;
			while (exECur < barIndex) {
				bRootChild = false;
				slashIndex = expression.indexOf('/', exECur);
				if (slashIndex < 0 || slashIndex > barIndex)
					slashIndex = barIndex;
				// The "::" search is not limited to this step, so the test below checks it falls
				// inside the step before treating it as an axis.
				colonIndex = expression.indexOf("::", exECur);
				while (Character.isWhitespace(expression.charAt(exECur))) exECur++;
				if (colonIndex > exECur && colonIndex < slashIndex) {
					nextChar = expression.substring(exECur, colonIndex).trim();
					if (!(nextChar.equals("child") ||
						(nextChar.equals("attribute") && barIndex == slashIndex && bField)))
						return false;
					exECur = colonIndex + 2;
				} else if (expression.charAt(exECur) == '@') {
					// barIndex == slashIndex means no '/' remains in this alternative, so this is
					// its last step.
					if (!(barIndex == slashIndex && bField))
						return false;
					exECur++;
				} else if (expression.charAt(exECur) == '.') {
					exECur++;
					bRootChild = true;
				}
				while (exECur < slashIndex && Character.isWhitespace(expression.charAt(exECur)))
					exECur++;
				colonIndex = expression.indexOf(':', exECur);
				if (colonIndex > exECur && colonIndex < slashIndex) {
					nextChar = expression.substring(exECur, colonIndex);
					if (!XSDSimpleType.isNCName(nextChar) || bRootChild)
						return false;
					exECur = colonIndex + 1;
				}
				nextChar = expression.substring(exECur, slashIndex).trim();
				// A '.' step must have nothing after it; only on the first step is a following
				// extra '/' absorbed, which lets ".//x" through.
				if (bRootChild) {
					if (!nextChar.equals(""))
						return false;
					else if (first && slashIndex + 1 < barIndex) {
						if (expression.charAt(slashIndex + 1) == '/')
							slashIndex++;
					}						
				}
				else if (!nextChar.equals("*") && !XSDSimpleType.isNCName(nextChar))
					return false;
				// Moves past the '/', or past the '|' when this was the last step, which ends the
				// inner loop.
				exECur = slashIndex + 1;
				first = false;
			}
		}
		return true;
	}

	/*
	** parse complextype element
	*/
	private XSDComplexType parseComplexType(XMLElement domElement) throws XSDException {
		if (domElement.getNamespaceURI() != xsdNamespace)
			error(domElement, 24100, "complexType", false);
		
		String attrValue, attnameLoc;
		XSDComplexType newNode = new XSDComplexType();
		// includingNS is stored on the type because resolveNodes may parse its content later,
		// after includingNS has changed, and restores the field from here first.
		newNode.includingNS = includingNS;
		newNode.domNode = domElement;

		BitSet properties = newNode.getProperties();
		// The schema's block and final defaults seed the type; its own block and final attributes
		// replace the matching bits.
		properties.or(schemaDefs.getDefaults());

		XMLAttr attr;
		boolean isTopLevelflg = isTopLevel(domElement);
		if (isTopLevelflg)
			newNode.targetNS = schemaDefs.getTargetNSDefault();

		attr = (XMLAttr) domElement.getFirstAttribute();
		while (attr != null) {
			attnameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue();
			if (skipAttribute(attnameLoc, attr.getNamespace())) {
				XMLAttr attrCopy = (XMLAttr)attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attrCopy, true));
			}
			else {
				try {
					// name is accepted only on global types; on a local type it falls through to
					// the unknown-attribute report.
					if (attnameLoc == "name" && isTopLevelflg)
						newNode.setName(attrValue);
					else if (attnameLoc == "abstract")
						newNode.setAbstract(getBooleanValue(attrValue));
					else if (attnameLoc == "block")
						parseBlockValue(attrValue, properties);
					else if (attnameLoc == "final") {
						if (!parseFinalValue(attrValue, properties, false))
							error2(domElement, 24523, attrValue, attnameLoc, false);
					}
					else if (attnameLoc == "id") {
						newNode.setID(attrValue);
						if (!schemaDefs.isNewId(attrValue))
							error(domElement, 24544, attrValue, false);
					}
					else if (attnameLoc == "mixed")
						newNode.setMixedContent(getBooleanValue(attrValue));
					else
						error2(domElement, 24526, attnameLoc, "complexType", false);

				} catch (XSDException e) {
					error2(domElement, 24523, attrValue, attnameLoc, false);
				}
			}
			attr = attr.getNextAttribute();
		}

		// currentNode starts as the complexType element and becomes the derivation element once
		// simpleContent or complexContent is found, or null when that has none. Any other child
		// ends the scan, and parseComplexContent then reads the model group and attributes
		// straight from the complexType element, skipping its annotation.
		XMLElement currentNode = domElement;
		NodeList children = currentNode.getChildNodes();
		int length = children.getLength();

		boolean bContent = false;
		boolean bAnnotation = false;
		for (int i = 0; i < length; i++) {
			XMLNode child = (XMLNode) children.item(i);
			if (child.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			XMLElement childNode = (XMLElement) child;
			String localName = childNode.getNodeLocalName();

			// After simpleContent or complexContent any further child element is reported.
			if (bContent)
				error2(childNode, 24527, localName, "element", false);
			else if (localName == "annotation" && !bAnnotation) {
				bAnnotation = true;
				newNode.annotation = parseAnnotation(childNode, newNode.annotation);
			}
			else if (localName == "simpleContent") {
				currentNode = checkContent(newNode, childNode);
				newNode.setSimpleContent(true);
				bContent = true;
			}
			else if (localName == "complexContent") {
				currentNode = checkContent(newNode, childNode);
				bContent = true;
			}
			else
				break;
		}
		// checkContent has already reported a missing derivation, so there is no content to parse.
		if (currentNode == null)
			return newNode;
		// Without simpleContent or complexContent the type is a restriction of anyType.
		if (!bContent) {
			newNode.setBaseRef(xsdNamespace, "anyType");
			newNode.setBaseType(XSDComplexType.urType);
			newNode.setDerivedBy("restriction");
		}

		// When refState is 7 the base is looked up now; in redefine mode a found base is taken
		// only if equals(newNode) holds. If it is still missing, content parsing below defers and
		// the type is queued.
		if (newNode.refState == 7) {
			XSDNode baseTyp = schemaxml.getType(newNode.refNamespace, newNode.refLocalname);
			if (baseTyp != null && (!redefine || baseTyp.equals(newNode)))
				newNode.setBaseType(baseTyp);
		} else
			newNode.setBaseType(XSDComplexType.urType);
		
		if (newNode.isSimpleContent())
			parseSimpleContent(newNode, currentNode);
		else
			parseComplexContent(newNode, currentNode);

		// Unparsed types keep the derivation element as domNode so resolveNodes can pass it to
		// parseSimpleContent or parseComplexContent again.
		if (!newNode.isParsed()) {
			newNode.domNode = currentNode;
			addUnresolvedNode(newNode);
		}

		return newNode;
	}

	/**
	 * Reads a simpleContent or complexContent element: its mixed and id attributes, then one
	 * restriction or extension child whose derivation and base QName are recorded on the type.
	 * Returns that child, or null when none is found; a missing derivation or base is reported.
	 */
	private XMLElement checkContent(XSDComplexType complexTypeNode, XMLElement contentNode)
	throws XSDException {
		if (contentNode.getNamespaceURI() != xsdNamespace)
			error(contentNode, 24100, contentNode.getLocalName(), false);
		
		XMLElement currentNode = contentNode;
		XMLAttr attr;
		for (attr = (XMLAttr) currentNode.getFirstAttribute();
				attr != null; attr = attr.getNextAttribute()) {

			String attrName = attr.getNodeLocalName();
			String attrValue = attr.getValue();
			if (skipAttribute(attrName, attr.getNamespace()))
				continue;

			// mixed here is read after mixed on complexType, so it overrides that value.
			if (attrName == "mixed")
				complexTypeNode.setMixedContent(getBooleanValue(attrValue));
			else if (attrName == "id") {
				if (!schemaDefs.isNewId(attrValue))
					error(contentNode, 24544, attrValue, false);

				if (!XSDSimpleType.isNCName(attrValue))
					error2(currentNode, 24523, attrValue, attrName, false);
			} else
				error2(currentNode, 24526, attrName, "complexType", false);
		}

		XMLNode tempNode;
		String localName;
		NodeList children = currentNode.getChildNodes();
		int length = children.getLength();
		boolean bAnnotation = false;
		boolean bDerive = false;
		boolean bBase = false;
		XMLElement derivationNode = null;

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;
			currentNode = (XMLElement) tempNode;
			localName = currentNode.getNodeLocalName();
			if (localName == "annotation" && !bAnnotation && !bDerive) {
				complexTypeNode.annotation = parseAnnotation(currentNode, complexTypeNode.annotation);
				bAnnotation = true;
			}
			else if ((localName != "restriction" && localName != "extension") || bDerive) {
				error2(contentNode, 24527, localName, "complexType", false);
			} else {
				// derivedBy is set before the attributes are read so the anyType test below sees
				// it.
				complexTypeNode.setDerivedBy(localName);
				bDerive = true;
				
				attr = (XMLAttr) currentNode.getFirstAttribute();
				while (attr != null) {
					String attrName = attr.getNodeLocalName();
					String attrValue = attr.getValue();
					if (skipAttribute(attrName, attr.getNamespace())) {

						attr = attr.getNextAttribute();
						continue;
					}

					try {
						if (attrName == "id") {
							if (!schemaDefs.isNewId(attrValue))
								error(contentNode, 24544, attrValue, false);

							if (!XSDSimpleType.isNCName(attrValue))
								error2(contentNode, 24523, attrValue, attrName, false);
						}
						else if (attrName == "base" && !bBase) {
							String namespace = getNamespace(currentNode, attrValue, includingNS);
							String base = getLocalName(attrValue);

							// anyType as base is accepted only with restriction.
							if (namespace == xsdNamespace && base == "anyType") {
								if (complexTypeNode.derivedBy != "restriction")
									error(currentNode, 24226, attrName, false);
							}
							complexTypeNode.setBaseRef(namespace, base);
							bBase = true;
						}
						else
							error2(currentNode, 24523, attrValue, attrName, false);

					} catch (XSDException e) {
						error2(currentNode, 24523, attrValue, attrName, false);
					}
					attr = attr.getNextAttribute();
				}
				derivationNode = currentNode;
			}
		}

		if (!bDerive || !bBase)
			error(contentNode, 24226, contentNode.getNodeLocalName(), false);

		return derivationNode;
	}

	private void parseSimpleContent(XSDComplexType complexTypeNode, XMLElement contentNode)
	throws XSDException {
		if (contentNode.getNamespaceURI() != xsdNamespace)
			error(contentNode, 24100, "element", false);

		// Starts unparsed and returns early while the base is missing or not yet parsed, so the
		// type stays queued and resolveNodes calls this again; once parsed is true, later problems
		// are reported without further retries.
		complexTypeNode.parsed = false;

		if (complexTypeNode.base == null) return;

		XSDSimpleType simpleBase = null;
		XSDComplexType complexBase = null;
		boolean bRestriction = complexTypeNode.derivedBy == "restriction";

		// Node type 2 is a simple type, as the switch in resolveNodes labels it, so the base is
		// either a simple type or a complex type.
		if (complexTypeNode.base.isNodeType(2))
			simpleBase = (XSDSimpleType) complexTypeNode.base;
		else
			complexBase = (XSDComplexType) complexTypeNode.base;

		if (simpleBase != null) {
			// A resolved but unparsed simple base is parsed on the spot; if that still leaves it
			// unparsed, this type waits.
			if (!simpleBase.isParsed()) {
				if (simpleBase.isResolved()) {
					simpleBase.parseDerivation();
				}
				if (!simpleBase.isParsed()) {
					return;
				}
			}

			// Restricting a plain simple type through simpleContent is reported, and the type is
			// marked parsed so it is not retried.
			if (bRestriction) {
				error(contentNode, 24226, contentNode.getNodeLocalName(), false);
				complexTypeNode.parsed = true;
				return;
			}
			else if (simpleBase.properties.get(3))
				error(contentNode, 24539, "extension", false);
		}
		else if (complexBase != null) {
			if (!complexBase.isParsed())
				return;

			// Bit 4 is the final-restriction bit and bit 3 the final-extension bit set by
			// parseFinalValue; a base carrying the one matching this derivation is reported, and
			// parsing continues.
			if (bRestriction) {
				if (complexBase.properties.get(4))
					error(contentNode, 24539, "restriction", false);
			} else {
				if (complexBase.properties.get(3))
					error(contentNode, 24539, "extension", false);
			}
			// A restriction wraps the base's simple type in a new restricted simple type, so
			// facets added below land on the wrapper and not on the base; an extension reuses the
			// base's simple type as it is.
			if (complexBase.isSimpleContent()) {
				if (bRestriction) {
					simpleBase = new XSDSimpleType();
					simpleBase.setDerivation("restriction");
					simpleBase.setBaseType(complexBase.simpleType);
				}
				else {
					simpleBase = complexBase.simpleType;
				}
			} else if (!bRestriction || complexBase.getContent() != 13) {
				// A complex base without simple content is accepted only for restriction when its
				// content is 13; otherwise it is reported and parsing stops.
				error(contentNode, 24226, complexBase.getName(), false);
				return;
			}
		}
		complexTypeNode.parsed = true;

		XMLElement currentNode = contentNode;
		NodeList children;
		XMLNode tempNode;
		XSDAttrGroup attrGroup = complexTypeNode.getAttrGroup();

		children = currentNode.getChildNodes();
		int length = children.getLength();

		String attrValue, nodeName;
		boolean bContent = false;
		boolean bAttr = false;
		boolean bAnyAttr = false;
		boolean bRestrict = false;

		String patterns = null;
		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			currentNode = (XMLElement) tempNode;
			nodeName = currentNode.getNodeLocalName();
			// The first annotation goes to the attribute group, merged into the type's existing
			// annotation.
			if (nodeName == "annotation" && !bContent) {
				bContent = true;
				attrGroup.annotation = parseAnnotation(currentNode, complexTypeNode.annotation);
			}
			// any number of attribute or attributeGroup elements,
			// nothing of them after an anyAttribute
			else if (nodeName == "attribute" && !bAnyAttr) {
				attrGroup.addNode(parseAttribute(currentNode));
				bAttr = true;
			}
			else if (nodeName == "anyAttribute" && !bAnyAttr) {
				bAnyAttr = true;
				attrGroup.setWildcard(parseAnyAttribute(currentNode));
				bAttr = true;
			}
			else if (nodeName == "attributeGroup" && !bAnyAttr) {
				attrGroup.addNode(parseAttrGroup(currentNode));
				bAttr = true;
			}
			else if (nodeName == "simpleType" && bRestriction && !bAttr && !bRestrict) {
				// An inline simpleType is allowed only in a restriction, before any attribute or
				// facet, and replaces simpleBase with a fresh restriction of it.
				simpleBase = new XSDSimpleType();
				simpleBase.setDerivation("restriction");
				simpleBase.setBaseType(parseSimpleType(currentNode));
			}
			else if (isFacet(nodeName) && bRestriction && !bAttr) {
				try {
					attrValue = currentNode.getAttribute("value");
					// Patterns are joined with "|" and set once after the loop so they act as
					// alternatives: "[a-z]+" then "[0-9]+" become "[a-z]+|[0-9]+".
					if (nodeName == "pattern") {
						if (patterns == null)
							patterns = attrValue;
						else
							patterns += "|" + attrValue;
					} else {
						// Other facets need a simple type to restrict; without one parsing stops.
						if (simpleBase == null) {
							error(contentNode, 24226, complexTypeNode.base.getName(), false);
							return;
						}
						if (nodeName == "enumeration") {
							XMLElement annNode = (XMLElement) currentNode.getElementsByTagName("annotation").item(0);
							XSDAnnotation ann = null;
							if (annNode != null)
								ann = parseAnnotation(annNode, null);
							simpleBase.setEnumeration(currentNode, ann);
						}
						else
							simpleBase.setFacet(nodeName, attrValue);
					}
					bRestrict = true;
				} catch (Exception e) {
					error2(contentNode, 24068, nodeName, "complexType", false);
				}
			} else {
				// Any other child, including a facet after attributes, ends parsing with a report
				// while the type stays marked parsed.
				error2(contentNode, 24527, nodeName, "complexType", false);
				return;
			}
			bContent = true;
		}
		
		if (simpleBase == null) {
			error(contentNode, 24226, complexTypeNode.base.getName(), false);
			return;
		}
		if (patterns != null) {
			try {
				simpleBase.setFacet("pattern", patterns);
			} catch (Exception e) {
				error2(contentNode, 24068, "pattern", "complexType", false);
			}
		}

		// The type becomes text-only with simpleBase as its value type; a complex base also
		// supplies the base attribute group, as restriction or extension.
		complexTypeNode.simpleType = simpleBase;
		complexTypeNode.setContent("textOnly");

		if (complexBase != null) {
			attrGroup.restriction = bRestriction;
			attrGroup.base = complexBase.getAttrGroup();
		}
		// Cleared once the content is built, dropping the DOM reference kept for resolveNodes.
		complexTypeNode.domNode = null;
	}

	private void parseComplexContent(XSDComplexType complexTypeNode, XMLElement currentNode)
	throws XSDException {
		if (currentNode.getNamespaceURI() != xsdNamespace)
			error(currentNode, 24100, "element", false);

		// Defers by marking unparsed while the base is missing or unparsed, so resolveNodes
		// retries it; from here on the type counts as parsed even when later checks report errors.
		if (complexTypeNode.base == null || !complexTypeNode.base.isParsed()) {
			complexTypeNode.parsed = false;
			return;
		}
		complexTypeNode.parsed = true;

		XSDComplexType baseNode = null;

		// A simple-type base is reported and parsing stops; so is a complex base with simple
		// content below.
		if (complexTypeNode.base.isNodeType(2)) {
			error(currentNode, 24226, currentNode.getNodeLocalName(), false);
			return;
		}
		baseNode = (XSDComplexType) complexTypeNode.base;

		if (baseNode.isSimpleContent()) {
			error(currentNode, 24226, currentNode.getNodeLocalName(), false);
			return;
		}

		// Bit 4 (final restriction) or bit 3 (final extension) on the base matching this
		// derivation is reported, and parsing continues.
		if (complexTypeNode.derivedBy == "restriction") {
			if (baseNode.properties.get(4))
				error(currentNode, 24539, "restriction", false);
		} else {
			if (baseNode.properties.get(3))
				error(currentNode, 24539, "extension", false);
		}

		XMLNode tempNode;
		XMLElement childNode;
		NodeList children;
		String nodeName;
		XSDAttrGroup attrGroup = complexTypeNode.getAttrGroup();
		XSDGroup typeGroup = null;

		children = currentNode.getChildNodes();
		int length = children.getLength();

		boolean bContent = false;
		boolean bMix = false;
		boolean bAttr = false;
		boolean bAnyAttr = false;

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			childNode = (XMLElement) tempNode;
			nodeName = childNode.getNodeLocalName();
			if (nodeName == "annotation" && !bContent) {
				bContent = true;
				// Without complexContent, currentNode is the complexType itself, whose annotation
				// parseComplexType already read.
				if (currentNode.getNodeLocalName() != "complexType")
					complexTypeNode.annotation = parseAnnotation(childNode, complexTypeNode.annotation);
			}
			// any number of attribute or attributeGroup elements,
			// nothing of them after an anyAttribute
			else if (nodeName == "attribute" && !bAnyAttr) {
				attrGroup.addNode(parseAttribute(childNode));
				bAttr = true;
			}
			else if (nodeName == "anyAttribute" && !bAnyAttr) {
				bAnyAttr = true;
				attrGroup.setWildcard(parseAnyAttribute(childNode));
				bAttr = true;
			}
			else if (nodeName == "attributeGroup" && !bAnyAttr) {
				attrGroup.addNode(parseAttrGroup(childNode));
				bAttr = true;
			}
			else if (!bAttr && !bMix) {
				if (nodeName == "group") {
					bMix = true;
					typeGroup = parseGroup(childNode);
				}
				else if (nodeName == "sequence" || nodeName == "choice" || nodeName == "all") {
					bMix = true;
					typeGroup = parseCompositor(childNode,nodeName);
				}
				else {
					error2(currentNode, 24527, nodeName, "complexType", false);
					continue;
				}
			}
			else {
				error2(currentNode, 24527, nodeName, "complexType", false);
				return;
			}
			bContent = true;
		}
		// Content counts as empty with no group, with an empty group that is not a sequence (order
		// 0), or with an empty sequence whose minOccurs is 0.
		boolean bEmpty = false;
		if (typeGroup == null)
			bEmpty = true;	// no type group at all: empty content
		else if (typeGroup.length() == 0) {
			if (typeGroup.order != 0)
				bEmpty = true;
			else if (typeGroup.getMinOccurs() == 0)
				bEmpty = true;
		}

		// A type whose content is already 13 keeps it; otherwise restriction gives empty or
		// elementOnly, and an empty extension inherits the base's content kind.
		if (complexTypeNode.derivedBy == "restriction") {
			if (complexTypeNode.content != 13) {
				if (bEmpty)
					complexTypeNode.setContent("empty");
				else
					complexTypeNode.setContent("elementOnly");
			}
		} else {
			if (complexTypeNode.content != 13) {
				if (bEmpty && baseNode != null)
					complexTypeNode.content = baseNode.content;
				else
					complexTypeNode.setContent("elementOnly");
			}
		}
		// For extension the base's particles come first: with no own group the base's group object
		// is reused, otherwise a new type group from initTypeGroup(0) holds the base group and
		// then the own one.
		if (baseNode != null && baseNode != XSDComplexType.urType) {
			attrGroup.restriction = (complexTypeNode.derivedBy == "restriction");
			attrGroup.base = baseNode.getAttrGroup();
			if (complexTypeNode.derivedBy == "extension" && baseNode.typeGroup != null) {
				if (typeGroup == null) {
					complexTypeNode.typeGroup = baseNode.typeGroup;
				} else {
					complexTypeNode.initTypeGroup(0);
					XSDGroup cTG = complexTypeNode.getTypeGroup();
					cTG.addParticleNode(baseNode.typeGroup);
					cTG.addParticleNode(typeGroup);
				}
			}
		}
		// Restrictions, and extensions of a base without a group, keep just their own group.
		if (complexTypeNode.typeGroup == null && typeGroup != null)
			complexTypeNode.setTypeGroup(typeGroup);
	}

	/*
	** builds a Simple Type definition
	*/
	// merge top level and local for simpletype
	private XSDSimpleType parseSimpleType(XMLElement domNode) throws XSDException {
		XMLElement currentNode = domNode;
		String attrValue, attnameLoc;

		// Parses a global or local simpleType: name (global only), id and final attributes, an
		// optional leading annotation, then one of restriction, list or union, which fills in
		// newNode.
		XSDSimpleType newNode = new XSDSimpleType();
		if (currentNode.getNamespace() != xsdNamespace)
			error(currentNode, 24100, "simpleType", false);

		boolean bAnnotation = false;
		boolean bDerivation = false;
		String finalValue = null;
		XMLAttr attr;

		XSDAnnotation annotation = null;
		boolean isTopLevelflg = isTopLevel(domNode);
		if (isTopLevelflg)
			newNode.targetNS = schemaDefs.getTargetNSDefault();

		attr = (XMLAttr) currentNode.getFirstAttribute();
		while (attr != null) {
			attnameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue();

			// Foreign attributes collect in a local annotation that is handed to parseAnnotation,
			// so they join the annotation child's content.
			if (skipAttribute(attnameLoc, attr.getNamespace())) {
				if (annotation == null) annotation = new XSDAnnotation();
				XMLAttr attrCopy = (XMLAttr) attr.cloneNode(true);
				annotation.addAttribute((XMLAttr)doc.importNode(attrCopy, true));
			} else {
				try {
					if (attnameLoc == "name" && isTopLevelflg)
						newNode.setName(attrValue);
					else if (attnameLoc == "id") {
						if (!schemaDefs.isNewId(attrValue))
							error(currentNode, 24544, attrValue, true);
					}
					else if (attnameLoc == "final")
						finalValue = attrValue;
					else
						error2(currentNode, 24526, attnameLoc, "simpleType", false);

				} catch (XSDException e) {
					error2(currentNode, 24523, attrValue, attnameLoc, false);
				}
			}
			attr = attr.getNextAttribute();
		}
		// An explicit final is parsed into properties, accepting restriction, list, union and
		// #all, instead of copying the schema defaults.
		if (finalValue != null) {
			if (!parseFinalValue(finalValue, newNode.properties, true))
				error2(currentNode, 24523, finalValue, "final", false);
		}
		else newNode.properties.or(schemaDefs.getDefaults());

		XMLNode tempNode = (XMLNode) currentNode.getFirstChild();
		while (tempNode != null) {
			if (tempNode.getNodeType() == XMLNode.ELEMENT_NODE) {
				currentNode = (XMLElement) tempNode;
				String localName = currentNode.getLocalName();

				// After the derivation element any further child element is reported.
				if (bDerivation)
					error(currentNode, 24534, localName, false);
				else if (localName == "annotation" && !bAnnotation) {
					newNode.annotation = parseAnnotation(currentNode, annotation);
					bAnnotation = true;
				}
				else if (localName == "restriction") {
					bDerivation = true;
					parseRestriction(currentNode, newNode);
				}
				else if (localName == "list") {
					bDerivation = true;
					parseList(currentNode, newNode);
				}
				else if (localName == "union") {
					bDerivation = true;
					parseUnion(currentNode, newNode);
				}
				else
					error(domNode, 24226, localName, false);
			}
			tempNode = (XMLNode) tempNode.getNextSibling();
		}
		if (!bDerivation)
			error(domNode, 24226, "missing derivation", false);
		
		return newNode;
	}

	private XSDSimpleType parseRestriction(XMLElement currentNode, XSDSimpleType parent)
	throws XSDException {
		// Handles restriction inside a simpleType: the base comes from the base attribute or an
		// inline simpleType, then facets follow. A base not found yet is recorded by name with
		// setReference, and the type is queued when isResolved() is false at the end.
		String base = currentNode.getAttribute("base");
		String nodeName, attrValue;
		NodeList children;
		boolean bContent = false;
		boolean bTypeUsed = false;

		parent.setDerivation("restriction");
		parent.resolved = true;

		if (base != null && !base.equals("")) {
			bTypeUsed = true;
			String namespace = getNamespace(currentNode, base, includingNS);
			String localName = getLocalName(base);
			XSDSimpleType tempParent = (XSDSimpleType) schemaxml.getType(namespace, localName,
					2);

			// In redefine mode a found base is taken only if it equals parent; a base carrying the
			// final-restriction bit 4 is reported.
			if (tempParent != null && (!redefine || tempParent.equals(parent))) {
				parent.setBaseType(tempParent);
				if (tempParent.properties.get(4))
					error(currentNode, 24214, "restriction", false);
			}
			else {
				parent.setReference(namespace, localName);
			}
		}
		children = currentNode.getChildNodes();
		int length = children.getLength();
		String pattern = null;
		XMLNode tempNode;
		XMLElement tempTok;
		boolean bFacet = false;

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;
			tempTok = (XMLElement) tempNode;

			nodeName = tempTok.getNodeLocalName();
			attrValue = tempTok.getAttribute("value");

			// A leading annotation is accepted and skipped without being parsed.
			if (nodeName == "annotation" && !bContent) {
				bContent = true;
			}
			else if (nodeName == "simpleType" && !bFacet && !bTypeUsed) {
				// An inline base is allowed only without a base attribute and before any facet.
				bTypeUsed = true;
				parent.setBaseType(parseSimpleType(tempTok));
			}
			else if (isFacet(nodeName)) {
				try {
					bFacet = true;
					if (nodeName == "pattern") {
						if (pattern == null)
							pattern = attrValue;
						else
							pattern += "|" + attrValue;
					}
					else if (nodeName == "enumeration") {
						// When getBasicType() is 19, enumeration values are also read as QNames
						// against this element's prefixes and passed to addNotationValue for
						// checkNotation. Example: "p:gif" with p bound to "urn:n" gives namespace
						// "urn:n" and local name "gif".
						if (parent.getBasicType() == 19) {
							String prefix = XMLUtil.getPrefix(attrValue);
							String tempURIRef = currentNode.resolveNamespacePrefix(prefix == "" ? "#default" : prefix);
							String localPort = XMLUtil.getLocalName(attrValue);
							QxName enName = new QxName(tempURIRef, localPort, prefix, attrValue);
							schemaxml.addNotationValue(enName);
						}
						XMLElement annNode = (XMLElement) tempTok.getElementsByTagName("annotation").item(0);
						XSDAnnotation ann = null;
						if (annNode != null)
							ann = parseAnnotation(annNode, null);
						parent.setEnumeration(tempTok, ann);
					}
					else
						parent.setFacet(nodeName, attrValue);
				} catch (Exception e) {
					// A failing facet is reported on its own and the remaining children are still
					// read.
					error2(currentNode, 24068, nodeName, "simpleType", false);
				}
			} else
				error(currentNode, 24226, nodeName, false);
			bContent = true;
		}
		// Neither a base attribute nor an inline type is reported.
		if (!bTypeUsed)
			error(currentNode, 24226, "restriction", false);
		// Patterns are joined as in parseSimpleContent and set once so they act as alternatives.
		if (pattern != null) {
			try {
				parent.setFacet("pattern", pattern);
			} catch (Exception e) {
				error2(currentNode, 24068, "pattern", "simpleType", false);
			}
		}
		if (!parent.isResolved())
			addUnresolvedNode(parent);

		return parent;
	}

	private XSDSimpleType parseList(XMLElement currentNode, XSDSimpleType parent)
	throws XSDException {
		// The item type comes from the itemType attribute or one inline simpleType; one not found
		// yet is recorded with setReference, and the type is queued when isResolved() is false.
		parent.setDerivation("list");

		boolean bTypeUsed = false;
		boolean bContent = false;
		String itemType = currentNode.getAttribute("itemType");
		String attrValue, nodeName;
		XMLNode tempNode;
		XMLElement tempTok;
		NodeList children;

		if (itemType != null && !itemType.equals("")) {
			bTypeUsed = true;
			String namespace = getNamespace(currentNode, itemType, includingNS);
			String localName = getLocalName(itemType);
			XSDSimpleType tempItem = (XSDSimpleType) schemaxml.getType(namespace, localName,
					2);

			if (tempItem != null) {
				parent.setItemType(tempItem);
			}
			else {
				parent.setReference(namespace, localName);
			}
		}

		children = currentNode.getChildNodes();
		int length = children.getLength();

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE)
				continue;

			tempTok = (XMLElement) tempNode;
			nodeName = tempTok.getNodeLocalName();
			attrValue = tempTok.getAttribute("value");

			// Annotation counts only as the first child; a second inline type or any other child
			// is reported.
			if (nodeName == "annotation" && !bContent)
				bContent = true;
			else if (nodeName == "simpleType" && !bTypeUsed) {
				bTypeUsed = true;
				parent.setItemType(parseSimpleType(tempTok));
			} else {
				error(currentNode, 24226, nodeName, false);
			}
			bContent = true;
		}
		if (!bTypeUsed)
			error(currentNode, 24226, "list", false);

		if (!parent.isResolved()) {
			addUnresolvedNode(parent);
		}
		return parent;
	}

	private XSDSimpleType parseUnion(XMLElement currentNode, XSDSimpleType parent)
	throws XSDException {
		// Members come from the whitespace-separated memberTypes list, then from any number of
		// inline simpleType children, in that order. A name not found yet is added as a bare
		// XSDNode holding only namespace and local name, and the type is queued when isResolved()
		// is false.
		String memberTypes = currentNode.getAttribute("memberTypes");
		parent.setDerivation("union");

		boolean bTypeFound = false;
		boolean bContent = false;
		XSDSimpleType tempMember = null;

		String attrValue, nodeName;
		XMLNode tempNode;
		XMLElement tempTok;
		NodeList children;

		if (memberTypes != null && !memberTypes.equals("")) {
			bTypeFound = true;
			StringTokenizer tokens = new StringTokenizer(memberTypes);
			while (tokens.hasMoreTokens()) {
				String nexttoken = tokens.nextToken();
				String namespace = getNamespace(currentNode, nexttoken, includingNS);
				String localName = getLocalName(nexttoken);
				tempMember = (XSDSimpleType) schemaxml.getType(namespace, localName,
						2);
				try {
					if (tempMember != null) {
						parent.addMemberType(tempMember);
					} else {
						parent.addMemberType(new XSDNode(namespace, localName));
					}

				} catch (XSDException e) {
					// A member that addMemberType rejects is reported and the remaining members
					// are still added.
					error(currentNode, 24539, "union", false);
				}
			}
		}
		children = currentNode.getChildNodes();
		int length = children.getLength();

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;
			tempTok = (XMLElement) tempNode;

			nodeName = tempTok.getNodeLocalName();
			attrValue = tempTok.getAttribute("value");

			if (nodeName == "annotation" && !bContent) {
				bContent = true;
			}
			else if (nodeName == "simpleType") {
				bTypeFound = true;
				tempMember = parseSimpleType(tempTok);
				try {
					parent.addMemberType(tempMember);
				} catch (XSDException e) {
					error(currentNode, 24539, "union", false);
				}
			} else {
				error(currentNode, 24226, nodeName, false);
			}
			bContent = true;
		}
		if (!bTypeFound)
			error(currentNode, 24226, "union", false);
		if (!parent.isResolved())
			addUnresolvedNode(parent);
		return parent;
	}

	/*
	** the XMLNode is a group element
	*/
	private XSDGroup parseGroup(XMLElement domNode) throws XSDException {
		// Parses a group definition (global, named) or a group reference (local, ref); occurrence
		// bounds are accepted only on local groups, and a definition holds its one compositor as
		// its particle.
		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, "group", false);
		
		boolean refAttrexist = isRef(domNode);
		boolean isTopLevelflg = isTopLevel(domNode);

		if (refAttrexist && isTopLevelflg) {
			error2(domNode, 24526, "ref", "group", false);
			return null;
		}

		String attrValue, attrNameLoc;
		XSDGroup newNode = new XSDGroup();
		// Order 0 is the value parseCompositor gives a sequence.
		newNode.order = 0;

		NamedNodeMap attrs = domNode.getAttributes();
		int attrLength = attrs.getLength();
		for (int i = 0; i < attrLength; i++) {
			XMLAttr attr = (XMLAttr) attrs.item(i);
			attrNameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrNameLoc, attr.getNamespace())) {
				attr = (XMLAttr)attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			} else {
				try {
					if (attrNameLoc == "ref" && !isTopLevelflg) {
						String namespace = getNamespace(domNode, attrValue, includingNS);
						String nodeName = getLocalName(attrValue);
						newNode.setRef(namespace, nodeName);
					}
					else if (attrNameLoc == "name" && !refAttrexist && isTopLevelflg) {
						newNode.setName(attrValue);
					}
					else if (attrNameLoc == "id") {
						newNode.setID(attrValue);
						if (!schemaDefs.isNewId(attrValue))
							error(domNode, 24544, attrValue, false);
					}
					else if (attrNameLoc == "minOccurs" && !isTopLevelflg)
						newNode.setMinOccurs(getMinValue(attrValue));
					else if (attrNameLoc == "maxOccurs" && !isTopLevelflg)
						newNode.setMaxOccurs(getMaxValue(attrValue));
					else
						error2(domNode, 24526, attrNameLoc, "group", false);

				} catch (Exception e) {
					error2(domNode, 24523, attrValue, attrNameLoc, false);
				}
			}
		}
		if (newNode.maxOccurs < newNode.minOccurs)
			error2(domNode, 24545, "group", "max < min", false);

		XMLNode tempNode;
		XMLElement tempTok;
		NodeList children;
		boolean bAnnotation = false;
		int nCompositor = 0;
		children = domNode.getChildNodes();
		int length = children.getLength();
		String localName;

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			tempTok = (XMLElement) tempNode;
			localName = tempTok.getNodeLocalName();
			if (localName == "annotation" && !bAnnotation) {
				newNode.annotation = parseAnnotation(tempTok, newNode.annotation);
			}
			else if (!refAttrexist) {
				// nCompositor counts accepted compositors: the error branch decrements before the
				// shared increment, so a rejected child leaves it unchanged. Example: "element"
				// then "sequence" leaves 0 after the element, so the sequence is still accepted,
				// and any later compositor is rejected.
				if (localName == "all" && nCompositor == 0) {
					newNode.addParticleNode(parseCompositor(tempTok, localName));
				}
				else if ((localName == "choice" || localName == "sequence") && nCompositor == 0) {
					newNode.addParticleNode(parseCompositor(tempTok, localName));
				} else {
					nCompositor--;
					error2(domNode, 24527, localName, "group", false);
				}
				nCompositor++;
			} else {
				error2(domNode, 24527, localName, "group", false);
			}
			bAnnotation = true;
		}
		
		// Only references are resolved; outside redefine it is tried now, and a group still in
		// state 1 is queued.
		if (refAttrexist) {
			if (!redefine)
				newNode.resolveReference(schemaxml);

			if (newNode.refState == 1) {
				addUnresolvedNode(newNode);
			}
		}

		return newNode;
	}

	private XSDGroup parseCompositor(XMLElement domNode, String iden) throws XSDException {
		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, iden, false);
			
		// Order is 0 for sequence, 1 for choice and 2 for any other name, which callers pass only
		// for all.
		XSDGroup newNode = new XSDGroup();
		if (iden == "sequence")
			newNode.order = 0;
		else if (iden == "choice")
			newNode.order = 1;
		else
			newNode.order = 2;

		int minCnt;
		int maxCnt;
		String attrValue, attrName;
		NamedNodeMap attrs = domNode.getAttributes();
		int attrLength = attrs.getLength();

		for (int i = 0; i < attrLength; i++) {
			XMLAttr attr = (XMLAttr) attrs.item(i);
			attrName = attr.getNodeLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrName, attr.getNamespace())) {
				attr = (XMLAttr)attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			} else {
				try {
					if (attrName == "id") {
						newNode.setID(attrValue);
						if (!schemaDefs.isNewId(attrValue))
							error(domNode, 24544, attrValue, false);
					}
					else if (attrName == "minOccurs") {
						minCnt = getMinValue(attrValue);

						// an all group may not occur more than once
						if (minCnt > 1 && newNode.order == 2)
							error2(domNode, 24523, attrValue, attrName, false);
						else
							newNode.setMinOccurs(minCnt);
					}
					else if (attrName == "maxOccurs") {
						maxCnt = getMaxValue(attrValue);
						// An all group also needs maxOccurs of exactly 1.
						if (maxCnt != 1 && newNode.order == 2)
							error(domNode, 24523, attrName, false);
						else
							newNode.setMaxOccurs(maxCnt);
					} else
						error2(domNode, 24526, attrName, iden, false);

				} catch (Exception e) {
					error2(domNode, 24523, attrValue, attrName, false);
				}
			}
		}
		if (newNode.maxOccurs < newNode.minOccurs)
			error2(domNode, 24545, "group", "max < min", false);

		String localName;
		XMLNode tempNode;
		XMLElement tempTok;
		NodeList children;
		boolean bAnnotation = false;

		children = domNode.getChildNodes();
		int length = children.getLength();

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			tempTok = (XMLElement) tempNode;
			localName = tempTok.getNodeLocalName();
			
			if (localName == "annotation" && !bAnnotation) {
				newNode.annotation = parseAnnotation(tempTok, newNode.annotation);
			}
			else if (localName == "element") {
				XSDElement particle = parseElement(tempTok);
				// Inside all, an element with maxOccurs above 1 is reported but still added.
				if (newNode.order == 2 && particle.maxOccurs > 1)
					error2(domNode, 24527, localName, iden, false);
				newNode.addParticleNode(particle);
			}
			else if (newNode.order != 2) {
				// Nested groups, wildcards and nested choice or sequence are allowed only outside
				// all; a nested all is reported in every case.
				if (localName == "group")
					newNode.addParticleNode(parseGroup(tempTok));
				else if (localName == "any")
					newNode.addParticleNode(parseAny(tempTok));
				else if (localName == "choice" || localName == "sequence")
					newNode.addParticleNode(parseCompositor(tempTok, localName));
				else
					error2(domNode, 24527, localName, iden, false);
			} else
				error2(domNode, 24527, localName, iden, false);
			bAnnotation = true;
		}
		return newNode;
	}

	/*
	** load the attribute group object
	*/
	private XSDAttrGroup parseAttrGroup(XMLElement domNode) throws XSDException {
		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, "attributeGroup", false);
			
		// Parses an attributeGroup definition (global, named) or reference (local, ref). A
		// reference accepts no attribute children, and anyAttribute closes a group to further
		// attributes.
		boolean refAttrExist = isRef(domNode);
		boolean isTopLevelFlag = isTopLevel(domNode);

		XSDAttrGroup newNode = new XSDAttrGroup(6);

		String attrValue, attrName;
		XMLNode tempNode;
		XMLElement tempTok;
		NodeList children;
		NamedNodeMap attrs;

		attrs = domNode.getAttributes();
		int attrLength = attrs.getLength();

		for (int i = 0; i < attrLength; i++) {
			XMLAttr attr = (XMLAttr) attrs.item(i);
			attrName = attr.getNodeLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrName, attr.getNamespace())) {
				attr = (XMLAttr)attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			}
			else if (attrName == "id") {
				newNode.setID(attrValue);
				if (!schemaDefs.isNewId(attrValue))
					error(domNode, 24544, attrValue, false);
			}
			else if (attrName == "ref" && !isTopLevelFlag) {
				String namespace = getNamespace(domNode, attrValue, includingNS);
				String nodeName = getLocalName(attrValue);
				newNode.setRef(namespace, nodeName);
			}
			else if (attrName == "name" && !refAttrExist && isTopLevelFlag) {
				newNode.setName(attrValue);
			}
			else {
				error2(domNode, 24526, attrName, "attributeGroup", false);
			}
		}
		children = domNode.getChildNodes();
		int length = children.getLength();

		boolean bAnnotation = false;
		// Starting closed when ref is present rejects attribute content under a reference.
		boolean bClosed = refAttrExist;
		String localName;

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			tempTok = (XMLElement) tempNode;
			localName = tempTok.getNodeLocalName();
			
			if (localName == "annotation" && !bAnnotation) {
				newNode.annotation = parseAnnotation(tempTok, newNode.annotation);
			}
			else if (localName == "attribute" && !bClosed) {
				newNode.addNode(parseAttribute(tempTok));
			}
			else if (localName == "attributeGroup" && !bClosed) {
				newNode.addNode(parseAttrGroup(tempTok));
			}
			else if (localName == "anyAttribute" && !bClosed) {
				newNode.setWildcard(parseAnyAttribute(tempTok));
				bClosed = true;
			} else {
				error2(domNode, 24527, localName, "attributeGroup", false);
			}
			bAnnotation = true;
		}

		// Only references are resolved; outside redefine it is tried now, and one still in state 1
		// is queued with its DOM element.
		if (refAttrExist) {
			if (!redefine) {
				newNode.resolveReference(schemaxml);
			}
			if (newNode.refState == 1) {
				newNode.domNode = domNode;
				addUnresolvedNode(newNode);
			}
		}

		return newNode;
	}

	/*
	** handle attribute element
	*/
	private XSDAttribute parseAttribute(XMLElement domNode) throws XSDException {
		// Parses an attribute declaration or reference: use maps onto occurrence bounds, the type
		// comes from the type attribute or one inline simpleType, and references are resolved as
		// in parseElement.
		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, "attribute", false);
		
		boolean bType = false;
		boolean refAttrExist = isRef(domNode);
		boolean isTopLevelflg = isTopLevel(domNode);

		XSDAttribute newNode = new XSDAttribute();
		String attrNameLoc, attrValue;
		NamedNodeMap attrs;
		XMLAttr attr;

		boolean valueExist = false;
		boolean isFixedOrDefault = false;
		String value = null;

		// by default, the form in which the decl is to appear is set by parent
		// unless this is a global decl
		if (!isTopLevelflg && !refAttrExist)
			newNode.setForm(schemaDefs.getAttrFormDefault());

		attrs = domNode.getAttributes();
		int attrLength = attrs.getLength();
		for (int i = 0; i < attrLength; i++) {
			attr = (XMLAttr) attrs.item(i);
			attrNameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue().intern();

			if (skipAttribute(attrNameLoc, attr.getNamespace())) {
				attr = (XMLAttr)attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			} else {
				try {
					if (attrNameLoc == "id") {
						newNode.setID(attrValue);
						if (!schemaDefs.isNewId(attrValue))
							error(domNode, 24544, attrValue, false);
					}
					else if (attrNameLoc == "ref") {
						String namespace = getNamespace(domNode, attrValue, includingNS);
						String nodeName = getLocalName(attrValue);
						newNode.setRef(namespace, nodeName);
					}
					else if (attrNameLoc == "name" && !refAttrExist) {
						newNode.setName(attrValue);
					}
					else if (attrNameLoc == "type" && !refAttrExist) {
						String namespace = getNamespace(domNode, attrValue, includingNS);
						String nodeName = getLocalName(attrValue);
						newNode.setTypeRef(namespace, nodeName);
						bType = true;
					}
					else if (attrNameLoc == "form" && !isTopLevelflg && !refAttrExist) {
						newNode.setForm(attrValue);
					}
					else if (attrNameLoc == "use" && !isTopLevelflg) {
						// use="required" sets minOccurs 1, "optional" minOccurs 0 and "prohibited"
						// maxOccurs 0; use on a global declaration falls through to the
						// unknown-attribute report.
						if (attrValue == "required") {
							newNode.setMinOccurs(1);
						} 
						else if (attrValue == "prohibited") {
							newNode.setMaxOccurs(0);
						}
						else if (attrValue == "optional") {
							newNode.setMinOccurs(0);
						} else {
							error2(domNode, 24523, attrValue, attrNameLoc, false);
						}
					}
					else if (attrNameLoc == "default") {
						newNode.setDefault(attrValue);
					}
					else if (attrNameLoc == "fixed") {
						newNode.setFixed(attrValue);
					} else
						error2(domNode, 24526, attrNameLoc, "attribute", false);

				} catch (Exception e) {
					error2(domNode, 24523, attrValue, attrNameLoc, false);
				}
			}
		}

		if (value != null) {
			if (isFixedOrDefault == true)
				newNode.setDefault(value);
			else
				newNode.setFixed(value);
		} else if (isFixedOrDefault || valueExist)
			error2(domNode, 24523, value, "value", false);

		String localName;
		XMLNode tempNode;
		XMLElement tempTok;
		boolean bAnnotation = false;
		NodeList children = domNode.getChildNodes();
		int length = children.getLength();

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			tempTok = (XMLElement) tempNode;
			localName = tempTok.getNodeLocalName();
			
			if (localName == "annotation" && !bAnnotation) {
				newNode.annotation = parseAnnotation(tempTok, newNode.annotation);
			}
			else if (localName == "simpleType" && !bType && !refAttrExist) {
				// An inline simpleType is allowed only without a type attribute or ref, and links
				// back to the attribute through parent.
				bType = true;
				XSDSimpleType stype = parseSimpleType(tempTok);
				if (stype == null) {
					stype = new XSDSimpleType();
					stype.domNode = tempTok;
					stype.parent = newNode;
					addUnresolvedNode(stype);
				} else {
					stype.parent = newNode;
					newNode.setSimpleType(stype);
				}
			} else
				error2(domNode, 24527, localName, "attribute", false);
			bAnnotation = true;
		}

		if (!redefine) {
			if (newNode.refState == 3)
				newNode.resolveTypeReference(schemaxml);
			else if (newNode.refState == 1)
				newNode.resolveReference(schemaxml);
		}
		// The DOM element is kept in every case so resolveNodes can report against it.
		newNode.domNode = domNode;
		if (newNode.refState == 3 || newNode.refState == 1) {
			addUnresolvedNode(newNode);
		}
		return newNode;
	}

	/*
	** load the element 'any'
	*/
	private XSDAny parseAny(XMLElement domNode) throws XSDException {
		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, "any", false);
		
		// Reads an element wildcard: occurrence bounds, processContents and namespace, with an
		// optional annotation as its only child.
		XSDAny newNode = new XSDAny();
		String attrNameLoc, attrValue;
		NamedNodeMap attrs = domNode.getAttributes();
		int attrLength = attrs.getLength();
		XMLAttr attr;
		
		for (int i = 0; i < attrLength; i++) {
			attr = (XMLAttr) attrs.item(i);
			attrNameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrNameLoc, attr.getNamespace())) {
				attr = (XMLAttr)attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			} else {
				try {
					if (attrNameLoc == "id") {
						newNode.setID(attrValue);
						if (!schemaDefs.isNewId(attrValue))
							error(domNode, 24544, attrValue, false);
					}
					else if (attrNameLoc == "minOccurs")
						newNode.setMinOccurs(getMinValue(attrValue));
					else if (attrNameLoc == "maxOccurs")
						newNode.setMaxOccurs(getMaxValue(attrValue));
					else if (attrNameLoc == "processContents")
						newNode.setProcessContents(attrValue);
					else if (attrNameLoc == "namespace")
						newNode.setNamespace(attrValue);
					else
						error2(domNode, 24526, attrNameLoc, "any", false);

				} catch (Exception e) {
					error2(domNode, 24523, attrValue, "any", false);
				}
			}
		}

		if (newNode.maxOccurs < newNode.minOccurs)
			error2(domNode, 24545, "any", "max < min", false);

		String localName;
		XMLNode tempNode;
		XMLElement tempTok;
		boolean bAnnotation = false;
		NodeList children = domNode.getChildNodes();
		int length = children.getLength();

		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			tempTok = (XMLElement) tempNode;
			localName = tempTok.getNodeLocalName();
			if (localName == "annotation" && !bAnnotation) {
				newNode.annotation = parseAnnotation(tempTok, newNode.annotation);
				bAnnotation = true;
			}
			else
				error2(domNode, 24527, localName, "any", false);
		}

		return newNode;
	}

	/*
	** handle anyAttribute element
	*/
	private XSDAny parseAnyAttribute(XMLElement domNode) throws XSDException {
		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, "anyAttribute", false);
		
		String attrNameLoc, attrValue;

		XSDAny newNode = new XSDAny(7);
		// processContents starts as "skip" and a processContents attribute may override it;
		// minOccurs and maxOccurs are not accepted on attribute wildcards.
		newNode.processContents = "skip";

		NamedNodeMap attrs = domNode.getAttributes();
		int attrLength = attrs.getLength();
		XMLAttr attr;
		for (int i = 0; i < attrLength; i++) {
			attr = (XMLAttr) attrs.item(i);
			attrNameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrNameLoc, attr.getNamespace())) {
				attr = (XMLAttr)attr.cloneNode(true);
				newNode.addAnnotationAttr((XMLAttr)doc.importNode(attr, true));
			}
			else if (attrNameLoc == "id") {
				newNode.setID(attrValue);
				if (!schemaDefs.isNewId(attrValue))
					error(domNode, 24544, attrValue, false);
			}
			else if (attrNameLoc == "namespace")
				newNode.setNamespace(attrValue);
			else if (attrNameLoc == "processContents")
				newNode.setProcessContents(attrValue);
			else
				error2(domNode, 24526, attrNameLoc, "anyAttribute", false);
		}

		String localName;
		XMLNode tempNode;
		XMLElement tempTok;
		boolean bAnnotation = false;
		NodeList children = domNode.getChildNodes();
		int length = children.getLength();
		
		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			tempTok = (XMLElement) tempNode;
			localName = tempTok.getNodeLocalName();
			if (localName == "annotation" && !bAnnotation) {
				newNode.annotation = parseAnnotation(tempTok, newNode.annotation);
				bAnnotation = true;
			}
			else
				error2(domNode, 24527, localName, "anyAttribute", false);
		}
		return newNode;
	}

	/*
	** handle notation element
	*/
	private XSDNotation parseNotation(XMLElement domNode) throws XSDException {
		XSDNotation notationNode = new XSDNotation();

		if (domNode.getNamespaceURI() != xsdNamespace)
			error(domNode, 24100, "notation", false);
		
		String attrNameLoc, attrValue;
		NamedNodeMap attrs = domNode.getAttributes();
		int attrLength = attrs.getLength();
		XMLAttr attr;
		for (int i = 0; i < attrLength; i++) {
			attr = (XMLAttr) attrs.item(i);
			attrNameLoc = attr.getNodeLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrNameLoc, attr.getNamespace()))
				continue;

			try {
				if (attrNameLoc == "id") {
					notationNode.setID(attrValue);
					if (!schemaDefs.isNewId(attrValue))
						error(domNode, 24544, attrValue, false);
				}
				else if (attrNameLoc == "name") {
					notationNode.setName(attrValue);
				}
				else if (attrNameLoc == "public") {
					notationNode.setPublicID(attrValue);
				}
				else if (attrNameLoc == "system") {
					notationNode.setSystemID(attrValue);
				} else
					error2(domNode, 24526, attrNameLoc, "notation", false);

			} catch (XSDException e) {
				error2(domNode, 24523, attrValue, "notation", false);
			}
		}
		// A notation must have a name; without one it is reported and null is returned, so
		// parseTopLevelElem stores nothing.
		if (notationNode.name == null) {
			error(domNode, 24282, "", false);
			return null;
		}

		String localName;
		XMLNode tempNode;
		XMLElement tempTok;
		boolean bAnnotation = false;
		NodeList children = domNode.getChildNodes();
		int length = children.getLength();
		
		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			tempTok = (XMLElement) tempNode;
			localName = tempTok.getNodeLocalName();
			if (localName == "annotation" && !bAnnotation) {
				notationNode.annotation = parseAnnotation(tempTok, notationNode.annotation);
				bAnnotation = true;
			}
			else {
				error2(domNode, 24527, localName, "notation", false);
			}
		}

		return notationNode;
	}


	private XSDAnnotation parseAnnotation(XMLElement domElement,
			XSDAnnotation annotationNode) throws XSDException 
	{
		if (domElement.getNamespaceURI() != xsdNamespace)
			error(domElement, 24100, "annotation", false);
			
		// Merges into the given annotation, or a new one, so one component can gather foreign
		// attributes and annotation content from several sources.
		if (annotationNode == null)
			annotationNode = new XSDAnnotation();

		String attrName;
		String attrValue;
		NamedNodeMap attrs = domElement.getAttributes();
		int attrLength = attrs.getLength();
		XMLAttr attr;
		for (int attrIndex = 0; attrIndex < attrLength;
		attrIndex++) {
			attr = (XMLAttr) attrs.item(attrIndex);
			attrName = attr.getLocalName();
			attrValue = attr.getValue();

			if (skipAttribute(attrName, attr.getNamespace())) {
				attr = (XMLAttr)attr.cloneNode(true);
				annotationNode.addAttribute((XMLAttr)doc.importNode(attr, true));
			}
			else {
				try {
					if (attrName == "id") {
						if (!schemaDefs.isNewId(attrValue))
							error(domElement, 24544, attrValue, false);
					}
					else
						error2(domElement, 24526, attrName, "notation", false);

				} catch (XSDException e) {
					error2(domElement, 24523, attrValue, "notation", false);
				}
			}
		}
		String localName;
		XMLNode tempNode;
		XMLElement tempTok;
		NodeList children = domElement.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			tempNode = (XMLNode) children.item(i);
			if (tempNode.getNodeType() != XMLNode.ELEMENT_NODE) continue;

			// Each child element is deep-imported into the builder's doc before it is classified,
			// so the stored documentation and appinfo elements belong to that document.
			tempTok = (XMLElement) doc.importNode(tempNode, true);
			localName = tempTok.getLocalName();
			if (localName == "documentation")
				annotationNode.addUserInfo(tempTok);
			else if (localName == "appinfo")
				annotationNode.addAppInfo(tempTok);
			else
				error2(domElement, 24527, localName, "annotation", false);
		}

		return annotationNode;
	}

	private int getMinValue(String value) throws Exception {
		// Example: "2" gives 2, "-1" throws XSDException and "x" throws NumberFormatException; the
		// callers' catch blocks report both as invalid values.
		int minValue = Integer.parseInt(value);
		if (minValue < 0)
			throw new XSDException();
		return minValue;
	}

	private int getMaxValue(String value) throws Exception {
		// "unbounded" becomes Integer.MAX_VALUE - 7; any other text goes to Integer.parseInt,
		// which throws NumberFormatException for non-numbers.
		return value.equals("unbounded") ? Integer.MAX_VALUE - 7 : Integer.parseInt(value);
	}

	private boolean getBooleanValue(String value) throws XSDException {
		// Interned so the == tests against literals compare text; only "true", "1", "false" and
		// "0" are accepted, and anything else throws XSDException.
		value = value.intern();
		if (value == "false" || value == "0")
			return false;
		if (value == "true" || value == "1")
			return true;
		throw new XSDException();
	}

	private boolean isTopLevel(XMLElement currNode) {
		// A node is top-level when its parent is a schema or redefine element in the current
		// xsdNamespace.
		XMLElement parent = (XMLElement) currNode.getParentNode();
		String localName = parent.getNodeLocalName();
		if (((localName != "schema") && (localName != "redefine")) ||
		(parent.getNamespace() != xsdNamespace))
			return false;

		return true;
	}

	private boolean isRef(XMLElement currNode) {
		// Presence alone counts, so an empty ref attribute still makes a reference.
		XMLAttr refAttr = (XMLAttr) currNode.getAttributeNode("ref");
		if (refAttr != null)
			return true;

		return false;
	}

	boolean skipAttribute(String nodeNameLoc, String URI) {
		// True for any namespace-qualified attribute and for an unqualified "xmlns"; callers then
		// store such attributes as annotation attributes or pass over them. URI must not be null.
		if (!URI.equals("") ||
		(URI.equals("") && nodeNameLoc.equals("xmlns")))
			return true;
		return false;
	}

	// check that each keyref refers to a key or unique constraint
	// with the same number of fields
	void resolveKeyRefs() throws XSDException {
		// Checks every queued keyref against idenConsTable by its refer value: a missing target, a
		// target that is itself a keyref (type 24) or a different field count is reported. Both
		// tables are then cleared and each keyref's DOM element dropped, so the next main build
		// starts empty.
		XSDIdentity keyRef, key;
		int i;
		// Walks from the last keyref to the first; the direction affects only the order of
		// reports.
		i = keyRefs.size()-1;
		while (i >= 0) {
			keyRef = (XSDIdentity)keyRefs.elementAt(i);
			String refer = keyRef.getRefer();
			key = (XSDIdentity)idenConsTable.get(refer);
			if ((key == null) ||
				(key.getNodeType() == 24) ||
				((keyRef.nfields != key.nfields))) {
					error2(keyRef.domNode, 24527, "keyref", "element", false);
			}
			--i;
			keyRef.domNode = null;
		}
		keyRefs.clear();
		idenConsTable.clear();
	}

	/* Resolves forward referenced nodes */
	void resolveNodes() throws XSDException {
		XSDNode currentNode;
		XSDComplexType complexNode;
		XSDSimpleType simpleNode;
		XSDElement elementNode;
		XSDAttribute attrNode;
		XSDGroup grpNode;
		XSDAttrGroup attrgrpNode;

		// Runs repeated passes over the queue: each node is retried by its kind and removed once
		// done, and currentIndex advances only on failure because removal shifts later nodes down.
		// When a pass ends, another starts if anything was resolved or the queue size changed;
		// otherwise one error naming the last examined reference is reported and the loop stops.
		// Example: [X, Y] with X needing Y: X fails, Y resolves, and X resolves in the second
		// pass.
		int currentIndex = 0;
		int size = unresolvedNodes.size();
		boolean bResolved = false;
		String tempQName = null;

		while (size > 0) {
			currentNode = (XSDNode) unresolvedNodes.elementAt(currentIndex);
			switch (currentNode.nodeType) {
			case 1 :	// complex type
				complexNode = (XSDComplexType) currentNode;
				tempQName = complexNode.refNamespace + ":" + complexNode.refLocalname;
				// Restores the fallback namespace the type was parsed with, because re-parsing its
				// content may resolve names again.
				includingNS = complexNode.includingNS;
				
				// State 6 skips the base lookup; otherwise a base that now exists is attached
				// before the content is parsed again.
				if (complexNode.refState != 6) {
					XSDNode baseNode = (XSDNode) schemaxml.getType(complexNode.refNamespace,
							complexNode.refLocalname);
					if (baseNode != null) {
						complexNode.setBaseType(baseNode);
					}
				}
				if (complexNode.isSimpleContent())
					parseSimpleContent(complexNode, complexNode.domNode);
				else
					parseComplexContent(complexNode, complexNode.domNode);
				
				if (complexNode.isParsed()) {
					bResolved = true;
					size--;
					unresolvedNodes.removeElementAt(currentIndex);
				} else
					currentIndex++;
				break;

			case 2 :	// simple type
				simpleNode = (XSDSimpleType) currentNode;
				// resolveReference returns the base; a base carrying the final-restriction bit 4
				// is reported for a restriction.
				XSDSimpleType basePar = simpleNode.resolveReference(schemaxml);
				if (basePar != null && basePar.properties.get(4) && 
						simpleNode.derivedBy == "restriction")
					error(simpleNode.domNode,24539,"restriction",false);
				if (simpleNode.isResolved()) {
					unresolvedNodes.removeElementAt(currentIndex);
					bResolved = true;
					size--;
				} else
					currentIndex++;
				break;

			case 3 :	// element
				elementNode = (XSDElement) currentNode;
				tempQName = elementNode.refNamespace + ":" + elementNode.refLocalname;
				if (elementNode.refState == 1)
					elementNode.resolveReference(schemaxml);
				else if (elementNode.refState == 3)
					elementNode.resolveTypeReference(schemaxml);

				// Done once the state is 0 or 2; the declaration is then checked with isValidDecl.
				if (elementNode.refState == 0 || elementNode.refState == 2) {
					if (!elementNode.isValidDecl())
						error(elementNode.domNode, 24542, elementNode.getName(), false);
					unresolvedNodes.removeElementAt(currentIndex);
					bResolved = true;
					size--;
				} else
					currentIndex++;
				break;

			case 4 :	// attribute
				attrNode = (XSDAttribute) currentNode;
				tempQName = attrNode.refNamespace + ":" + attrNode.refLocalname;
				if (attrNode.refState == 1)
					attrNode.resolveReference(schemaxml);
				else if (attrNode.refState == 3)
					attrNode.resolveTypeReference(schemaxml);
					
				if (attrNode.refState == 0 || attrNode.refState == 2) {
					unresolvedNodes.removeElementAt(currentIndex);
					bResolved = true;
					size--;
				} else
					currentIndex++;
				break;

			case 5 :	// group
				grpNode = (XSDGroup) currentNode;
				tempQName = grpNode.refNamespace + ":" + grpNode.refLocalname;
				if (grpNode.refState == 1)
					grpNode.resolveReference(schemaxml);
					
				if (grpNode.refState == 0) {
					unresolvedNodes.removeElementAt(currentIndex);
					bResolved = true;
					size--;
				} else {
					currentIndex++;
				}
				break;

			case 6 :	// attribute group
				attrgrpNode = (XSDAttrGroup) currentNode;
				tempQName = attrgrpNode.refNamespace + ":" + attrgrpNode.refLocalname;
				if (attrgrpNode.refState == 1)
					attrgrpNode.resolveReference(schemaxml);
					
				if (attrgrpNode.refState == 0) {
					unresolvedNodes.removeElementAt(currentIndex);
					bResolved = true;
					size--;
				} else
					currentIndex++;
				break;
			}

			// size can lag behind the vector when content parsed during this pass queued new
			// nodes, which also forces another pass.
			if (currentIndex == size) {
				if (bResolved || size != unresolvedNodes.size()) {
					size = unresolvedNodes.size();
					currentIndex = 0;
					bResolved = false;
				}
				else {
					// Only one error is raised for all remaining nodes, at the last examined
					// node's DOM element.
					if (unresolvedNodes.size() > 0)
						error(currentNode.domNode, 24528, tempQName, false);
					break;
				}
			}
		}
	}

	// we'll have to collect unresolved nodes until the end because they may be resolved
	// by any schema in the schema tree
	void addUnresolvedNode(XSDNode node) {
		unresolvedNodes.addElement(node);
	}

	void error(XMLElement objNode, int errorId, String strPara1, boolean bThrow)
			throws XSDException {
		// An empty or null first parameter becomes a single space before the message is built;
		// with bThrow true, sendError throws a bare XSDException after reporting.
		if (strPara1 == null || strPara1.length() < 1) {
			strPara1 = " ";
		}
		sendError(objNode, errorId, err.getMessage1(errorId, strPara1), bThrow);
	}

	void error2(XMLElement objNode, int errorId, String strPara1, String strPara2, boolean bThrow)
			throws XSDException {
		// Same substitution as error; the second parameter is passed on unchanged.
		if (strPara1 == null || strPara1.length() < 1) {
			strPara1 = " ";
		}
		sendError(objNode, errorId, err.getMessage2(errorId, strPara1, strPara2), bThrow);
	}

	private void sendError(XMLElement objNode, int errorId, String strMessage, boolean bThrow)
			throws XSDException {
		// The locator is pointed at the node first so the handler records that node's position;
		// only bThrow decides whether building stops.
		domLocator.setCurrentNode(objNode);
		err.error(errorId, 1, strMessage);
		if (bThrow)
			throw new XSDException();
	}

	/**
	 * Resolves a QName's prefix against currentNode's in-scope declarations, using "#default" when
	 * there is no prefix. An unresolved default falls back to ns, and an unresolved real prefix is
	 * reported and gives "". Example: "item" with no default namespace gives ns, and ":x" counts
	 * as unprefixed because its colon is at offset 0.
	 */
	String getNamespace(XMLElement currentNode, String arg, String ns)
	throws XSDException {
		String prefix = "#default";
		int len = arg.length();
		int offset = arg.indexOf(':');
		if (offset > 0)
			prefix = arg.substring(0, offset);
		String namespace = currentNode.resolveNamespacePrefix(prefix);

		if (namespace == null || namespace == "") {
			if (prefix == "#default")
				namespace = ns;
			else {
				error(currentNode, 24520, arg, false);
				namespace = "";
			}
		}
		return namespace;
	}

	/**
	 * Returns the text after the first colon, or the whole string without one; "a:b:c" gives
	 * "b:c".
	 */
	String getLocalName(String arg) {
		int len = arg.length();
		int offset = arg.indexOf(':');
		if (offset < 0)
			return arg;
		return arg.substring(offset + 1, len);
	}


	/**
	 * Clears bits 0 to 2, then sets bit 0 for substitution, 1 for extension and 2 for restriction;
	 * "#all" ORs in XSDComplexType.BlockAll and is accepted only as the sole token. Example:
	 * "extension restriction" sets bits 1 and 2, while "#all extension" throws XSDException; an
	 * empty value clears the bits and sets none.
	 */
	private void parseBlockValue(String arg, BitSet props) throws XSDException {
		props.clear(0);
		props.clear(1);
		props.clear(2);

		StringTokenizer tokens = new StringTokenizer(arg);
		boolean bFound1 = false;
		boolean bFound2 = false;
		String nexttoken;

		while (tokens.hasMoreTokens()) {
			nexttoken = tokens.nextToken();
			if (nexttoken.equals("substitution") && !bFound1) {
				bFound2 = true;
				props.set(0);
			}
			else if (nexttoken.equals("extension") && !bFound1) {
				bFound2 = true;
				props.set(1);
			}
			else if (nexttoken.equals("restriction") && !bFound1) {
				bFound2 = true;
				props.set(2);
			}
			else if (nexttoken.equals("#all") && !bFound1 && !bFound2) {
				bFound1 = true;
				props.or(XSDComplexType.BlockAll);
			} else
				throw new XSDException();
		}
	}

	/**
	 * Clears bits 3 and 4, then sets 3 for extension (complex only), 4 for restriction, 5 for list
	 * and 6 for union (simple only), and ORs in FinalAll for "#all". Any other token returns false
	 * instead of throwing, and callers report it. Example: "list" with bSimple false returns
	 * false.
	 */
	private boolean parseFinalValue(String arg, BitSet prop, boolean bSimple)
			throws XSDException {
		prop.clear(3);
		prop.clear(4);

		StringTokenizer tokens = new StringTokenizer(arg);
		String nexttoken;

		while (tokens.hasMoreTokens()) {
			nexttoken = tokens.nextToken();
			if (nexttoken.equals("extension") && !bSimple)
				prop.set(3);
			else if (nexttoken.equals("restriction"))
				prop.set(4);
			else if (nexttoken.equals("list") && bSimple)
				prop.set(5);
			else if (nexttoken.equals("union") && bSimple)
				prop.set(6);
			else if (nexttoken.equals("#all"))
				prop.or(XSDComplexType.FinalAll);
			else
				return false;
		}
		return true;
	}

	private boolean isFacet(String name) {
		try {
			// getFacetId throws for unknown names, which is mapped to false.
			return XSDSimpleType.getFacetId(name) >= 0;
		} catch (XSDException e) {
			return false;
		}
	}

	/**
	 * Defaults to true and is passed to the parser by initParser.
	 */
	private boolean debugMode = true;

	/**
	 * Owner document for every imported copy of foreign attributes and annotation content.
	 */
	private XMLDocument doc;
	/**
	 * Keyrefs from every document of the current build, checked and cleared by resolveKeyRefs.
	 */
	private Vector keyRefs;
	/**
	 * Maps expanded constraint names to their unique, key or keyref nodes, for duplicate checks
	 * and for keyref lookup.
	 */
	private Hashtable idenConsTable;
}
