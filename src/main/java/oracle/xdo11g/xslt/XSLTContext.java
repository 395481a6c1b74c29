/*
 * Holds the run-time state of an XSLT transformation and serves it to XPath evaluation through
 * OXMLFunctionContext: the context node, size and position, local and global variable values, an
 * expression value stack, a grouping value stack and key stack, and the bookkeeping for source
 * documents. Output flows through reportNode and reportCharacters, which walk DOM nodes and pass
 * elements, attributes, namespaces, text, comments and processing instructions to the current
 * XSLEventHandler. Pools for XPathItems (a linked free list), hashtables, document builders and
 * event handlers let repeated evaluation reuse objects instead of allocating new ones. reset
 * clears pooled and per-run state and then calls init, which empties the lookup tables and stack
 * indices, so one context can serve another transformation.
 */
package oracle.xdo11g.xslt;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.xml.transform.URIResolver;
import javax.xml.xpath.XPathVariableResolver;

import oracle.xdo11g.jdwp.XSLJDWPEventValue4ContextNode;
import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLDeclPI;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLText;
import oracle.xdo11g.scalable.PageManager;
import oracle.xdo11g.scalable.PageManagerPool;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.NSNameImpl;
import oracle.xdo11g.xpath.XPathContext;
import oracle.xdo11g.xpath.XPathItem;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;

public class XSLTContext extends oracle.xdo11g.parser.v2.XSLTContext implements OXMLFunctionContext,XSLConstants{


    /**    
     * set the decimal format locale
     */                   
    public void setDecimalFormatLocale(Locale dfLocale){
        // The locale is stored and the number formatter is rebuilt from it at once, so later
        // number output follows the new locale.
        this.dfLocale=dfLocale;
        setNumberFormat(dfLocale);
    }
    /**    
     * get the decimal format locale
     */                        
    public Locale getDecimalFormatLocale(){
        return this.dfLocale;
    }

    
    /**
     * get decimal format symbols
     */
    public DecimalFormatSymbols getDecimalFormatSymbols(){
        // The symbols are built once, on the first call, from the locale set at that time; later
        // calls return the same object.
        if(this.DFS!=null){
            return this.DFS;
        }
        else{
            this.DFS=new DecimalFormatSymbols(dfLocale);
            // NaN and infinity are forced to these fixed strings so that formatted output does not
            // depend on the locale's own symbols for them.
            this.DFS.setNaN("NaN"); //per XPath 1.0 spec. 
            this.DFS.setInfinity("Infinity"); //per XPath 1.0 spec. 
        }
        return this.DFS;
    }

   
    /**
     * Set the NumberFormat object 
     * @param locale (for locale sensitive formatting)
     */
    public void setNumberFormat(Locale locale) {
        // With grouping off and up to 100 fraction digits, a US-locale formatter writes 1234.5 as
        // "1234.5", not "1,234.5", and does not round off the short fractions that double values
        // produce.
        this.numberFormat  = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.numberFormat.setGroupingUsed(false); // no grouping
        this.numberFormat.setMaximumFractionDigits(100);
    }

    /**
     * gets the current NumberFormat object
     * @return the NumberFormat object
     */
    public DecimalFormat getNumberFormat() {
        return this.numberFormat;
    }

    
/**   Returns the context node of the current state. 
  * @return Context node.
  */

 @Override
 public XMLNode getContextNode()
 throws XSLException {

     // In debug mode each read of the context node also queues a debug event that carries the
     // node; getJDWPContextNode reads it without queuing one.
     if(isInDebugMode()) new XSLJDWPEventValue4ContextNode(contextNode, this).add();
     
     return contextNode;

}
 /**   Returns the context node of the current state without reporting a debug event. 
  * @return Context node.
  */

 public XMLNode getJDWPContextNode()
 throws XSLException {

  return contextNode;

}



 /**   Get the XPath context.
  * @return the context.
  */
 public XPathContext getXPathContext(){
  return jxContext;
 }

 /**   Set the XPath context.
  * @param jxContext the context to be stored.
  */
 public void setXPathContext(XPathContext jxContext){
  this.jxContext = jxContext;
 }

/**   Returns the context size of the current state. 
  * @return Size of context.
  */
 @Override
 public int getContextSize(){

  return contextSize;

}

/**   Returns the context position of the current state. 
  * @return Position of context.
  */

 @Override
 public int getContextPosition(){

  return contextPos;

}

	public void setVarResolver(XPathVariableResolver varResolver)
	{
		this.varResolver = varResolver;
	}
	
	void setURIResolver(URIResolver uriResolver){
	    this.uriResolver = uriResolver;
	}

	    public URIResolver getURIResolver(){
	        return this.uriResolver;
	    }


	public Object getVariable(NSName jname)
	{
	    if (varResolver != null)
	    {
		// The name is converted to a javax QName from its namespace and local name, so a JAXP
		// resolver sees the same variable; with no resolver set the result is null.
		return varResolver.resolveVariable(new javax.xml.namespace.QName(jname.getNamespace(),jname.getLocalName()));
	    }
	    return null;
	}

	   public OXMLSequence getVariable(NSName nsname,int type)
	     {
		// A non-negative type counts back from the top of the local variable stack, where
		// varValuesIndex is one past the last value pushed. After three pushes the index is 3, so
		// type 1 gives the third value pushed and type 3 the first.
		if (type>=0)
	        {
		    return varValues[varValuesIndex-type];
	        }
		else
		if (type==-2)
		{//global
		    return ((OXMLSequence)(globalVariables.get(nsname)));
		}
		else return null;
	     }


 /** Reports character data.
 */
	@Override
	public void reportCharacters(String chars,boolean bDoe)
 throws XSLException {

  // With no event handler set, character data is silently dropped.
  if (eventHandler!=null) 
      eventHandler.characters(chars,bDoe);
  return;
  }


 /** Reports nodes.
 */
 @Override
 public void reportNode(XMLNode node)
 throws XSLException {
  NodeList children;
  int i;
  Object disablee;

   // Without an event handler nothing is reported. Otherwise the node is walked recursively, and
   // each node kind is mapped to the matching handler call.
   if (eventHandler==null) return;
   switch (node.getNodeType()) {

        case XMLNode.ELEMENT_NODE:

         XMLElement elemNode = (XMLElement)node;

         eventHandler.startElement(elemNode.getQName());

         //process all attributes
  NamedNodeMap attrs = elemNode.getAttributes();

  // Attributes are reported after startElement and before any child, so the handler can attach
  // them to the element it has just opened.
  if (attrs != null)
  {
    int attrsNum = attrs.getLength();
    for (i = 0; i < attrsNum; i++)
    {
        reportNode((XMLNode)attrs.item(i));
    }
  }
  
  // reportNS is normally true; the two-argument reportNode can turn it off for one call so that
  // the element's in-scope namespaces are not copied.
  if (reportNS)
      new XSLNode().copyNamespaces(elemNode,eventHandler);                   

  children = elemNode.getChildNodes();
  if (children != null)
  {
    int childrenNum = children.getLength();
    for (i = 0; i < childrenNum; i++)
    {
     reportNode((XMLNode)children.item(i));
    }
  }
  eventHandler.endElement();

  break;

        case XMLNode.ATTRIBUTE_NODE:

         XMLAttr attr = (XMLAttr)node;

         // An attribute with the xmlns prefix declares a prefixed namespace and one named plain
         // xmlns declares the default namespace; both go to namespaceAttr rather than being
         // reported as ordinary attributes.
         if (((attr.getNodePrefix()).equals("xmlns")))
         {
             eventHandler.namespaceAttr(attr.getNodeLocalName(),attr.getNodeValue());
         }
         else
          if ((attr.getNodeLocalName()).equals("xmlns"))
         {
             eventHandler.namespaceAttr("",attr.getNodeValue());

         }
         else
         {
            eventHandler.attribute(attr.getNodePrefix(),attr.getNodeLocalName(),attr.getNamespace(),attr.getNodeValue());
         }
         
         

         break;

        case XMLNode.TEXT_NODE:
            boolean disablex = false;
            // Text nodes may carry a disable-output-escaping property set elsewhere; when it is
            // absent, escaping stays on.
            if ((disablee=node.getProperty("oracle.xdo11g.disable-output-escaping"))!=null)
            {
                disablex=((Boolean)disablee).booleanValue();
            }
            eventHandler.characters(node.getNodeValue(),disablex);

         break;

        case XMLNode.CDATA_SECTION_NODE:
            // CDATA sections are sent as ordinary character data with escaping always on, so the
            // section markers are not kept in the output.
            String nodeValue = node.getNodeValue();
            eventHandler.characters(nodeValue,false);
            break;

        case XMLNode.COMMENT_NODE:
         eventHandler.comment(node.getNodeValue(),version);
         break;

        case XMLNode.PROCESSING_INSTRUCTION_NODE:
            // The XML declaration is parsed as a processing instruction, and it is skipped here so
            // that it is not written out as one.
            if (!(node instanceof XMLDeclPI))  eventHandler.processingInstruction(node.getNodeName(),node.getNodeValue(),version);
         break;

        case XMLNode.DOCUMENT_NODE:
        // Documents and fragments have no markup of their own, so only their children are
        // reported, in order.
        case XMLNode.DOCUMENT_FRAGMENT_NODE:
         children = node.getChildNodes();

         if (children != null)
         {
           int childrenNum = children.getLength();
           for (i = 0; i < childrenNum; i++)
            reportNode((XMLNode)children.item(i));
         }
         break;

        default:
         break;
   }
 }

    @Override
    public XMLError getError(){
        // The error object is created on first use when none is set, so callers always receive a
        // non-null XMLError.
        if(err==null)
            err=new XMLError();
        return err;
    }

    @Override
    public void setError(XMLError err){
        this.err=err;
    }


  public XSLTContext()
  {
    // Every lookup table starts with a capacity of 20, and the three object pools are arrays of
    // MAX_POOL_SIZE slots that start empty.
    globalVariables=new Hashtable(20);
    sourceContext=new Hashtable(20);
    documentTable=new Hashtable(20);
    srcSpaceStack=new Stack();
    baseUrl=null;
    noWSElem=true;
    nsTable=new Hashtable(20);
    hashTablePool = new Hashtable[MAX_POOL_SIZE];
    docBuilderPool = new XSLDocumentBuilder[MAX_POOL_SIZE];
    eventHndlPool = new XSLEventHandler[MAX_POOL_SIZE];

    curNodeList=new XPathSequence(this);;
    altNodeList=new XPathSequence(this);;
    
    // The expression value stack is filled with stacksize ready sequences in advance, and index -1
    // marks it empty; pushExprValue reuses these slots instead of allocating.
    valueStack=new XPathSequence[stacksize]; 
    for (int i=0;i<stacksize;i++)
	valueStack[i]=new XPathSequence(this);      
    valueStackIndex=-1;
	
    // The local variable stack starts with 256 slots and is doubled by pushVariable when full.
    varValues=new XPathSequence[256];
    varValuesIndex=0;
	
    // stack of grouping values
    grpvaluestack = new XPathSequence[groupingsize];
    for (int i=0;i<groupingsize;i++)
       grpvaluestack[i] = new XPathSequence(this);      
    grpvaluestackidx = -1;
    // With first and last free item being the same object, the free list counts as empty. The
    // sentinel is handed out once an item is freed after it, so it is bound to this context too.
    firstFreeItem=lastFreeItem=new XPathItem();
    firstFreeItem.setContext(this);
    // The date-time and timezone are taken once, when the context is built, so every date-time
    // request during a transformation sees the same moment.
    contextDateTime=new GregorianCalendar();
    contextTimeZone=TimeZone.getDefault();
    isJAXP = false;
    // These settings match setNumberFormat, applied to the default US formatter in case no locale
    // is ever set.
    this.numberFormat.setGroupingUsed(false);
    this.numberFormat.setMaximumFractionDigits(100);
  }

  public OXMLSequence peekExprValue(){
      // Reading the top with the index at -1 (an empty stack) throws an array index exception;
      // callers must push first.
      return valueStack[valueStackIndex];
  }


  OXMLSequence peekExprValue(int offset){
      return valueStack[valueStackIndex-offset];
  }
  
  public OXMLSequence popExprValue(){
      // The popped slot stays in the array and is reset and reused by the next pushExprValue, so a
      // caller must not hold onto the returned sequence past the next push.
      return (valueStack[valueStackIndex--]);
  }

  public void popExprValue(int num){
      // Discards num values at once without touching them; their slots are reset when later pushes
      // reuse them.
      this.valueStackIndex -= num;
  }

  public OXMLSequence pushExprValue(){
      // The index is moved up first; if it reaches the array length, the stack is doubled before
      // the slot is read, so a push never runs past the end.
      if (stacksize==++valueStackIndex) enlargevalueStackSize();
      OXMLSequence oxmlseq=valueStack[valueStackIndex];
      try {
          // Reset clears whatever an earlier pop left in this reused slot; any XQException it
          // raises is ignored.
          oxmlseq.reset();
      } catch (XQException xqe) { }
      return oxmlseq;
  }
 
  public void pushExprValue(OXMLSequence oxmlseq){
      valueStackIndex++;
      if (stacksize==valueStackIndex) enlargevalueStackSize();
      try {
          // The sequence already in the slot is reset before it is replaced, so its contents are
          // cleared even though the slot now holds the caller's sequence.
          valueStack[valueStackIndex].reset();
      } catch (XQException xe) { }

      valueStack[valueStackIndex]=oxmlseq; 
  } 

  public void	setStyleSheet(XSLStylesheet xsl)
   throws XSLException
  {	
    this.xsl=xsl;

  }

   public XSLStylesheet getStyleSheet() 
  {
    return xsl;

  }

  public URL	getBaseURL()
  {
    return baseUrl;
  }
  
  void	setBaseURL(URL url) {
      baseUrl = url;
  }

  public DecimalFormatSymbols getDecimalFormat(NSNameImpl name)
                      throws XSLException
  {
     return xsl.getDecimalFormat(name);
  }

  public oracle.xdo11g.xqxp.datamodel.OXMLSequence getKeyNodes
	(NSName keyName,String key,XMLNode rootNode)
	throws XSLException
  {	
     // A key name the stylesheet does not declare gives null rather than an error.
     XSLKey keyElem= xsl.getKey(keyName);               

     if(keyElem==null)
      return null;
     else
     {
     try 
  	 {
	   return keyElem.getMatchingNodes(this,key,rootNode);

	 }
     catch (XQException e)
	 {
		// An XSLException wrapped in the XQException is rethrown as it is; any other failure
		// becomes a new XSLException whose message is looked up from the XPath error code, or from
		// a fixed message id when the code has no mapping.
		Exception ee = e.getException();
		if(ee!=null && ee instanceof XSLException) {
		    throw (XSLException)ee;
	 	} else {
      	    String eid = null;
            String errorMessage = null;

   	        if ((eid = XMLError.getXPathErrorID(e.getErrorCode())) != null)
    	       errorMessage = err.getMessage(Integer.parseInt(eid));
            else
       	       errorMessage = err.getMessage(23002);

		    throw new XSLException(errorMessage);
	 	}
         
	 }

    
    }

  }
  
 public XMLElement getSrcRoot(XMLNode node)
        throws XSLException
 {
     // While exactly one source document has been registered, its root is returned directly
     // instead of asking the node; once a second is added, every lookup goes through the node.
     if(numSourceContext==1) //is there only one 
     {
	    return onlySrcRoot;        
     }
     else    
     	return  node.getSrcRoot();
     
 }


 public XMLElement getSrcRoot()
        throws XSLException
 {

     if(numSourceContext==1) //is there only one 
     {
	    return onlySrcRoot;        
     }
     else    
     	return  contextNode.getSrcRoot();

 }


 public XSLSourceContext getSrcContext(XMLNode node)
        throws XSLException

 {
     XSLSourceContext srcCtx;
     
     // With a single registered source the stored context is returned; otherwise contexts are kept
     // by source root and created on first request.
     if(numSourceContext==1) //is there only one 
     {
	    return onlySourceContext;        
     }
     else    
     {
	     XMLElement srcRoot = node.getSrcRoot();
	
	     if(srcRoot==null) return null;
	
	      srcCtx=(XSLSourceContext)
	     	sourceContext.get(srcRoot);
	
	     if(srcCtx!=null)
	 	    return srcCtx;
	
	     XMLDocument srcOwner;
	     
	     // The root is either the document itself or an element whose owner document is used, so
	     // the new context always gets an XMLDocument.
	     if(srcRoot.getNodeType()==XMLNode.DOCUMENT_NODE)
	         srcOwner=(XMLDocument)srcRoot;
	     else         
	  	     srcOwner=(XMLDocument)srcRoot.getOwnerDocument();
	
	    addSourceContext(srcRoot,srcOwner);             
	         
        return (XSLSourceContext)
                    sourceContext.get(srcRoot);
        
     }             

 }


	    public void addSourceContext(XMLElement srcRoot,XMLDocument root)
	        throws XSLException
	    {
	       XSLSourceContext obj=
	           new XSLSourceContext(srcRoot,root);
	           
	       // The first context registered is also kept in the single-source shortcut fields used
	       // by getSrcRoot and getSrcContext while the count is 1.
	       if(numSourceContext==0)
	       {
	       		onlySourceContext=obj;
	       		onlySrcRoot=srcRoot;
	       }
	       
	       numSourceContext ++;
	       
	       
	   sourceContext.put(srcRoot,obj);

	    }


	    public XMLElement getDocument(URL url)
			throws XSLException
	    {
            // Documents are cached by URL, so a document loaded once can be reused; an unknown URL
            // gives null.
            return (XMLElement)documentTable.get(url);
	    }

	    public void addDocument(URL url,XMLElement doc)
			throws XSLException
	    {
            documentTable.put(url,doc);
	    }

	     void setCurrentTmpl(int currentTmpl) 
		throws XSLException {
		this.currentTmpl = currentTmpl;	    
	     }

	    int getCurrentTmpl()
		throws XSLException { 
		return currentTmpl;
	     }

       public void setContextNode(XMLNode node)
       {
        this.contextNode=node;

       }        

       public int setContextSize(int csize)
       {

        // The old size is returned so the caller can restore it after evaluating a nested
        // expression.
        int oldSize=contextSize;
        this.contextSize=csize;
        return oldSize;
       }        

       public void setContextPosition(int pos)
       {

        this.contextPos=pos;

    }        

    void setCurrentNode(XMLNode node)
    {
        currentNode=node;
    }

    public XMLNode getCurrentNode()
    {
        return currentNode;
    }


   public void pushVariable(oracle.xdo11g.xqxp.datamodel.OXMLSequence value)
   {
    // When the array is full its length is doubled and the values are copied, for example from 256
    // to 512 slots; values passed in must be XPathSequence instances because of the cast below.
    if (varValuesIndex==varValues.length)
    {
        XPathSequence[] tmpValues =
          new XPathSequence[varValues.length*2];
        System.arraycopy(varValues,0,tmpValues,0,varValues.length);
        varValues = tmpValues;
    }
    varValues[varValuesIndex++]=(XPathSequence)value;

   }

   void setGlobalVariable(NSName name,OXMLSequence nodeset) {
       globalVariables.put(name,nodeset);
   }

    public Hashtable getGlobalVariables() {
        return globalVariables;
    }

   public void popVariable(int number)
   {
       // Pops number values by moving the index down; the slots are overwritten by later pushes.
       varValuesIndex -= number;
   }

   /**
    * sets the source whitespace mode from the xsl:space attribute
    */
    void setSrcWhiteSpaceMode(boolean preserve)
        throws XSLException {

        // Each xsl:space setting is pushed, and the top entry overrides the element-based rules in
        // isSrcWhiteSpacePreserving until resetSrcWhiteSpaceMode pops it.
        srcSpaceStack.push(new Boolean(preserve));
        return;

    }

    void resetSrcWhiteSpaceMode()
        throws XSLException {

        // An unmatched reset on an empty stack is ignored instead of throwing.
        if(!srcSpaceStack.empty())
             srcSpaceStack.pop();

        return;

    }
    
    boolean isSrcWhiteSpaceMode()
        throws XSLException {

        
        
        return false;

    }    

            void setSpaceInfo(FastVector infovec) {
            // A null or empty list leaves noWSElem true, so all source whitespace is kept.
            if ((infovec==null||(infovec.size()==0)))
                return;
            spaceFilter=new XMLStreamFilter();
            spaceFilter.setWSProperty(infovec);
            noWSElem=false;
        }

    /**
    *determines if the source element is in a whitespace preserving mode
    */
    boolean isSrcWhiteSpacePreserving(XMLElement element)
        throws XSLException {
      
 
        
                
        // A pushed xsl:space setting takes priority; without one, the decision falls to the filter
        // built by setSpaceInfo.
        if((!srcSpaceStack.empty())) 
              return (((Boolean)srcSpaceStack.peek()).booleanValue());
        else{    
                
                // With no space rules, every element preserves whitespace.
                if ((noWSElem)) return true;
                   // The shared nsname object is reused to avoid allocating a name for each check,
                   // so this method is not meant for concurrent use.
                   nsname.setNamespace(element.getNamespace());
                   nsname.setLocalName(element.getNodeLocalName());
              
 
                  return spaceFilter.preserveNodeWS(nsname);
                                
    
        }    

    }
    
    public XMLNode[] getNSNodes(XMLElement srcElem){   
        XSLNamespace[] nsNodes=null;
        // Namespace nodes are built once per element and cached in nsTable until init clears it.
        if( (nsNodes=(XSLNamespace[])nsTable.get(srcElem))!=null)
            return nsNodes;
            
        // Every namespace node of the element gets the id (document order id + 1) shifted left by
        // 32 bits, placing them after the element in document order; for an order id of 4 each
        // gets 5 << 32.
        long nodeId=srcElem.getDocOrderId()+1;
        String defaultNS=srcElem.resolveNamespacePrefix("#default");
        Hashtable nsTab=srcElem.getAllNamespaceAttrs();
        XMLDocument owner=srcElem.getDocument();
        // One slot is for the xml namespace and one for each declared prefix; a default namespace
        // adds one more. With a default namespace and two prefixes the array holds 4 nodes:
        // default, xml, then the two prefixes.
        int nsLen=1+nsTab.size();
        int lindex=0;   
        nodeId<<=32;
        
        if(defaultNS!=null){
            nsNodes=new XSLNamespace[nsLen+1];
            XSLNamespace tmpn=new XSLNamespace(owner); 
            tmpn.init("",defaultNS,srcElem);
            tmpn.setNodeId(nodeId);
            nsNodes[lindex++]=tmpn;
        }
        else{
            nsNodes=new XSLNamespace[nsLen];
        }       
                
        //add xml namespace       
        XSLNamespace tmpn=new XSLNamespace(owner);
        // The xml prefix is always in scope, so its node is added even though no attribute
        // declares it.
        tmpn.init("xml","http://www.w3.org/XML/1998/namespace",srcElem);
        tmpn.setNodeId(nodeId);
        nsNodes[lindex++]=tmpn;
           
        if(nsTab!=null){
            Enumeration e=nsTab.keys();
            while(e.hasMoreElements()){         
                String key=(String)e.nextElement();
                String value=(String)nsTab.get(key);
                XSLNamespace tmpnode=new XSLNamespace(owner);
                tmpnode.init(key,value,srcElem);
                tmpnode.setNodeId(nodeId);
                nsNodes[lindex++]=tmpnode;  
            }
        }
        
        nsTable.put(srcElem,nsNodes);
        return nsNodes;
    }

    public DOMParser getParser(){
       // The parser is created on first use, keeps whitespace and does not keep CDATA sections as
       // separate nodes.
       if(parser==null){
           parser  = new DOMParser();
           parser.retainCDATASection(false);
           parser.setPreserveWhitespace(true);
       }
        return parser;
    }


    public void init(){
        // init empties the per-run tables and stack indices but keeps the allocated arrays and
        // pools for reuse.
        varValuesIndex=0;
        globalVariables.clear();
        sourceContext.clear();
        documentTable.clear();
        srcSpaceStack.clear();
        nsTable.clear();
        valueStackIndex=-1;
        grpvaluestackidx = -1;
        emptyoxmlseq=null;
        isExtElemErr=false;
    }

    public void reset(){
        try {
                // All pre-allocated stack slots and the two node lists are cleared; an XQException
                // here is ignored.
                for (int i=0;i<stacksize;i++)
                    valueStack[i].reset();
                curNodeList.reset();
                altNodeList.reset();
        } catch (XQException qe) { }

        if(parser!=null) parser.reset();
        
        // Walks the free list from head to tail; lastFreeItem itself is not reset by this loop.
        XPathItem tmpItem=firstFreeItem;
        while(tmpItem!=lastFreeItem){
            tmpItem.reset();
            tmpItem=tmpItem.nextItem;
        }
        
        
        currentNode=contextNode=null;
        onlySourceContext=null;
        onlySrcRoot=null;
        spaceFilter=null;
        // A fresh error object replaces the old one, and streaming is turned back on before init
        // clears the tables.
        this.err = new XMLError();
		curgrpkeys = null;
        this.streaming=true;
        init();
        
    }

    PageManager getPageManager() { return pageMgr; }
    void setPageManager(PageManager pageMgr) { this.pageMgr=pageMgr; }
    public PageManagerPool getPageManagerPool(){
        return null;
    }

    
    XSLEventHandler getEventHandler() throws XSLException {
        return this.eventHandler;
    }

    public void setEventHandler(XSLEventHandler eventHandler)
        throws XSLException {
        this.eventHandler=eventHandler;
    }
    // setter and getter for streaming mode.
    void setStreaming(boolean streaming){
	// Debug mode keeps streaming off, whatever value is requested.
	if(isDebugMode) this.streaming=false;
	else             this.streaming = streaming;
    }
    
    public boolean isStreaming(){
        return this.streaming;
    }

    public boolean isStrippedWS(XMLNode nd) throws XSLException{
        // A text node counts as stripped only when it is whitespace-only and its parent element
        // does not preserve whitespace; the parent is cast to XMLElement.
        if( nd.getNodeType()==nd.TEXT_NODE && ((XMLText)nd).isWhiteSpaceNode()
            &&!isSrcWhiteSpacePreserving((XMLElement)nd.getParentNode()) ){
            return true;
        }
        return false;
    }

    // items from firstFreeItem up to lastFreeItem form the free list
    public XPathItem allocItem(){
        // Equal head and tail mean the free list is empty, so a new item is made and bound to this
        // context.
        if(firstFreeItem==lastFreeItem){
           XPathItem node = new XPathItem();
           node.setContext(this);
           node.setCompatibilityFlags( version, bkwdCompFlag, fwdCompFlag );
           return node;
        }
        
        // The head of the free list is handed out after its links are cleared and its
        // compatibility flags refreshed, so it carries nothing of its old chain.
        XPathItem node=firstFreeItem;
        node.setCompatibilityFlags( version, bkwdCompFlag, fwdCompFlag );
        firstFreeItem=firstFreeItem.nextItem;
        node.nextItem=null;
        node.prevItem=null;
        return node;
    }

    public void freeItem(XPathItem listHead){
        // The freed item is linked after the current tail and becomes the new tail; the caller
        // gives up the item, which allocItem may later hand out again.
        lastFreeItem.nextItem=listHead;
        lastFreeItem=listHead;
    }

    public void freeItem(XPathItem listHead,XPathItem listTail){
        // A whole chain from listHead to listTail is appended in one step; the caller must pass
        // its real tail, or the rest of the chain is lost to the list.
        lastFreeItem.nextItem=listHead;
        lastFreeItem=listTail;
    }

    Hashtable allocHashtable(){
        // Pools hand back the most recently freed object, or a new one when empty.
        if(hashTablePoolSize==0)
            return new Hashtable(20);
        return hashTablePool[--hashTablePoolSize];
    }

    void freeHashtable(Hashtable table){
        // Once the pool holds MAX_POOL_SIZE tables, further tables are not kept.
        if(hashTablePoolSize>=MAX_POOL_SIZE)
            return;
        table.clear();
        hashTablePool[hashTablePoolSize++]=table;
    }

    XSLDocumentBuilder allocXSLDocumentBuilder(){
        if(docBuilderPoolSize==0){
            // The THICK DOM kind needs the database connection set by setConnection; any other
            // kind uses the plain builder.
            if("oracle.xdo11g.parser.XMLDocument.THICK".equals(domKind))
                return new XSLDocumentBuilder(domConn);
            return new XSLDocumentBuilder();
        }
        return docBuilderPool[--docBuilderPoolSize];
    }

    void freeXSLDocumentBuilder(XSLDocumentBuilder builder){
        if(docBuilderPoolSize>=MAX_POOL_SIZE)
            return;
        // Builders are reset on return so the next allocation starts clean.
        builder.reset();
        docBuilderPool[docBuilderPoolSize++]=builder;
    }

    XSLEventHandler allocXSLEventHandler(){
        if(eventHndlPoolSize==0)
            return new XSLEventHandler();
        return eventHndlPool[--eventHndlPoolSize];
    }

    void freeXSLEventHandler(XSLEventHandler handler){
        if(eventHndlPoolSize>=MAX_POOL_SIZE)
            return;
        try {
            // Handlers are reset with no output targets before pooling; an XSLException from the
            // reset is ignored and the handler is pooled anyway.
            handler.reset(null,null,this);
        } catch (XSLException xe) { }
        eventHndlPool[eventHndlPoolSize++]=handler;
    }

    public OXMLSequence peekExprValue4Grouping(){
        if(debug)
            printExprValue4Grouping();
        // An empty grouping stack yields one shared empty sequence, created on demand, instead of
        // failing.
        if(grpvaluestackidx<0){
            if(emptyoxmlseq==null)
                emptyoxmlseq=new XPathSequence(this);
            return emptyoxmlseq;
        }
        return grpvaluestack[grpvaluestackidx];
    }

    public OXMLSequence peekExprValue4Grouping(int offset){
        if(debug)
            printExprValue4Grouping();
        // With the index at 2, offset 1 gives slot 1 and offset 3 falls below the bottom, so the
        // shared empty sequence is returned.
        if(grpvaluestackidx<offset){
            if(emptyoxmlseq==null)
                emptyoxmlseq=new XPathSequence(this);
            return emptyoxmlseq;
        }
        return grpvaluestack[grpvaluestackidx-offset];
    }

    public OXMLSequence popExprValue4Grouping(){
        if(debug)
            printExprValue4Grouping();
        OXMLSequence oxmlseq=grpvaluestack[grpvaluestackidx];
        // The slot is cleared on pop because each grouping push stores a new sequence rather than
        // reusing the old one.
        grpvaluestack[grpvaluestackidx]=null;
        grpvaluestackidx--;
        return oxmlseq;
    }

    void printExprValue4Grouping(){
        if(!debug)
            return;
        for(int idx=grpvaluestackidx;idx>=0;idx--){
            System.out.println("grpvaluestackidx started: "+idx);
            // Each level is printed from a clone so that walking it does not move the stored
            // sequence's own position.
            XPathSequence seq=(XPathSequence)grpvaluestack[idx].clone();
            while(seq.next()){
                XMLNode node=XPathSequence.nextNode(seq);
                try {
                    node.print(System.out);
                } catch (IOException ioe) { }
            }
            System.out.println("grpvaluestackidx finished: "+idx);
        }
    }

    OXMLSequence pushExprValue4Grouping() throws XQException {
        // The index is moved up before the size check, so the array doubles when a push would
        // reach its length, for example from 16 to 32.
        if(groupingsize==++grpvaluestackidx) enlargeGroupingSize();
        XPathSequence oxmlseq=new XPathSequence(this);
        grpvaluestack[grpvaluestackidx]=oxmlseq;
        if(debug)
            printExprValue4Grouping();
        return oxmlseq;
    }

    void pushExprValue4Grouping(OXMLSequence oxmlseq) throws XQException {
        // The array is created if it is missing before the push goes ahead.
        if(grpvaluestack==null) initializeGroupingSize();
        if(groupingsize==++grpvaluestackidx) enlargeGroupingSize();
        grpvaluestack[grpvaluestackidx]=oxmlseq;
    }

    private void initializeGroupingSize(){
        grpvaluestack=new XPathSequence[groupingsize];
    }

    private void enlargeGroupingSize(){
        int newSize=groupingsize*2;
        XPathSequence[] tmpStack=new XPathSequence[newSize];
        // Only the existing entries are copied; new slots stay null until a push fills them.
        System.arraycopy(grpvaluestack,0,tmpStack,0,groupingsize);
        grpvaluestack=tmpStack;
        groupingsize=newSize;
    }

    private void enlargevalueStackSize(){
        int newSize=stacksize*2;
        XPathSequence[] tmpStack=new XPathSequence[newSize];
        // Slots beyond the old size get fresh sequences, while the first stacksize slots keep
        // their existing sequences after the copy.
        for(int i=0;i<newSize;i++)
            tmpStack[i]=new XPathSequence(this);
        System.arraycopy(valueStack,0,tmpStack,0,stacksize);
        valueStack=tmpStack;
        stacksize=newSize;
    }

    void pushCurrentGroupingKey(String key){
        // The key stack is created on the first push.
        if(curgrpkeys==null)
            curgrpkeys=new Stack<String>();
        curgrpkeys.push(key);
    }

    public String popCurrentGroupingKey(){
        return curgrpkeys.pop();
    }

    public String peekCurrentGroupingKey(){
        return curgrpkeys.peek();
    }

    public String peekCurrentGroupingKey(int offset){
        int size=curgrpkeys.size();
        // Offset 0 is the top key; with three keys, offset 2 gives the oldest.
        return curgrpkeys.get(size-1-offset);
    }

    void clearCurrentGroupingKey(int count){
        // Pops count keys, and the empty check is made once before the loop.
        if(!curgrpkeys.isEmpty()){
            for(int i=0;i<count;i++)
                popCurrentGroupingKey();
        }
    }

    void setSortingGroup(boolean issortinggroup,int count){
        this.issortinggroup=issortinggroup;
        if(!issortinggroup){
            sortinggrps=null;
        }
        else{
            // Turning sorting groups on allocates count fresh sequences; turning it off drops
            // them.
            sortinggrps=new XPathSequence[count];
            for(int i=0;i<count;i++)
                sortinggrps[i]=new XPathSequence(this);
        }
    }

    public boolean isSortingGroup(){
        return issortinggroup;
    }

    OXMLSequence addSortingGroupData(int index){
        return sortinggrps[index];
    }

    public OXMLSequence getSortingGroupData(int index){
        return sortinggrps[index];
    }

    void setSortingGrpIdx(int sortinggrpidx){
        this.sortinggrpidx=sortinggrpidx;
    }

    public int getSortingGrpIdx(){
        return sortinggrpidx;
    }

    void setIsExtElemErr(boolean isExtElemErr){
        this.isExtElemErr=isExtElemErr;
    }

    boolean getIsExtElemErr(){
        return isExtElemErr;
    }

    void reportNode(XMLNode node,boolean reportNS) throws XSLException {
        // The flag is set back to true afterward, not to the value it held before the call.
        this.reportNS=reportNS;
        reportNode(node);
        this.reportNS=true;
    }
    
    public String getDBCharSet(){ return null; }
    
/**     
 * Returns the base URI.
 * @return a fully qualified URI or null
 */        
    
    public String getBaseURI(){
	// Without a base URL set there is no base URI, so null is returned.
	if (baseUrl==null)
        {
         return null;
        }
       return baseUrl.toString();
    }     

    public String getDefaultCollation(){
    return defaultcollation;
    }

    void setDefaultCollation(String dc){
        // A null or empty value leaves the current collation unchanged.
        if((dc==null)||(dc.length()==0))
            return;
        
        // the codepoint collation URI is taken as is,
        // otherwise the first whitespace separated token is used
        if( dc.equals("http://www.w3.org/2005/xpath-functions/collation/codepoint") )
        {
            this.defaultcollation = dc;
            return;
        }

        // Other values are split on whitespace and only the first token is kept; "a b" sets the
        // collation to "a", and a value of only whitespace changes nothing.
        StringTokenizer st=new StringTokenizer(dc," \t\n\r\f");
        if(st.hasMoreTokens()){
            this.defaultcollation=st.nextToken();
        }
        return;
    }
    
/**    
 * In-scope namespaces are not resolved here.
 * @return null
 */                
    public String getInScopeNamespace(String prefix){ return null; }    
    
/**    
 * Returns the current date time
 */                
    public GregorianCalendar getDateTime(){return contextDateTime;};    
/**    
 * Returns the implicit timezone.
 */                
    public TimeZone getImplicitTimezone(){return contextTimeZone;}


/**
 * Returns a OXMLItem representing the context item.
 */
   public OXMLItem getContextItem(){
    if(contextNode==null) return null;
    // The context item comes from the item free list, so it may be a recycled XPathItem.
    XPathItem cItem=allocItem();
    cItem.setNode(contextNode);    
    return cItem;
   }

/**    
 * external objects are not kept
 */
    public void attachExternalObject(Object extObj){}   
    public Object retrieveExternalObject(){return null;}    


    public OXMLSequence createSequence(){
        return new XPathSequence(this);
    }
    
/**    
 * allocate a item from a pool
 */    
    public OXMLItem createItem(){
        // Items come from the same free list as allocItem, with the current compatibility flags
        // applied.
        return (OXMLItem)allocItem();
    }    
    
    public void setCompatibilityFlags( int version,
        boolean bkwdCompFlag,boolean fwdCompFlag ){
        // These flags are copied onto every item handed out by allocItem.
        this.version = version;
        this.bkwdCompFlag = bkwdCompFlag;
        this.fwdCompFlag = fwdCompFlag;
    }

    void setSecure(boolean isSecure) { this.isSecure = isSecure; }
    public boolean isSecure() { return isSecure; }
    
    ContentHandler jdwphdl;
    
    void setJDWPContentHandler(ContentHandler hdl) { jdwphdl = hdl; }
    ContentHandler getJDWPContentHandler( ) { return jdwphdl; }
    

    boolean isInDebugMode() { return isDebugMode; }
    void setDebugMode( boolean debugMode ) { 
       isDebugMode = debugMode;
       // Streaming is turned off as debug mode is entered, and setStreaming keeps it off while
       // debug mode lasts.
       if(isDebugMode) streaming = false;
    }
    
    void pushCurrentElementNode( XSLNode node1 ){
        if( jdwpElementNodes==null ) jdwpElementNodes = new Stack( );        
        jdwpElementNodes.push( node1 );
    }
    
    XSLNode popCurrentElementNode( ) {
        // Pops must match earlier pushes; the stack exists only after a first push.
        XSLNode node = (XSLNode)jdwpElementNodes.pop( );
        return node;
    }
    
    void pushCurrentElementIName( String qname1 ){
        if( jdwpElementNames==null ) jdwpElementNames= new Stack( );    
        jdwpElementNames.push( qname1 );
    }
    
    String popCurrentElementIName( ) {
        String qname = (String)jdwpElementNames.pop( );
        return qname;
        
    }

    void setConnection( Connection domConn ) { this.domConn = domConn; }

    void setDOMKind( String domKind ) {
        this.domKind = domKind;
        // A null DOM kind falls back to THIN, so allocXSLDocumentBuilder uses the connection-free
        // builder.
        if( domKind == null )
            this.domKind = "oracle.xdo11g.parser.XMLDocument.THIN";
    }

    void setIsJAXP( boolean isJAXP ) { this.isJAXP = isJAXP; }
    boolean getIsJAXP( ) { return isJAXP; }
    
    /**
     * Cache an expression
     * 
     */
    public void cacheValue( XSLExprBase expr, Object val ){
        // The cache map is made on first store and keyed by the expression object; a lookup before
        // any store gives null.
        if( cachedValues == null )
            cachedValues = new HashMap( );
        cachedValues.put( expr, val );
    }
    
    public Object getCachedValue( XSLExprBase expr ){
        if( cachedValues == null )
            return null;
        return cachedValues.get( expr );
    }
    
    boolean    isDebugMode = false;
    Stack      jdwpElementNodes;
    Stack      jdwpElementNames;
    
    private HashMap    cachedValues;
    /**
     * When true, the grouping stack methods print every level to standard output.
     */
    private boolean    debug = false;
    private boolean    inSequence = false;
	private boolean streaming=true;  // is streaming enabled?
	private boolean reportNS=true;
	private boolean isExtElemErr = false;
    
	private Hashtable hashTablePool[];
	private XSLDocumentBuilder docBuilderPool[];
	private XSLEventHandler eventHndlPool[];
	/**
	 * Counts of pooled objects; each is also the index of the next free pool slot.
	 */
	private int hashTablePoolSize, docBuilderPoolSize, eventHndlPoolSize;
    
    /**
     * Upper bound for each of the three object pools.
     */
    private static int MAX_POOL_SIZE = 16;
	
    /**
     * Head and tail of the XPathItem free list; they are equal when no item is free.
     */
    private XPathItem firstFreeItem,lastFreeItem;

    private Locale dfLocale = Locale.US;
    private DecimalFormat numberFormat = (DecimalFormat) DecimalFormat
                                                .getInstance(Locale.US);
    private DecimalFormatSymbols DFS;
	int currentTmpl;
	XSLEventHandler eventHandler;
	Hashtable eventHandlerSet;
	XMLNode contextNode,currentNode;
    /**
     * The XPath context size and position, read through getContextSize and getContextPosition.
     */
    int contextSize,contextPos;
    
    GregorianCalendar contextDateTime;
    TimeZone contextTimeZone;

	XPathContext jxContext;
    /**
     * True while no whitespace rules are set, which makes every element preserve whitespace.
     */
    private boolean noWSElem;
    private NSNameImpl nsname = new NSNameImpl();
    private XMLStreamFilter spaceFilter;
    /**
     * Stack of Boolean xsl:space settings; the top entry overrides the element rules.
     */
    private Stack srcSpaceStack;
   
    private XPathSequence[] varValues;
    /**
     * Index of the next free slot in varValues, so it also counts the values pushed.
     */
    private int varValuesIndex;
    private Hashtable globalVariables;
    private URL baseUrl;

    private Hashtable sourceContext;
    /**
     * Count of source contexts registered; while it is 1, the single-source fields below answer
     * lookups.
     */
    private int numSourceContext;
    private XSLSourceContext onlySourceContext;
    private XMLElement onlySrcRoot;

    private Hashtable documentTable;
    /**
     * Cache of namespace node arrays keyed by source element.
     */
    private Hashtable nsTable;

    public DOMParser parser;
    private PageManager pageMgr;

    

    public XSLStylesheet xsl;

    XMLError err=new XMLError();

    public oracle.xdo11g.xqxp.datamodel.OXMLSequence curNodeList,altNodeList;
    /**
     * Current length of valueStack; doubled whenever a push reaches it.
     */
    private int stacksize=256;
    private OXMLSequence valueStack[];
    private int groupingsize=16;
    private OXMLSequence grpvaluestack[];
	private Stack<String>  curgrpkeys; //current grouping keys
    private boolean issortinggroup = false;
    private XPathSequence[] sortinggrps = null;
	private int sortinggrpidx=0;
	
    /**
     * Index of the top of the expression value stack, -1 when it is empty.
     */
    int valueStackIndex;
	
    /**
     * Index of the top of the grouping stack, -1 when it is empty.
     */
    int grpvaluestackidx = -1;	
    OXMLSequence emptyoxmlseq;
    
    private XPathVariableResolver varResolver;
	private URIResolver uriResolver;
    int version;
    boolean bkwdCompFlag, fwdCompFlag;
    /**
     * The codepoint collation URI; setDefaultCollation keeps this value unless given a non-empty
     * replacement.
     */
    String defaultcollation = "http://www.w3.org/2005/xpath-functions/collation/codepoint"; // codepoint collation by default
    private Connection domConn;
    private String domKind;
    private boolean isJAXP;
    private boolean isSecure;
}
