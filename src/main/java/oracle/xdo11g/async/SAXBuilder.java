/*
 * Runs a SAX parse on a new thread and builds a DOM tree through the content handler that init
 * installs, and callers read the tree from getDocument. Each parse overload stores its source in
 * one field, records a method code and calls start; run then reads that code to choose the source.
 * Because run holds this object's lock for the whole parse, the synchronized setters and the last
 * step of getDocument wait until the parse ends. Listeners hear a started event, then an error
 * event if the parse throws, then an ended event.
 */
package oracle.xdo11g.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.DocumentBuilder;
import oracle.xdo11g.parser.v2.SAXParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLLSDocumentBuilder;
import oracle.xdo11g.parser.v2.XMLParseException;

import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAXBuilder implements Serializable,DOMBuilderConstants,Runnable{


    protected Reader reader;
    protected String inString;
    protected InputStream inStream;
    protected URL url;
    protected InputSource inSource;
    protected int methodToCall;
    SAXParser parser;
    Thread thrd;

    private int id;
    private Vector DOMEventListenerVect;

    public SAXBuilder(){
	init(0);
    }

    public SAXBuilder(int id){
	init(id);
    }

    /**
     * One XMLLSDocumentBuilder serves as the content, lexical and declaration handler, so
     * elements, comments, CDATA and DTD declarations all reach the same builder. The casts of
     * getContentHandler in setBuilderFilter, getDocument and retainCDATASection rely on this
     * handler being in place.
     */
    synchronized void init(int id){
	this.id = id;
	methodToCall = 0;
	DOMEventListenerVect = new Vector();
        parser = new SAXParser();

        XMLLSDocumentBuilder contentHandler
	    = new XMLLSDocumentBuilder(parser);

        try {
	    parser.setPreserveWhitespace(true);
	    parser.setAttribute("oracle.xdo11g.parser.XMLParser.ExpandEntityRef", Boolean.TRUE);
	    parser.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);
	    parser.setProperty("http://xml.org/sax/properties/declaration-handler", contentHandler);
	    parser.setContentHandler(contentHandler);
	}catch(Exception e){
	    // A failure while configuring is reported as an error event and is not thrown, so the
	    // constructor itself does not fail.
	    fireDOMBuilderEvent(DOM_GEN_ERROR);
	}
    }


    /**
     * A new Thread is made on each call, so a builder can parse again after a run ends; the
     * earlier thread reference is dropped and not joined.
     */
    public synchronized void start(){
	thrd = new Thread(this);
	thrd.start();
    }

    /**
     * Clears only the thread reference, so a parse already under way keeps running, and
     * getDocument then returns without joining it.
     */
    public synchronized void stop(){
	thrd = null;
    }

    /**
     * Method codes outside 6 to 10, including the initial 0 when no parse overload was called,
     * match no case, and then only the started and ended events fire.
     */
    public synchronized void run(){
        fireDOMBuilderEvent(DOM_GEN_STARTED);
        try{
	    switch (methodToCall){
	    case DOM_METHOD6:{
		parser.parse(reader);
		break;
	    }
	    case DOM_METHOD7:{
		parser.parse(inStream);
		break;
	    }
	    case DOM_METHOD8:{
		parser.parse(url);
		break;
	    }
	    case DOM_METHOD9:{
		parser.parse(inString);
		break;
	    }
	    case DOM_METHOD10:{
		parser.parse(inSource);
		break;
	    }
	    }
	 }catch (Exception e){
	    // The exception is not rethrown or passed on. Listeners get an error event, then the ended
	    // event below.
	    fireDOMBuilderEvent(DOM_GEN_ERROR);
	 }
        fireDOMBuilderEvent(DOM_GEN_ENDED);
    }

    /**
     * Reaches the filter through the handler from init; the cast holds only while the parser's
     * content handler is still that XMLLSDocumentBuilder.
     */
    synchronized public void setBuilderFilter(LSParserFilter lsFilter){
	XMLLSDocumentBuilder contentHandler
	    = (XMLLSDocumentBuilder)parser.getContentHandler();
	contentHandler.setBuilderFilter(lsFilter);
    }


    synchronized public void addDOMBuilderListener(DOMBuilderListener listener){
	DOMEventListenerVect.addElement(listener);
    }


    synchronized public void removeDOMBuilderListener(DOMBuilderListener listener){
	DOMEventListenerVect.removeElement(listener);
    }

    /**
     * Called from another thread, this waits for a started parse to end; parse returns before its
     * thread has taken this object's lock, so the lock alone does not make the caller wait.
     */
    public XMLDocument getDocument(){
	// thrd is read once into a local so that a concurrent stop, which nulls the field, cannot
	// change it between the check and the join. The join is skipped on the parse thread itself,
	// since that thread would wait on itself forever.
	Thread t = thrd;
	if (t != null && t != Thread.currentThread())
	    try{ t.join(); }catch(InterruptedException e){}
	synchronized(this){
	    return ((DocumentBuilder)parser.getContentHandler()).getDocument();
	}
    }

    synchronized public void retainCDATASection (boolean retainCDATA){
	((DocumentBuilder)parser.getContentHandler()).retainCDATASection(retainCDATA);
    }

    synchronized public void setEntityResolver (EntityResolver resolver){
	parser.setEntityResolver(resolver);
    }

    synchronized public void setErrorHandler (ErrorHandler errorHandler){
	parser.setErrorHandler(errorHandler);
    }

    synchronized public void setError (XMLError err){
	parser.setError(err);
    }

    synchronized public void setValidationMode (int code){
	parser.setValidationMode(code);
    }

    synchronized public void setDoctype (DTD doctype){
        parser.setDoctype(doctype);
    }

    synchronized public void setBaseURL (URL url){
	parser.setBaseURL(url);
    }

    synchronized public void setPreserveWhitespace(boolean isPreserve){
	parser.setPreserveWhitespace(isPreserve);
    }

    /**
     * Like each parse overload, this returns as soon as the thread starts and does not wait for
     * the parse; getDocument joins that thread before reading the tree.
     */
    synchronized final public void parse (InputSource source)
                throws XMLParseException, SAXException, IOException{
	inSource = source;
	methodToCall = DOM_METHOD10;
        start();
    }

    synchronized final public void parse (String inputString)
                throws XMLParseException, SAXException, IOException{
	inString = inputString;
	methodToCall = DOM_METHOD9;
        start();
    }


    synchronized final public void parse (URL url)
                throws XMLParseException, SAXException, IOException{
	this.url = url;
	methodToCall = DOM_METHOD8;
        start();
    }

    synchronized final public void parse (InputStream is)
                throws XMLParseException, SAXException, IOException{
	inStream = is;
	methodToCall = DOM_METHOD7;
        start();
    }


    synchronized final public void parse (Reader r)
                throws XMLParseException, SAXException, IOException{
	reader = r;
	methodToCall = DOM_METHOD6;
	start();
    }


    public void abort(){
	stop();
    }

    /**
     * The listener list is copied under the lock and the loop walks the copy, so a listener that
     * removes itself during its callback does not disturb the loop. The state picks the callback,
     * and any value other than the three DOM_GEN codes calls none; the event itself carries only
     * the builder and its id.
     */
    synchronized private void fireDOMBuilderEvent(int state){
        Vector v;
        synchronized(this){
            v = (Vector)DOMEventListenerVect.clone();
        }
        DOMBuilderEvent event = new DOMBuilderEvent(this,id);
        for (int i = 0;i < v.size(); i++){
	    DOMBuilderListener listener = (DOMBuilderListener)  v.elementAt(i);
	    if (state == DOM_GEN_STARTED)
		listener.domBuilderStarted(event);
	    else if (state == DOM_GEN_ENDED){
		listener.domBuilderOver(event);
	    }
	    else if (state == DOM_GEN_ERROR){
		listener.domBuilderError(event);
	    }
        }
    }
}
