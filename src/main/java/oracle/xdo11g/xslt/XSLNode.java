/*
 * Represents one element of a compiled XSLT stylesheet as a node in a tree, and both builds that
 * tree and runs it. While the stylesheet is parsed, appendChild, appendText, setAttribute and
 * addNamespace fill in each node, and finalizeXSLNode then walks the finished tree. At transform
 * time processAction handles a node and processChildren runs its children in order against an
 * XSLTContext, then pops the local variables declared in that scope. Children share their parent's
 * namespace table by reference until they declare their own namespace, which triggers a private
 * copy. The nested AttrValueTmpl parses an attribute value template once and evaluates it on each
 * call, and the remaining methods carry locator data for error reports and record debugger events.
 */
package oracle.xdo11g.xslt;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.xdo11g.jdwp.XSLJDWPEventValue;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xpath.XPathException;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExpr;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xpath.XSLParseString;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * Implements NSResolver so that XPath and QName parsing can resolve prefixes against this node's
 * in-scope declarations, and Locator so that error reports can point at this node's position.
 */
public class XSLNode
implements XSLConstants, NSResolver, Locator 
{

	/**
	 * Changed only by processStandardAttrs, which runs for version 20 or higher, and pushed to the
	 * context by setDefaultCollation unless the version is 10.
	 */
	private String defaultcollation="http://www.w3.org/2005/xpath-functions/collation/codepoint"; 
	/**
	 * Copied into each child when appendChild runs; while it is false, appendText drops text that
	 * is only whitespace.
	 */
	private boolean preserveSpace=false;
	/**
	 * Set from an xml:base attribute, resolved against the stylesheet's system id.
	 */
	private URL XBaseURL;
	protected URL baseURL;

	/**
	 * Counts the local variables declared directly in this scope, as incremented by
	 * checkDuplicate; endContent pops this many from the stylesheet at compile time, and
	 * processChildren pops this many from the context at run time.
	 */
	int nVars=0;
	/**
	 * Maps each variable NSName to its first declaration, for duplicate detection; created lazily.
	 */
	private Hashtable varHash;

	XSLStylesheet xss;

	/**
	 * Ordered child nodes; null until the first appendChild.
	 */
	public FastVector children;
	/**
	 * Maps prefix to namespace URI, with the key "#default" for the default namespace; the table
	 * may be the same object as the parent's.
	 */
	protected Hashtable prefixHash;
	/**
	 * Holds only the attributes that pass the namespace test in setAttribute, keyed by local name,
	 * so a stored attribute keeps no prefix.
	 */
	protected Hashtable attrHash;

	protected int elementType;

	/**
	 * Strings are compared with == throughout this class, so values set here must be the same
	 * String instances as the literals they are tested against.
	 */
	String prefix, localName, namespace;

	/**
	 * Set by appendChild; null for a root node or for a node created by replaceWithErrorNode.
	 */
	XSLNode parent;

	/**
	 * Filled in by setDebugInfo and exposed through the Locator methods and getLocInfo.
	 */
	private int line,col;
	private String sysid;

	/**
	 * Code index range that addJDWPDataBefore and addJDWPDataAfter copy into debugger events.
	 */
	private int codeIndexBegin;
	private int codeIndexEnd;

	protected XSLJDWPEventValue jdwpEventValue;

	/**
	 * Deferred error state: setErrorId arms it, addErrorParam fills the parameters, and
	 * processAction reports the error once before clearing it.
	 */
	private int endingline;
	private int errId;
	private String[] errParams;
	private int errType;
	private XSLNode origNode;
	private boolean reportError;
	//package not private
	XSLAttributeSet[] attrsets;
	/**
	 * Count of entries in attrsets that are actually used; it can be 0 while attrsets holds a
	 * one-slot array.
	 */
	int numattrsets=0;
	/**
	 * Holds the namespace URIs to exclude, or the single entry "#all".
	 */
	protected FastVector exclResPrefixes;

	int xssImportPriority;
	/**
	 * Version and compatibility flags are copied from parent to child by appendChild; the code
	 * compares version against 10 and 20.
	 */
	int version;
	boolean bkwdCompFlag;
	boolean fwdCompFlag;


	public XSLNode ()throws XSLException
	{
		namespace="http://www.w3.org/1999/XSL/Transform";
		// The no-argument constructor leaves xss and jdwpEventValue unset; the five-argument
		// addJDWPDataBefore assigns both for such nodes.
		elementType=3;
	}


	/**
	 * Creates a node tied to a stylesheet and makes the event value object that the debugging
	 * methods fill in.
	 */
	public XSLNode (XSLStylesheet xss)
	throws XSLException
	{
		this();
		this.xss=xss;
		jdwpEventValue = new XSLJDWPEventValue(xss); 

	}

	public int getElementType ()
	{
		return elementType;
	}

	public String getPrefix ()
	{
		return prefix;
	}

	public String getLocalName ()
	{
		return localName;
	}

	public String getURI ()
	{
		return namespace;
	}

	public String getQualifiedName ()
	{
		// An empty prefix yields the bare local name, so "xsl" and "template" give "xsl:template"
		// while "" and "foo" give "foo".
		if (prefix!="") {
			return prefix+":"+localName;
		}
		else {
			return localName;
		}
	}

	void setPrefix (String prefix)
	{
		this.prefix=prefix;
	}

	void setLocalName (String localName)
	{
		this.localName=localName;
	}

	void setURI (String namespace)
	{
		this.namespace=namespace;
	}


	public String resolveNamespacePrefix (String prefix) {
		// The xml and xmlns prefixes are fixed by the Namespaces specification and never come from
		// prefixHash; any other prefix that is not declared, or a node with no table, gives null.
		if (prefix=="xml") {
			return "http://www.w3.org/XML/1998/namespace";
		}
		else if(prefix=="xmlns") {
			return "http://www.w3.org/2000/xmlns/";
		}
		else {
			if (prefixHash!=null) {
				return (String) prefixHash.get(prefix);
			}
			else {
				return null;
			}
		}
	}

	public void setAttribute (String namespace, String qualifiedName,
			String localName, String value)
			throws XSLException, XQException 
	{
		// An attribute is stored in exactly four cases: an unprefixed attribute on an XSLT
		// element, an unprefixed attribute on an element in the Oracle Java namespace, an
		// XSLT-namespaced attribute on any other element (such as xsl:version on a literal result
		// element), or an Oracle-namespaced attribute on an XSLT element. The xml:space and
		// xml:base checks below run whether or not the attribute was stored.
		if ((this.namespace=="http://www.w3.org/1999/XSL/Transform" && namespace=="")
				||(this.namespace=="http://www.oracle.com/XSL/Transform/java" && namespace=="")
				||(this.namespace!="http://www.w3.org/1999/XSL/Transform" && namespace=="http://www.w3.org/1999/XSL/Transform")
				||(this.namespace=="http://www.w3.org/1999/XSL/Transform" && namespace=="http://www.oracle.com/XSL/Transform/java"))
		{
			if (attrHash==null) {
				attrHash=new Hashtable(20);
			}
			attrHash.put(localName, value);
		}

		if (namespace=="http://www.w3.org/XML/1998/namespace" && localName=="space") {
			// A value other than "preserve" or "default" leaves the inherited setting unchanged.
			if (value.equals("preserve"))
				preserveSpace=true;
			else if (value.equals("default"))
				preserveSpace=false;
		}

		if (namespace=="http://www.w3.org/XML/1998/namespace" && localName=="base") {
			// The value is resolved relative to the stylesheet's system id; for example, a system
			// id of file:/a/b/s.xsl and a value of ../c/ give file:/a/c/.
			String systemId = xss.getSystemId() ;   
			try { 
			URL contextURL = new URL(systemId) ;
			XBaseURL = new URL(contextURL, value) ;
			} catch ( MalformedURLException e) {
				// Only the message of the MalformedURLException is kept.
				throw new XSLException(e.getMessage()) ;
			}
		}

		// If XSLT version is 2.0 or higher, get standard attributes.
		if ( version >= 20 ) {
			this.processStandardAttrs(namespace, localName, value) ;
		}		
	}
		
	//For xpath 2.0
	private void processStandardAttrs ( String namespace, String localName, String value) 
	{
		// Of the standard attributes, only default-collation is handled here.
		if ( (localName == "default-collation") && isInXSLNamespace(namespace) ) {
				this.defaultcollation = value; 
			}

	}

	private boolean isInXSLNamespace(String namespace) { 
		// The test is true for an XSLT-namespaced attribute on an element with an empty namespace,
		// or for an unprefixed attribute on an XSLT element.
		if ((this.namespace == "" && namespace == "http://www.w3.org/1999/XSL/Transform" ) 
		|| (this.namespace == "http://www.w3.org/1999/XSL/Transform" && namespace == "" ) )  {
				return true; 
		}
		return false; 
	
	}

	protected void setDefaultCollation (XSLTContext context) {
		// Any version other than 10, not only 20, pushes the collation.
		if (version == 10)
			return; 
		context.setDefaultCollation (defaultcollation); 

	}
	URL getXBaseURL()
	{
		return XBaseURL; 
	}

	protected void setBaseURL (URL baseURL)
	{
		this.baseURL=baseURL; 
	}
	
	protected void setContextBaseURL (XSLTContext context)
	{

		// With no base URL, the context keeps whatever base URL it already had.
		if (baseURL!=null) {
			context.setBaseURL(baseURL);
		}
	}

		
	public String getAttribute (String namespace, String localName)
	throws XSLException
	{
		// Uses the same four-case test as setAttribute, so a caller has to pass the namespace in
		// the form in which the attribute was stored: "" on an XSLT element, or the XSLT URI on a
		// literal result element. Any other combination returns null even if a value exists.
		if ((this.namespace=="http://www.w3.org/1999/XSL/Transform" && namespace=="")
				||(this.namespace=="http://www.oracle.com/XSL/Transform/java" && namespace=="")
				||(this.namespace!="http://www.w3.org/1999/XSL/Transform" && namespace=="http://www.w3.org/1999/XSL/Transform")
				||(this.namespace=="http://www.w3.org/1999/XSL/Transform" && namespace=="http://www.oracle.com/XSL/Transform/java")){
			if (attrHash==null)
				return null;
			else
				return (String) attrHash.get(localName);
		} else {
			return null;
		}
	}

	public void addNamespace (String prefix, String namespace)
	throws XSLException
	{
		// Copy on write: after appendChild, a child's table is the parent's object, so the first
		// declaration the child adds clones that table before writing and leaves the parent
		// unchanged. appendChild overwrites a child's table with the parent's, so declarations
		// have to be added after the node is appended.
		if (prefixHash==null) {
			prefixHash=new Hashtable(20);
		}
		//this is a case of XSLTemplate with namespace attrs.
		else if (parent!=null && prefixHash==parent.prefixHash) {
			//copy the parent's ns decls to this.
			prefixHash=(Hashtable) parent.prefixHash.clone();
		}

		prefixHash.put(prefix, namespace);
	}

	public void processAction (XSLTContext context)
	throws XSLException, XQException
	{
		XMLError err = context.getError () ;
		// Reports the armed error with this node as its locator, then disarms it.
		if (reportError) {
			err.setLocator (this) ;
			err.error (errId, errType, errParams);
			//If you don't clear, you get the error 
			//repeatedly every time this element is processed.
			clearError () ;
		}
	}

	public void startContent ()
	throws XSLException, XQException
	{
		// Only an element named xsl:stylesheet reads exclude-result-prefixes and
		// extension-element-prefixes here; an element named xsl:transform does not match this
		// test.
		if (this.namespace=="http://www.w3.org/1999/XSL/Transform" && this.localName=="stylesheet") {
			String excl=getAttribute("", "exclude-result-prefixes");
			if (excl!=null) {
				addResultPrefixes (excl);
			}
			
			String extns =
			getAttribute("", "extension-element-prefixes");
			if (extns!=null) {
				xss.addExtensionNamespace(this, extns);
			}
		}
	}

	void endContent ()
	throws XSLException, XQException 
	{
		// Removes this scope's compile-time variables from the stylesheet when the element's
		// content ends, so names declared here are no longer in scope for the siblings that
		// follow.
		if (nVars!=0) {
			xss.popVariable (nVars);
		}
	}

	public void finalizeXSLNode ()
	throws XSLException, XQException
	{
		// The children are copied into an array before any of them is finalized, because a child's
		// finalization can call replaceWithErrorNode, which rewrites this vector in place; the
		// copy fixes which nodes are visited.
		if (children!=null) {
			int size=children.size();
			XSLNode[] temp=new XSLNode[size];
			for (int i=0; i<size; i++) {
				temp[i]=(XSLNode) children.elementAt(i);
			}
			for (int i=0; i<size; i++) {
				temp[i].finalizeXSLNode();
			}
		}

	}


	public void processChildren (XSLTContext context)
	throws XSLException,XQException
	{
		XMLError err = context.getError () ; 

		// The locator is pointed at each child before the child runs, so errors name the child's
		// position; after the loop, this scope's run-time variables are popped and the locator is
		// restored to this node.
		if (children!=null) {
			int size=children.size();
			XSLNode child;
			for (int i=0; i<size; i++) {
				child=(XSLNode)children.elementAt(i);
				// after an extension element error only fallback children run
				if (context.getIsExtElemErr() 
						&& this instanceof XSLResultElement 
						&& !(child instanceof XSLFallback))
				{}
				else {
					err.setLocator (child) ;
					child.processAction(context);
				}
			}
		}

		if (nVars!=0) {
			context.popVariable (nVars);
		}
		
		err.setLocator (this) ;
	}


	public void appendChild (XSLNode child)
	throws XSLException
	{
		// The child inherits xml:space handling, its parent link, the namespace table (shared, not
		// copied) and the version flags, each as they stand at this moment; any of these set on
		// the child afterwards replaces the inherited value.
		if (children==null) {
			children=new FastVector();
		}
		children.addElement (child);

		child.preserveSpace=this.preserveSpace; 

		child.parent=this;

		if (prefixHash!=null) {
			//Need not clone here, for efficiency.
			child.prefixHash=prefixHash;
		}

		//these should get inherited to children.
		child.setCompatibilityFlags(this.version, 
		this.bkwdCompFlag, this.fwdCompFlag);

	}

	public void appendText (char[] ch, int start, int length)
	throws XSLException
	{
		//ignore only when preserve="default"
		if (!preserveSpace) {
			// With preserveSpace false, text made only of whitespace adds no node.
			if (XMLUtil.isWhiteSpace (ch, start, length)) {
				//non-preserveSpace ignore.
				return;
			}
		}

		// Each call adds a separate XSLText child, so text delivered in several chunks becomes
		// several nodes.
		XSLText child=new XSLText(xss);
		child.appendText (ch, start, length);
		appendChild (child);
	}

	protected void addResultPrefixes (String prefixes)
	{
		// Tokens are split on whitespace, and each token is resolved through
		// resolveNamespacePrefix, so "#default" is looked up under the "#default" key; prefixes
		// that resolve to null or to "" are skipped. For example, "a b" with only a bound stores
		// a's URI, while "a #all b" leaves just "#all". Calling this again appends to the existing
		// list.
		StringTokenizer st=new StringTokenizer(prefixes);
		int sz=st.countTokens();

		if (exclResPrefixes==null) {
			exclResPrefixes=new FastVector(sz);
		}

		String namespace=null;
		String prefix=null;
		for (int i=0; i<sz; i++) {
			//this can be '#default' or '#all' as well.
			prefix=st.nextToken();
			if (prefix.equals("#all")) {
				//If #all, the other prefixes are dropped.
				exclResPrefixes.setSize(0);
				exclResPrefixes.addElement (prefix);
				return;
			}
			else {
				namespace=resolveNamespacePrefix (prefix);
				if (namespace!=null && namespace!="") {
					exclResPrefixes.addElement(namespace);
				}
				//else ignore this prefix.
			}
		}
	}

	protected void processAttrSets (XSLTContext context)
	throws XSLException, XQException 
	{
		// On the first call, use-attribute-sets is resolved and the result cached. When the
		// attribute is absent, a one-slot array with numattrsets 0 marks the lookup as done so it
		// is not repeated, and names with no matching set leave null slots that are skipped below.
		// For example, "a b" gives numattrsets 2.
		if (attrsets==null) {
			String names=null;
			//use-attribute-sets can have no namespace.
			if (namespace=="http://www.w3.org/1999/XSL/Transform") {
				names=getAttribute("", "use-attribute-sets");
			}
			else {
				names=getAttribute("http://www.w3.org/1999/XSL/Transform", "use-attribute-sets");
			}

			if (names!=null) {
				StringTokenizer st=new StringTokenizer(names);
				numattrsets=st.countTokens();
				attrsets=new XSLAttributeSet[numattrsets];

				for (int i=0; i<numattrsets; i++) {
					NSName name=resolveQname(st.nextToken());
					attrsets[i]=xss.getAttributeSet(name);
				}
			} else {
				numattrsets=0;
				attrsets=new XSLAttributeSet[1];
			}
		}

		for (int i=0; i<numattrsets; i++) {
			if (attrsets[i]!=null) {
				attrsets[i].processAction(context);
			}
		}
	}

	protected XSLTemplate getCurrentTemplate()
	{
		// Walks up to the nearest xsl:template ancestor, or to this node itself; the node must lie
		// inside such a template, because otherwise the walk reaches a null parent and fails.
		XSLNode parentT = this;
		while (
				parentT.localName != "template"
				|| parentT.namespace != "http://www.w3.org/1999/XSL/Transform")
		{
			parentT = parentT.parent;
		}
		return (XSLTemplate) parentT ;
	}

	public boolean getDebugMode() {
		try {
		// The system property is read on every call; any exception, such as a SecurityException,
		// yields false.
		if (System.getProperty ( "oracle.xdo11g.parser.debugmode", "false" ).equals ( "true" ) ) {
			return true;
		}
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}


	public void setDebugInfo (int line, int col, String sysid)
	{
		this.line=line;
		this.col=col;
		this.sysid=sysid;
	}


	String getLocInfo ()
	{
		String shortSysId="";
		if (sysid!=null) {
			int slashIndex=sysid.lastIndexOf('/');
			shortSysId =sysid.substring(slashIndex+1);
		}
		return "<"+shortSysId+">:"+line;
	}

	public int getLineNumber()
	{
		return line;
	}

	public int getColumnNumber()
	{
		return col;
	}

	void setEndingLineNumber(int endingline)
	{
		this.endingline=endingline;
	}

	int getEndingLineNumber()
	{
		return endingline;
	}

	void setCodeIndexBegin(int codeIndexBegin) {
		this.codeIndexBegin=codeIndexBegin;
	}

	int getCodeIndexBegin() {
		return codeIndexBegin;
	}

	void setCodeIndexEnd(int codeIndexEnd) {
		this.codeIndexEnd=codeIndexEnd;
	}

	int getCodeIndexEnd() {
		return codeIndexEnd;
	}

	public String getSystemId ()
	{
		return sysid;
	}

	public String getPublicId ()
	{
		// No public id is tracked, so this always returns null.
		return null;
	}

	public void setCompatibilityFlags (int version,
			boolean bkwdCompFlag, boolean fwdCompFlag)
	{
		// appendChild calls this on each child, so a subtree carries the version and flags its
		// parent had when the subtree was appended.
		this.version=version;
		this.bkwdCompFlag=bkwdCompFlag;
		this.fwdCompFlag=fwdCompFlag;
	}

	public int getXSLTVersion() {
		return version;
	}
	
	public boolean isBackwardCompatibilityMode() {
		return bkwdCompFlag;
	}

	public boolean isForwardCompatibilityMode() {
		return fwdCompFlag;
	}

	boolean isTopLevel()
	{
		// A node is top level when its parent is xsl:stylesheet or xsl:transform.
		if (parent!=null
				&&parent.namespace=="http://www.w3.org/1999/XSL/Transform"
				&&(parent.localName=="stylesheet"
				||parent.localName=="transform"))
		{
			return true;
		}
		return false;
	}


	public NSName resolveQname (String qname)
	throws XSLException
	{
		NSNameImpl nsname=XPathSequence.resolveQname(qname, this);
		// An unbound prefix leaves the namespace null; it is set to "" before error 1008 is
		// reported with the prefix.
		if (nsname.getNamespace()==null) {
			//Set namespace to "" and report error.
			nsname.setNamespace("");
			xss.err.error1 (1008, 1,
					nsname.getPrefix ());
		}
		return nsname;
	}

	//package private
	boolean checkDuplicate (XSLVariable parm)
	{
		// Returns false and records the variable the first time its name appears in this scope,
		// and returns true for a repeated name or a null name. Only local variables that are not
		// with-param count toward nVars, so those are the ones popped when the scope ends. For
		// example, two declarations of x give false with nVars 1, then true with nVars still 1.
		if (varHash==null) {
			varHash=new Hashtable(20);
		}
		NSName name=parm.getName(); 
		if (name != null && !varHash.containsKey (name)) {
			if (!parm.isTopLevel() && parm.localName!="with-param") {
				//This is in this scope.
				nVars++;
			}

			varHash.put (name, parm);
			return false;
		}
		return true;
	}


	void setErrorId (int errId, int errType, int numparams)
	{
		// addErrorParam indexes must stay below numparams; the error is reported the next time
		// processAction runs.
		this.errId= errId;
		this.errType= errType;
		errParams=new String[numparams];
		reportError=true;
	}

	void addErrorParam (int i, String param)
	{
		errParams[i]=param;
	}

	void clearError () {
		reportError=false;
	}


	XSLNode replaceWithErrorNode ()
	throws XSLException
	{
		//assuming parent != null

		FastVector parentChildren=parent.children;
		// The parent must be non-null. The replacement is a bare node made by the constructor, so
		// it bypasses appendChild and gets no parent, namespaces or version flags; null is
		// returned when this node is not among its parent's children.
		int index=parentChildren.indexOf(this);
		XSLNode errorNode=null;
		if (index!=-1) {
			errorNode=new XSLNode(xss);
			errorNode.origNode=this;
			parentChildren.setElementAt(errorNode, index);
		}
		return errorNode;
	}


	void printXSLNode (PrintWriter pw, int indent) {
		printIndent (pw, indent);

		// Prints the node as XML for debugging. Because children share their parent's table,
		// inherited declarations are printed again on each child, in Hashtable order.
		String qname=resolveNamespace (namespace)+localName;

		pw.print("<"+qname);

		if (prefixHash!=null) {
			Enumeration enu=prefixHash.keys ();
			while (enu.hasMoreElements()) {
				String key=(String) enu.nextElement();
				String value=(String) prefixHash.get(key);

				String prefixString = null;
				if (key.equals("#default")) {
					prefixString="xmlns";
				}
				else {
					prefixString="xmlns:"+key;
				}
				pw.print (" "+prefixString+"=\""+value+"\"");
			}
		}

		printAttributes (pw);

		pw.println(">");

		printChildren (pw, indent+1);

		printIndent (pw, indent);
		pw.println ("</"+qname+">");
	}

	void printChildren (PrintWriter pw, int indent)
	{

		if (children!=null) {
			for (int i=0, len=children.size(); i<len; i++) {
				XSLNode child=(XSLNode)children.elementAt (i);
				child.printXSLNode (pw, indent);
			}
		}
	}

	void printIndent (PrintWriter pw, int indent)
	{
		while (indent>0) {
			// Prints three spaces per level.
			pw.print ("   ");
			indent--;
		}
	}

	void printAttributes (PrintWriter pw)
	{
		if (attrHash!=null) {
			Enumeration enu=attrHash.keys();
			while (enu.hasMoreElements()) {
				String key=(String) enu.nextElement();
				pw.print (" "+key+"=\""+attrHash.get(key)+"\"");
			}
		}
	}

	//called by printXSLNode only.
	String resolveNamespace (String namespace) {
		// Returns "prefix:" for the first prefix in this table whose URI matches, "" when that
		// prefix is "#default", and otherwise the result from the parent, or "" when there is
		// none. For example, with xsl bound to the XSLT URI, looking up that URI returns "xsl:".
		if (namespace==null) {
			return "";
		}
		else {
			String prefix=null;
			if (prefixHash!=null) {
				Enumeration enu=prefixHash.keys();
				while (enu.hasMoreElements()) {
					prefix=(String) enu.nextElement();
					if (namespace.equals((String) prefixHash.get(prefix))) {
						if (prefix.equals("#default")) {
							return "";
						} else {
							return prefix+":";
						}
					}
				}
				prefix=null;
			}
			//not there in this prefixHash, try the parent's prefixHash.
			if (parent!=null) {
				prefix=parent.resolveNamespace(namespace);
			}
			if (prefix==null)
				return "";
			else
				return prefix;
		}
	}

	void copyNamespaces (XMLElement srcElt, XSLEventHandler eh)
	throws XSLException
	{
		String namespace=null;
		String prefix=null;

		// The default namespace is emitted first, with the empty prefix, and then every entry from
		// getAllNamespaceAttrs.
		if ((namespace=srcElt.resolveNamespacePrefix("#default"))!=null) {
			eh.namespaceAttr ("", namespace);
		}

		Hashtable prefixMap=srcElt.getAllNamespaceAttrs();
		if (prefixMap!=null) 
		{
			Enumeration e=prefixMap.keys();
			while (e.hasMoreElements()) 
			{
				prefix = (String)e.nextElement();
				namespace = (String) prefixMap.get(prefix);
				eh.namespaceAttr (prefix, namespace);
			}
		}
	}

	/**
	 * Parses an attribute value once into one of three forms: a fixed string in result, a single
	 * expression in resExpr, or a list of literal char[] and expression sections that are joined
	 * in a growable buffer.
	 */
	class AttrValueTmpl
	{
		String source;
		FastVector sections;
		String result;
		XSLExprBase resExpr;
		char[] resultArr;
		int resArrSize=100;

		boolean isAVT=false;

		boolean isAttrValueTmpl()
		{
			return isAVT;
		}

		AttrValueTmpl (String attrVal, XSLNode currentNode)
		throws XSLException,XQException {

			// Literal characters collect in section, with k as their count. A doubled "{{" or "}}"
			// contributes a single brace, because the first brace is written, the index steps past
			// both, and k advances once, so "a{{b" gives the fixed result "a{b".
			char[] chars = attrVal.toCharArray();
			int count = attrVal.length();
			char[] section = new char[count];
			source=attrVal;

			int i=0, k=0;
			int start=0;

			for (i=0; i<count; ) {
				section[k]=chars[i];
				if(chars[i]=='{') {
					// A single '{' starts an expression: the literal text gathered so far is
					// flushed as a section, the parser reads from the character after the brace,
					// and the scan resumes at the parser's current position.
					if (chars[++i]!='{') {
						//found AVT: '{':

						//Put the non-expr section.
						if (k!=0) {
							char[] nonexpr=new char[k];
							System.arraycopy(section, 0, nonexpr, 0, k);
							k=0;
							if (sections==null) {
								sections=new FastVector();
							}
							sections.addElement(nonexpr);
						}

						//Put the expr section.
						XSLParseString pe=new XSLParseString(chars, i, 
								currentNode, currentNode.xss);
						pe.setCompatibilityFlags(currentNode.getXSLTVersion(),
								currentNode.isBackwardCompatibilityMode(),
								currentNode.isForwardCompatibilityMode());

						XSLExprBase nextExpr=XSLExpr.parse(pe);

						if (sections==null) {
							sections=new FastVector();
						}
						sections.addElement(nextExpr);

						//check if you hit a '}'. if not throw error.
						if (pe.nextToken()!=30) {
							throw new XPathException(1027);
						}
						else {
							i=pe.getCurrentPosition();
							continue;
						}
					}
				}
				else if (chars[i]=='}') {
					// A '}' that is not doubled, outside an expression, raises error 1032.
					if (chars[++i]!='}') {
						//Error case.
						throw new XPathException(1032);
					}
				}
				i++;
				k++;

			}// for loop.

			// sections is non-null only when at least one expression was found. If there is
			// exactly one section, it must be that expression with no literal text, as in "{@a}",
			// and it is kept as resExpr; "x{@a}" gives two sections and a 100-character buffer.
			if (sections!=null) {
				//you already found non-expr portion.
				//non-expr portion becomes either a section or
				//a direct result. depending on the previous String or char[].
				isAVT=true;

				if (k!=0) {
					char[] nonexpr=new char[k];
					System.arraycopy(section, start, nonexpr, 0, k);
					if (sections==null) {
						sections=new FastVector();
					}
					sections.addElement(nonexpr);
				}

				//make optimization for sections of size 1.
				if (sections.size()==1) {
					resExpr=(XSLExprBase) sections.elementAt(0);
					//each section vector may get collected.
					sections=null;
				}
				else {
					resultArr=new char[resArrSize];
				}
			}
			else {
				//there is no expr portion.
				result=new String(section, 0, k);
			}
		}

		String getValue (XSLTContext context)
		throws XSLException,XQException
		{
			// A fixed string is returned unchanged, a single expression is evaluated and converted
			// to a string, and otherwise each section is appended in order.
			if (result!=null) {
				return result;
			}
			else {
				if (resExpr!=null) {
					//pushes the string on the context. No
					//need to process the stack in XPath.
					resExpr.evaluate(context);
					return XPathSequence.getStringValue(context.popExprValue());
				}
				else {
					//general case where you access sections
					//to evaluate and copy.

					XSLExprBase resultExpr;
					Object obj;
					char[] expr;
					String resString;
					int resultCount=0;
					int copysize;

					int sectionNum=sections.size();

					for (int i=0; i<sectionNum; i++) {
						obj=sections.elementAt(i);
						if (obj instanceof XSLExprBase) {
							resultExpr=(XSLExprBase)obj;
							resultExpr.evaluate(context);
							resString=XPathSequence.getStringValue(
									context.popExprValue());

							copysize=resString.length();
							// The buffer doubles until the text fits and keeps its old contents;
							// for example, 90 characters used plus 30 new ones grows it from 100
							// to 200. The larger size stays for later calls, while resultCount
							// starts from 0 on each call.
							while (copysize+resultCount>resArrSize) {
								char[] temp=resultArr;
								resArrSize*=2;
								resultArr=new char[resArrSize];
								System.arraycopy(temp, 0, resultArr, 0, resultCount);
							}

							resString.getChars(0, copysize, resultArr, resultCount);
							resultCount+=copysize;
						}
						else {
							//it is char[];
							expr=(char[])obj;
							copysize=expr.length;
							while (copysize+resultCount>resArrSize) {
								char[] temp=resultArr;
								resArrSize*=2;
								resultArr=new char[resArrSize];
								System.arraycopy(temp, 0, resultArr, 0, resultCount);
							}

							//No need for resultArr==null.
							System.arraycopy(expr, 0, resultArr, resultCount, copysize);
							resultCount+=copysize;
						}
					}
					return new String (resultArr,0,resultCount);
				}
			}

		}

		String getAttrValue ()
		{
			return source;
		}
	}

	/**
	 * Builds a node that replaces a variable's value with the result of an expression, without
	 * going through the parser.
	 */
	static XSLNode createUpdateVar (XSLStylesheet xss, 
			NSName varName,
			XSLExprBase expr)
	throws XSLException
	{
		UpdateVar  updateVarNode =new UpdateVar (xss);
		updateVarNode.varName=varName;
		updateVarNode.expr=expr;
		return updateVarNode;
	}

	static class UpdateVar extends XSLNode {

		XSLExprBase expr;
		NSName varName;
		UpdateVar  (XSLStylesheet xss) throws XSLException {
			super (xss);
			elementType=7;
		}

		public void processAction (XSLTContext context)
		throws XSLException,XQException
		{
			// The expression is evaluated before the sequence is reset, so an expression that
			// refers to this variable still sees its old items; their result then becomes the new
			// contents.
			OXMLSequence seq=
			context.getVariable(varName,-2);
			expr.evaluate(context);
			seq.reset();

			//Avoiding XPathSequence.addItem() for efficiency reasons.
			//also, you are dealing with RNodes. no scalar types involved.
			XPathSequence.concatSequence(seq, context.popExprValue());
		}
	}

	/**
	 * Builds a node that closes the current output element.
	 */
	static XSLNode createEndElement (XSLStylesheet xss)
	throws XSLException
	{
		EndElement  oe =new EndElement (xss);
		return oe;
	}

	static class EndElement extends XSLNode {

		EndElement (XSLStylesheet xss) throws XSLException {
			super (xss);
			elementType=7;
		}

		public void processAction (XSLTContext context)
		throws XSLException
		{
			// The param variables are popped before the end tag is emitted. In debug mode, the
			// element node and name popped here are the ones addJDWPDataBefore pushed for result
			// and xsl:element nodes.
			XSLEventHandler eventHdlr=context.getEventHandler();
			//remove param variables
			if (nVars!=0) {
				context.popVariable (nVars);
			}
			eventHdlr.endElement ();
			if (context.isInDebugMode()) {
				addJDWPDataAfter (context.popCurrentElementNode(),
						context.popCurrentElementIName(),
						"",
						(byte)(-1),
						context.getJDWPContentHandler()
				);
			} //isInDebugModeCheck
			
		}
	}

	/**
	 * Binds this node to the stylesheet and gives it a fresh event value, so nodes built with the
	 * no-argument constructor can record events too.
	 */
	protected void addJDWPDataBefore ( XSLTContext context, XSLStylesheet xss, XSLNode xslNode, String name, 
										String nodename, byte eventKind) {
		this.xss = xss; 
		this.jdwpEventValue = new XSLJDWPEventValue(xss);
		this.addJDWPDataBefore (context, xslNode, name, nodename, eventKind) ; 
	}

    //This is used for saving JDWP data for each execution step
    protected void addJDWPDataBefore ( XSLTContext context, XSLNode xslNode,
										String instructionname, String nodename, byte eventKind)
	{
		// Does nothing unless debugging is enabled. It fills the event value with the starting
		// line and code index of xslNode, then adds it; for result and xsl:element nodes it also
		// pushes their name and node for EndElement to pop.
		if (! xss.getXSLDebugProp().debug()) {
			return;
		}
		jdwpEventValue.setXSLTContext(context);
		jdwpEventValue.setInstructionName(instructionname);
		jdwpEventValue.setLineNumber(xslNode.getLineNumber());
		jdwpEventValue.setCodeIndexBegin(xslNode.getCodeIndexBegin());

		String baseURL = xslNode.getSystemId(); 
		jdwpEventValue.setBaseURL(baseURL);
		jdwpEventValue.setName(nodename);
		jdwpEventValue.setEventKind(eventKind);
		if (xslNode instanceof XSLResultElement ||
			xslNode instanceof XSLElement) {
			context.pushCurrentElementIName(instructionname);
			context.pushCurrentElementNode(xslNode);
		}
		jdwpEventValue.add();
	}


	/**
	 * Records an event at the ending line and code index of xslNode, then flushes the debug
	 * stream; ch has to be an XSLSAXPrintDriver for the cast, and IOExceptions are ignored.
	 */
	protected void addJDWPDataAfter (XSLNode xslNode, String instructionname, String nodename,
                                     byte eventKind, ContentHandler ch)
	{
        if (! xss.getXSLDebugProp().debug()) {
            return;
        }
        jdwpEventValue.setInstructionName(instructionname);
        jdwpEventValue.setLineNumber(xslNode.getEndingLineNumber());
        jdwpEventValue.setCodeIndexEnd(xslNode.getCodeIndexEnd());

        String baseURL = xslNode.getSystemId();
        jdwpEventValue.setBaseURL(baseURL);
        jdwpEventValue.setName(nodename);
        jdwpEventValue.setEventKind(eventKind);
        jdwpEventValue.add();

        if (ch==null) { //should not occur if debugger works appropriately
            return;
        }
        try {
            ((XSLSAXPrintDriver)ch).flushDebugStream();
        }
        catch (IOException e){
            //no exception should occur
        }
    }

    //nested Template cases
	protected void addJDWPDataAfter (XSLNode xslNode, byte eventKind, ContentHandler ch) {
        // Sets no instruction name or node name, so the event keeps whatever values the previous
        // event left on jdwpEventValue.
        if (! xss.getXSLDebugProp().debug()) {
            return;
        }
        jdwpEventValue.setLineNumber(xslNode.getEndingLineNumber());
        jdwpEventValue.setCodeIndexEnd(xslNode.getCodeIndexEnd());
        jdwpEventValue.setEventKind(eventKind);
        jdwpEventValue.add();

        if (ch==null) { //should not occur if debugger works appropriately
            return;
        }

        try {
            ((XSLSAXPrintDriver)ch).flushDebugStream();
        }
        catch (IOException e) {
            //no exception should occur
        }
	}


	protected void flushPartialOutput (XSLEventHandler eventHdlr, ContentHandler ch)
	{	
		// Emits any start tag still open, ignoring its errors, and resets the handler's buffered
		// state; the debug stream is flushed only when debugging is enabled.
		try {
			//flush start tag if not ended
			eventHdlr.reportStartElement(); 
		}
		catch (XSLException e) {}
		//flush content of current StringBuffer 
		eventHdlr.resetCurrentState(); 

		if (! xss.getXSLDebugProp().debug()) {
			return;
		}

		try {
			((XSLSAXPrintDriver)ch).flushDebugStream();
		}
		catch (IOException e){
			//no exception should occur
		}

	}

    protected boolean isXSLMessageChildren()
    {
        // Checks the ancestors only, not this node itself, for an XSLMiscElements named message.
        XSLNode xslNode = this;
        while ((xslNode=xslNode.parent) != null) {
            if (xslNode instanceof XSLMiscElements &&
                xslNode.localName=="message") {
                return true;
            }
        }
        return false;
    }

    protected boolean hasAttributeInsChild()
    {
        if (this.children == null) {
            return false;
        }

        // Returns false with no children, or when the first child is one of the five content
        // types. Otherwise it returns true only if some child is none of the nine listed types;
        // for example, children XSLVariable and XSLForEach give false.
        int len = this.children.size();
        if (len == 0) {
            return false;
        }
        else {
            int notExeUpdateCount = len;
			//a first child that produces content means no attribute instruction child.
	        if ((this.children.elementAt(0) instanceof XSLValueOf)
                || (this.children.elementAt(0) instanceof XSLText)
                || (this.children.elementAt(0) instanceof XSLNumber)
                || (this.children.elementAt(0) instanceof XSLElement)
                || (this.children.elementAt(0) instanceof XSLResultElement)) {
                return false;
            }
			else {
				//count the children that are not attribute instructions.
				for (int i=0; i<len; i++) {
					if ((this.children.elementAt(i) instanceof XSLValueOf)
						|| (this.children.elementAt(i) instanceof XSLText)
						|| (this.children.elementAt(i) instanceof XSLNumber)
						|| (this.children.elementAt(i) instanceof XSLElement)
						|| (this.children.elementAt(i) instanceof XSLResultElement)
						|| (this.children.elementAt(i) instanceof XSLVariable)
						|| (this.children.elementAt(i) instanceof XSLMiscElements) 
						|| (this.children.elementAt(i) instanceof XSLFallback) 
						|| (this.children.elementAt(i) instanceof XSLForEach)) 
					{
						notExeUpdateCount = notExeUpdateCount - 1;
					}
				}
           }

			if (notExeUpdateCount == 0)
				return false;
				else 
				return true;
	     }
	}
}
