package oracle.xdo11g.parser.v2;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;

import oracle.xdo11g.async.DOMBuilderEvent;
import oracle.xdo11g.async.DOMBuilderListener;
import oracle.xdo11g.async.ResourceManager;
import oracle.xdo11g.async.SAXBuilder;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;

/**
 * Adapts the SAXBuilder to the DOM Level 3 LSParser contract. The builder reports back through the
 * DOMBuilderListener callbacks below, which set busy, record errors and publish the finished
 * document.
 */
public class XMLLSParser implements LSParser, DOMBuilderListener, EventTarget,
    Serializable
{
    private DOMConfiguration config = null;
    private LSParserFilter builderFilter = null;
    private boolean busy;
    private EventListener loadEventListener = null;
    private EventListener errorEventListener = null;
    private EventListener progressEventListener = null;
    private ResourceManager rm;
    private XMLDocument doc = null;
    private LSInput inputSource = null;
    private boolean parseErrorFlag = false;
    
    private SAXBuilder parser = null;

    private short mode;
    private String DTD = "http://www.w3.org/TR/REC-xml";
    private String SCHEMA = "http://www.w3.org/2001/XMLSchema";
    
    /**
     * <b>DOM Level 3 LS </b>: Event Name.
     */
    public static final String LOAD_EVENT = "ls-load" ;
    public static final String PROGRESS_EVENT = "ls-progress" ;
        
    /**
     * <b>DOM Level 3 LS </b>: Constructs a default parser operating
     * in synchronous mode.
     */
    public XMLLSParser()
    {
        // Mode 1 is DOMImplementationLS.MODE_SYNCHRONOUS, so parse blocks until the document is
        // built.
        this((short)1, null);
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Constructs a new parser object 
     * that can be used immediately to parse a document. 
     * @param mode Determine whether the parser is operating asynchronously 
     * or synchronously when parsing is active. 
     * @param schemaType An absolute URI representing a schema type, or null;
     * currently not used.
     */
    public XMLLSParser(short mode, String schemaType)
    {
        this.mode = mode;
        
        config = new XMLDOMConfiguration();
        parser = new SAXBuilder();
        parser.addDOMBuilderListener(this);
        // The parser reports through the error object of the configuration's document, which is
        // where an error-handler set on the configuration goes.
        ((XMLDOMConfiguration)config).ownerDoc.err = new XMLError();
        parser.setError(((XMLDOMConfiguration)config).ownerDoc.err);
    }
    
    public DOMConfiguration getConfig()
    {
        return this.config;
    }

    /** 
     * <b>DOM Level 3 LS </b>: The DOMConfiguration object used when parsing 
     * an input source. 
     */
    public DOMConfiguration getDomConfig()
    {
        return this.config;
    }

    /**
     <b>DOM Level 3 LS </b>: The LSParserFilter used during 
     * the parsing.
     */
    public LSParserFilter getFilter()
    {
        return builderFilter;
    }
    /**
     <b>DOM Level 3 LS </b>: The parser builderFilter used during 
     * the parsing.
     * @param builderFilter A new builderFilter.
     */
    public void setFilter(LSParserFilter builderFilter)
    {
        this.builderFilter = builderFilter;
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: true if and only if the parser object is operating 
     * asynchronously; false if it is operating synchronously. 
     * A parser object operating asynchronously does not block the 
     * calling thread, instead the parsing is done on another thread. Asynchronous support 
     * is optional, and if the implementation does not support asynchronous operation 
     * this attribute will be set to false. 
     */
    public boolean getAsync()
    {
        // Any mode other than MODE_ASYNCHRONOUS counts as synchronous.
        boolean asynch = (mode == DOMImplementationLS.MODE_ASYNCHRONOUS)?true:false;
        return asynch;
    }

    /** 
     * <b>DOM Level 3 LS </b>: true if and only if the parser is actively parsing an input source. 
     */
    public boolean getBusy()
    {
        return busy;
    }

    public Document parse(LSInput data) throws DOMException
    {
        inputSource = data;
        parseErrorFlag = false;
        Reader reader = data.getCharacterStream();
        InputStream inputStream = data.getByteStream();
        String xmlString = data.getStringData();
        String systemId = data.getSystemId();
        String publicId = data.getPublicId();
        String baseURI = data.getBaseURI();

        // This rm.getResource() is paired with rm.releaseResource() in domBuilderOver, and the
        // synchronous wait below polls rm.activeFound().
        rm = new ResourceManager(1);
        rm.getResource();
        
        // A null filter leaves the builder's current filter as it is.
        if ( builderFilter != null)
            parser.setBuilderFilter(builderFilter);
        
        // Retain CDATA Feature
        String cdata = XMLDOMConfiguration.configFeature[1];
        boolean cdataFlag = ((Boolean)config.getParameter(cdata)).booleanValue();
        parser.retainCDATASection(cdataFlag);
        
        // Validation Feature
        parser.setValidationMode(0);
        // Order matters: the mode starts at 0, becomes 4 if the configFeature[14] flag is set,
        // then 3 if the configFeature[15] flag is set. With both flags true the result is 3.
        String vf = XMLDOMConfiguration.configFeature[14];
        if ( ((Boolean)config.getParameter(vf)).booleanValue() )
            parser.setValidationMode(4);
        
        String vs = XMLDOMConfiguration.configFeature[15];
        if ( ((Boolean)config.getParameter(vs)).booleanValue() )
            parser.setValidationMode(3);
        
        // Whitespace Feature
        String space = XMLDOMConfiguration.configFeature[17];
        boolean flag = ((Boolean)config.getParameter(space)).booleanValue();
        parser.setPreserveWhitespace(flag);        
	    
	    // Every failure in this block surfaces as the same INVALID_STATE_ERR and the original
	    // cause is not passed on. This includes a malformed base URI and the no-input case.
	    try
	    {
			if ( baseURI != null) parser.setBaseURL(new URL(baseURI));
			
			// Input precedence is character stream, byte stream, string data, system id, then
			// public id. Only the first non-null source is parsed.
			if (reader != null)
			    parser.parse(reader);
			else if( inputStream != null )
			    parser.parse(inputStream);
			else if(xmlString != null )
			    parser.parse(new StringReader(xmlString));
			else if(systemId != null)
			    parser.parse(systemId);
			else if(publicId != null)
			    parser.parse(publicId);
			else
			    throw new XMLDOMException(XMLDOMException.INVALID_STATE_ERR,
			                                   "LSParser is in invalid state");
	    }
	    catch(Exception windexc)
	    {
	        // the SAXBuilder is busy or the input could not be parsed
	        throw new XMLDOMException(XMLDOMException.INVALID_STATE_ERR,
	                                       "LSParser is busy or is in an invalid state");
	        
	    }

	    // if mode is asynchronous, return null
	    if( mode == DOMImplementationLS.MODE_ASYNCHRONOUS )
                return null;
            else
            {
                // Asynchronous callers got null above and receive the document through the
                // LOAD_EVENT listener instead. Here the loop polls with rm.sleep(100) until
                // domBuilderOver clears busy. The result is whatever that callback stored in doc,
                // which is null after a reported parse error.
                while( rm.activeFound() || busy)
                    rm.sleep(100);
            }

       	    return (Document)doc;
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Parse an XML document from a location identified by a URI reference [IETF RFC 2396]. 
     */
    public Document parseURI(String s) throws DOMException
    {
        Document doc = null;
        LSInput li = new XMLLSInput();
	li.setSystemId(s);
	doc = parse(li);
        return doc;
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Parse an XML fragment from a location identified by a URI reference [IETF RFC 2396] and insert the 
     * content into an existing document at the position 
     * specified with the context and action arguments. 
     */
    public Node parseWithContext(LSInput data, Node o, short i) throws DOMException
    {
        // In asynchronous mode parse returns null, so nothing is inserted.
        Document fragdoc = parse(data);
        if(fragdoc == null)
            return null;
        
        try
        {
            XMLDocument doc = (XMLDocument)(o.getNodeType() == Node.DOCUMENT_NODE
                ? o : o.getOwnerDocument());
            Node node = o;
            XMLNode parent = (XMLNode)node.getParentNode();
            // Only the fragment's document element is inserted. It is adopted first so that it
            // belongs to the context node's document before any insertion.
            Node newNode = doc.adoptNode(fragdoc.getDocumentElement());
            if( i ==  LSParser.ACTION_APPEND_AS_CHILDREN)
            {
                short type = node.getNodeType();
                if( type != Node.ELEMENT_NODE  && 
                    type != Node.DOCUMENT_FRAGMENT_NODE)
                    throw new XMLDOMException(XMLDOMException.HIERARCHY_REQUEST_ERR, 
                                "Context node needs to be an Element or DocumentFragment");
                
                node.appendChild(newNode);
            }
            else if( i ==  LSParser.ACTION_INSERT_AFTER)
            {
                if(parent == null)
                    throw new XMLDOMException(XMLDOMException.NOT_FOUND_ERR,
                                    "Context node's parent not found");
                
                short type = parent.getNodeType();
                if( type != Node.ELEMENT_NODE  && 
                    type != Node.DOCUMENT_FRAGMENT_NODE)
                    throw new XMLDOMException(XMLDOMException.HIERARCHY_REQUEST_ERR, 
                                "Context node's parent needs to be an Element or DocumentFragment.");
                
                // insertBefore with a null next sibling appends, so a context node that is the
                // last child gets the new node placed after it at the end.
                parent.insertBefore(newNode, node.getNextSibling());
            }
            else if( i ==  LSParser.ACTION_INSERT_BEFORE)
            {
                if(parent == null)
                    throw new XMLDOMException(XMLDOMException.NOT_FOUND_ERR,
                                    "Context node's parent not found");
                
                short type = parent.getNodeType();
                if( type != Node.ELEMENT_NODE  && 
                    type != Node.DOCUMENT_FRAGMENT_NODE)
                    throw new XMLDOMException(XMLDOMException.HIERARCHY_REQUEST_ERR, 
                                "Context node's parent needs to be an Element or DocumentFragment.");
                
                parent.insertBefore(newNode, node);
            }
            else if( i ==  LSParser.ACTION_REPLACE)
            {
                if(parent == null)
                    throw new XMLDOMException(XMLDOMException.NOT_FOUND_ERR,
                                    "Context node's parent not found");
                
                short type = parent.getNodeType();
                if( type != Node.ELEMENT_NODE  && 
                    type != Node.DOCUMENT_FRAGMENT_NODE)
                    throw new XMLDOMException(XMLDOMException.HIERARCHY_REQUEST_ERR, 
                                "Context node's parent needs to be an Element or DocumentFragment.");
                
                parent.replaceChild(newNode, node);
            }
            else if( i ==  LSParser.ACTION_REPLACE_CHILDREN)
            {
                short type = node.getNodeType();
                if( type != Node.ELEMENT_NODE  && type != Node.DOCUMENT_NODE
                    && type != Node.DOCUMENT_FRAGMENT_NODE)
                    throw new XMLDOMException(XMLDOMException.HIERARCHY_REQUEST_ERR, 
                                "Context node needs to be an Element or DocumentFragment");
                NodeList children = 
                    node.getChildNodes();
              for(int k = children.getLength() - 1; k >= 0; k--)
              {
                  node.removeChild(children.item(k));
              }
              node.appendChild(newNode);
            }
            else
            {
                 throw new XMLDOMException(XMLDOMException.HIERARCHY_REQUEST_ERR, 
                         "Unknown action");
            }
            return newNode;
        }
        catch(Exception _ex)
        {
            // Only DOMExceptions propagate. Any other exception, such as a failed cast, is dropped
            // and the method returns null.
            if(_ex instanceof DOMException)
                throw (DOMException)_ex; 
        }
        return null;
    }

    /** 
     * <b>DOM Level 3 LS </b>: Abort the loading of the document that is currently being parsed. 
     */
    public void abort()
    {
        // Does nothing in synchronous mode or when no parse is running.
        if((mode == DOMImplementationLS.MODE_ASYNCHRONOUS) && busy)
            parser.abort();
    }

    public synchronized void domBuilderStarted(DOMBuilderEvent event)
    {
        busy = true;
    }

    public synchronized void domBuilderError(DOMBuilderEvent event)
    {
        parseErrorFlag = true;
    }
    
    public synchronized void domBuilderOver(DOMBuilderEvent event)
    {
        // After a reported error, doc is cleared and no load event is dispatched.
        if(parseErrorFlag)
            doc = null;
        else
        {    
            doc = (XMLDocument) 
                ((SAXBuilder)event.getSource()).getDocument();
            
            XMLLSLoadEvent loadEvent = new XMLLSLoadEvent();
	    loadEvent.setInputSource(inputSource);
	    loadEvent.setNewDocument(doc);
            loadEvent.setTarget(this);
            // The load listener runs before busy is cleared and the resource is released, so
            // getBusy() still returns true inside the listener.
            dispatchEvent(loadEvent);
        }

       	rm.releaseResource();
	busy = false;
    }
    
    public synchronized void addEventListener(String type, 
	        EventListener listener, boolean useCapture)
    {
        // Holds one listener per type, and adding a listener replaces the previous one. useCapture
        // and event types other than load and progress are ignored.
        if(type.equals(XMLLSParser.LOAD_EVENT))
            loadEventListener = listener;
        else
            if(type.equals(XMLLSParser.PROGRESS_EVENT))
                progressEventListener = listener;
    }

    public synchronized void removeEventListener(String type,
	        EventListener listener, boolean useCapture)
    {
        // Clears the slot whatever listener is passed in.
        if(type.equals(XMLLSParser.LOAD_EVENT))
            loadEventListener = null;
        else
	    if(type.equals(XMLLSParser.PROGRESS_EVENT))
		progressEventListener = null;
    }

    public boolean dispatchEvent(Event evt) throws DOMException
    {
	String type = evt.getType();
	if(type.equals(XMLLSParser.LOAD_EVENT))
	{
            if(loadEventListener != null)
	        loadEventListener.handleEvent(evt);
	}
	else if(type.equals(XMLLSParser.PROGRESS_EVENT))
	{
	    if(progressEventListener != null)
		progressEventListener.handleEvent(evt);
	}
	
	// Always returns true, whether or not a listener was called.
	return true;
    }

    
}
