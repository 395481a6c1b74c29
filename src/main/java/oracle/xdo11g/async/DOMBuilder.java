package oracle.xdo11g.async;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.Vector;

import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.parser.v2.NodeFactory;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOMBuilder class lets you build a DOM document with a DOM parser.<br>
 * This class also contains the <code>Thread</code> which runs the parsing in its own thread. <br>
 * This class generates <code>DOMBuilderError</code> event, which notifies error from the parsing.
 *
 * It is also possible to perform
 * <strong>
 * parseDTD(Reader, String);
 * parseDTD(InputStream,String);
 * parseDTD(URL,String);
 * parseDTD(String,String);
 * parseDTD(InputSource,String);
 * parse(Reader);
 * parse(InputStream);
 * parse(URL);
 * parse(String);
 * parse(InputSource);
 * </strong>
 * With this class, the error of the parse is notifiable with the <code>DOMBuilderErrorEvent</code>.<br>
 * That is notified with the <code>DOMBuilderError</code> error in
 * the case of the fatal error of parsing.<br>
 * Detail exception information on parsing can be had by
 * that <code>Event</code> process
 */
public class DOMBuilder implements Serializable,DOMBuilderConstants, Runnable{


    /**
     * Input fields are read by run on the builder thread; each parse call sets only its own input
     * field, so the other fields keep values from earlier calls.
     */
    protected Reader reader;
    protected String rootName;
    protected String inString;
    protected InputStream inStream;
    protected URL url;
    protected InputSource inSource;
    /**
     * Selects which parser call run makes; 0 matches no case, so run then only fires the started
     * and ended events.
     */
    protected int methodToCall = 0;
    protected XMLDocument result;
    private int id;
    private Vector DOMEventListenerVect = new Vector();
    private Vector ErrorEventListenerVect = new Vector();
    /**
     * Volatile so the spinning getters on other threads see run clear it.
     */
    private volatile boolean workingFlag;

    DOMParser parser;
    Thread thrd;


    /***
     * constructor of DOMBuilder class
     */
    public DOMBuilder(){
        id = 0;
        // Each builder owns one parser, reused by every parse, so settings made through the
        // setters carry over to later parses.
        parser = new DOMParser();
        // Whitespace is dropped by default here, unlike SAXBuilder, which preserves it.
        parser.setPreserveWhitespace(false);
        // Created now but started only by a parse call; start replaces it once it has run.
        thrd = new Thread(this);
        workingFlag = false;
    }

    /***
     * constructor of DOMBuilder class
     * @param  id id argument
     */
    public DOMBuilder(int id){
        this.id = id;
        parser = new DOMParser();
        parser.setPreserveWhitespace(false);
        thrd = new Thread(this);
        workingFlag = false;
    }

    /***
     * Returns the Id of DOMBuilder.<br>
     * @return int id value
     */
    public int getId() {
	return id;
    }

    /***
     * Marks the builder busy before its thread starts, so that a getter called right after parse
     * waits for the result. A thread that was already started is replaced by a new one.
     */
    private void start(){
	if (thrd.getState() != Thread.State.NEW)
	    thrd = new Thread(this);
	// After the replacement above the state is always NEW, so the flag is always set before the
	// thread starts.
	if (thrd.getState() == Thread.State.NEW)
	    workingFlag = true;
	thrd.start();
    }

    /***
     * run method contains the operating code of the Thread.
     */
    public void run(){
        // Set again so that calling run directly still marks the builder busy.
        workingFlag = true;
        // 0 is DOM_GEN_STARTED; listeners are called on the builder thread, not the caller's.
        fireDOMBuilderEvent(0);
        try{
	    // Cases 1 to 5 parse only a DTD with rootName; cases 6 to 10 parse a whole document.
	    switch (methodToCall){
	    case DOM_METHOD1:{
		parser.parseDTD(reader,rootName);
		break;
	    }
	    case DOM_METHOD2:{
		parser.parseDTD(inStream, rootName);
		break;
	    }
	    case DOM_METHOD3:{
		parser.parseDTD(url, rootName);
		break;
	    }
	    case DOM_METHOD4:{
		parser.parseDTD(inString, rootName);
		break;
	    }
	    case DOM_METHOD5:{
		parser.parseDTD(inSource, rootName);
		break;
	    }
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
		fireDOMBuilderErrorEvent(new DOMBuilderErrorEvent(this,e));
		fireDOMBuilderEvent(DOM_GEN_ERROR);
	    }
	// Cleared before the ended event so that a listener calling a getter from domBuilderOver does
	// not spin forever on its own thread.
	workingFlag = false;
        fireDOMBuilderEvent(DOM_GEN_ENDED);
    }

    /***
     * It receives DOMBuilderListener and specifies the Listener you wish to deal with Event.<br>
     * In this Listener class, the Method of registering that event can be processed.<br>
     * @param listener DOMBuilderListener<br>
     * @see DOMBuilderEvent
     */
    public void addDOMBuilderListener(DOMBuilderListener listener){
	// Vector methods are synchronized, so adding during a parse does not corrupt the list; the
	// current dispatch round uses its own copy.
	DOMEventListenerVect.addElement(listener);
    }

    /***
     * It receives DOMBuilderErrorListener and specifies the class you wish to deal with Error Event.<br>
     * @param listener DOMBuilderErrorListener
     */
    public void addDOMBuilderErrorListener(DOMBuilderErrorListener listener){
	ErrorEventListenerVect.addElement(listener);
    }


    /***
     * Specifies Listener class which has been registered and suppresses the event generation.<br>
     * @param listener DOMBuilderListener
     */
    synchronized public void removeDOMBuilderListener(DOMBuilderListener listener){
	DOMEventListenerVect.removeElement(listener);
    }

    /***
     * Specifies Listener class which has been registered and suppresses the event generation.<br>
     * @param listener DOMBuilderErrorListener
     */
    synchronized public void removeDOMBuilderErrorListener(DOMBuilderErrorListener listener){
	ErrorEventListenerVect.removeElement(listener);
    }

    /**
     * Processes each event of parser.
     * @param state state number
     */
    private void fireDOMBuilderEvent(int state){
        Vector v;
        // Dispatch works on a copy taken under the vector's lock, so a listener that adds or
        // removes listeners does not disturb this round.
        synchronized(DOMEventListenerVect){
            v = (Vector)DOMEventListenerVect.clone();
        }
        // The event carries the builder id, not the state; the state is told only by which
        // listener method is called.
        DOMBuilderEvent event = new DOMBuilderEvent(this,id);
        for (int i = 0;i < v.size(); i++){
	    DOMBuilderListener listener = (DOMBuilderListener)  v.elementAt(i);
	    // 0, 1 and 2 match DOM_GEN_STARTED, DOM_GEN_ENDED and DOM_GEN_ERROR; any other value calls
	    // no listener.
	    if (state == 0)
	    listener.domBuilderStarted(event);
	    else if (state == 1){
		listener.domBuilderOver(event);
	    }
	    else if (state == 2){
		listener.domBuilderError(event);
	    }
        }
    }

    /***
     * If there is Error Event, DOMBuilderEvent is processed per each event.<br>
     * @param e DOMBuilderErrorEvent
     */
    private void fireDOMBuilderErrorEvent(DOMBuilderErrorEvent e){
	Vector v;
	synchronized(ErrorEventListenerVect){
	    v = (Vector) ErrorEventListenerVect.clone();
	}
	for (int i = 0; i < v.size(); i++){
	    DOMBuilderErrorListener listener = (DOMBuilderErrorListener) v.elementAt(i);
	    listener.domBuilderErrorCalled(e);
	}
    }

    /***
     * This method returns document rooth node.<br>
     * This observes the Thread operation and if the Thread of DOMBuilder is active, it wait until the operation finish.<br>
     * This method is effective in the case to receive the document rooth of Non-DOMBuilder thread.<br>
     * @return Document
     */
    public Document getResult(){
	// Busy-waits without sleeping until run clears the flag; the parser's document is read only
	// after the parse ends.
	while (workingFlag){}
	result = (XMLDocument) parser.getDocument() ;
	return result;
    }

    /**
     * This method returns DTD after parsing
     * This method observes the Thread operation. <br>
     * If the operation of DOMBuilder thread is active, it waits until the operation of the thread terminates<br>
     * This method is effective in the case you want the parser of the Non-DOMBuiler thread to receive DTD.
     *
     * @return DTD
     * @see DTD
     */
    public DTD getDoctype(){
	while (workingFlag){}
	return parser.getDoctype();
    }

    /**
     * This method sets the debugging mode of the parser.<br>
     * This method observes the Thread operation. <br>
     * If the operation of DOMBuilder thread is active, it waits until the operation of the thread terminates<br>
     * @param b boolean debugging mode
     */
    public void setDebugMode(boolean b){
	// Setters wait too, so parser settings never change during a running parse.
	while (workingFlag){}
	parser.setDebugMode(b);
    }


    /***
     * This method shows the warning when parsing. <br>
     * This method observes the Thread operation. <br>
     * If the operation of DOMBuilder thread is active, it waits until the operation of the thread terminates<br>
     *@param b boolean is var for warming message.<br>
     * If true, it outputs the warning messages.
     */
    public void showWarnings(boolean b){
	while (workingFlag){}
	parser.showWarnings(b);
    }

    /***
     * This method sets the Stream for error messages. <br>
     * This method observes the Thread operation. <br>
     * If the operation of DOMBuilder thread is active, it waits until the operation of the thread terminates<br>
     *@param output PrintWriter is class for error message.<br>
     */
    final public void setErrorStream(PrintWriter output) throws IOException{
	while (workingFlag){}
	parser.setErrorStream(output);
    }

    /***
     * This method sets the Stream for error messages. <br>
     * This method observes the Thread operation. <br>
     * If the operation of DOMBuilder thread is active, it waits until the operation of the thread terminates<br>
     *@param output OutputStream is class for error message.
     */
    final public void setErrorStream(OutputStream output) throws IOException{
	while (workingFlag){}
	parser.setErrorStream(output);
    }

    /***
     * This method sets the Stream for error messages. <br>
     * This method observes the Thread operation. <br>
     * If the operation of DOMBuilder thread is active, it waits until the operation of the thread terminates<br>
     *@param output OutputStream is class for error message.
     *@param encoding character encoding<br>
     */
    final public void setErrorStream(OutputStream output,String encoding) throws IOException{
	while (workingFlag){}
	parser.setErrorStream(output,encoding);
    }

    /***
     * This method returns document to receive the parser data.<br>
     * This method observes the Thread operation. <br>
     * If the operation of DOMBuilder thread is active, it waits until the operation of the thread terminates<br>
     * This method is effective in the case you want the parser of the Non-DOMBuiler thread to use the parsed XMLDocument.
     * @return XMLDocument
     */
    public XMLDocument getDocument(){
	while (workingFlag){}
	return parser.getDocument();
    }


    /***
     * This method sets NodeFactory.
     * This method also observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread terminates.
     * @param nodeFactory NodeFactory
     * @exception XMLParseException
     * @see NodeFactory
     */
    public void setNodeFactory(NodeFactory nodeFactory) throws XMLParseException{
	while (workingFlag){}
	parser.setNodeFactory(nodeFactory);
    }

    /***
     * This method sets the DTD.<br>
     * This uses the result of parser conforming to the <code>parseDTD</code> method.<br>
     * If DTD is set, it reuses the DTD.<br>
     * This method observes DOMBuilder Thread.<br>
     * When the thread is active, this waits until the operation completes
     * @param dtd DTD from parseDTD
     * @see DTD
     */
    public void setDoctype(DTD dtd){
	while (workingFlag){}
	parser.setDoctype(dtd);
    }


    /***
     * This method sets the validation mode of the parser.<br>
     * @param valdationmode boolean<br>
     * if the variable is true, the parser performs the validation type 2.<br>
     * if it is false, it performs the validation type 0.<br>
     */
    public void setValidationMode(boolean valdationmode){
	while (workingFlag){}
	// true maps to parser mode 2 and false to mode 0; no other mode can be set through this
	// builder.
	if (valdationmode){
	    parser.setValidationMode(2);
	}else{
	    parser.setValidationMode(0);
	}
    }

    /***
     * This method sets the address to compute the relative path in the case of parsing. <br>
     * If the system address is in the relative form, the address is specified by this method.<br>
     * @param u set base URL address.
     */
    public void setBaseURL(URL u){
	while (workingFlag){}
	parser.setBaseURL(u);
    }

    /***
     * Whitespace is preserved to keep the XML format. <br>
     * @param preserveWhitespace If true, it preserves whitespace.if it is false, it removes whitespace.
     */
    public void setPreserveWhitespace(boolean preserveWhitespace){
	while (workingFlag){}
	parser.setPreserveWhitespace(preserveWhitespace);
    }

    /***
     * This method returns the validation mode of the parser. <br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @return boolean Validation mode
     * @see #setValidationMode
     */
    public boolean getValidationMode(){
	while (workingFlag){}
	return parser.getValidationMode();
    }


    /***
     * This method returns the version ot the current parser.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @return String version
     */
    public String getReleaseVersion(){
	while (workingFlag){}
	return parser.getReleaseVersion();
    }

    /***
     * This method parses XMLDocument.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param source InputSource
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     * @see org.xml.sax.InputSource
     */
    final synchronized public void parse (InputSource source)
                throws XMLParseException, SAXException, IOException{
	// The method lock keeps a second parse call from setting the input fields while this one waits
	// for the running parse.
	while (workingFlag){}
        inSource = source;
        // Must be set before start, since run reads it on the new thread.
        methodToCall = DOM_METHOD10;
        start();
    }

    /***
     * This method parses XMLDocument.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param inputString of XML to be parsed
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parse (String inputString)
                throws XMLParseException, SAXException, IOException
    {
	while (workingFlag){}
        inString = inputString;
        methodToCall = DOM_METHOD9;
        start();
    }

    /***
     * This method parses XMLDocument.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param url address of XML document to be parsed
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parse (URL url)
                throws XMLParseException, SAXException, IOException{
	while (workingFlag){}
	this.url = url;
        methodToCall = DOM_METHOD8;
        start();
    }


    /***
     * This method parses XMLDocument.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param is InputStream of XML to be parsed
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parse (InputStream is)
                throws XMLParseException, SAXException, IOException{
	while (workingFlag){}
	inStream = is;
        methodToCall = DOM_METHOD7;
        start();
    }


    /***
     * This method parses XMLDocument.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param r Reader of XML to be parsed
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parse (Reader r)
                throws XMLParseException, SAXException, IOException{
	while (workingFlag){}
	reader = r;
        methodToCall = DOM_METHOD6;
        start();
    }

    /***
     * This method parses DTD only.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param source InputSource
     * @param rootName Root name of XML document
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parseDTD (InputSource source,String rootName)
                throws XMLParseException, SAXException, IOException{
	// rootName is stored only by the parseDTD methods; document parses leave it as it was.
	while (workingFlag){}
	inSource = source;
	this.rootName = rootName;
        methodToCall = DOM_METHOD5;
        start();
    }


    /***
     * This method parses DTD only.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param inputString of XML to be parsed
     * @param rootName Root name of XML document
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parseDTD (String inputString,String rootName)
                throws XMLParseException, SAXException, IOException{
	while (workingFlag){}
	inString = inputString;
	this.rootName = rootName;
        methodToCall = DOM_METHOD4;
        start();
    }

    /***
     * This method parses DTD only.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param url address of XML document to be parsed
     * @param rootName Root name of XML document
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parseDTD (URL url,String rootName)
                throws XMLParseException, SAXException, IOException{
	while (workingFlag){}
	this.url = url;
	this.rootName = rootName;
        methodToCall = DOM_METHOD3;
        start();
    }


    /***
     * This method parses DTD only.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param inputstream InputStream of XML to be parsed
     * @param rootName Root name of XML document
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parseDTD (InputStream inputstream,String rootName)
                throws XMLParseException, SAXException, IOException{
	while (workingFlag){}
	inStream = inputstream;
	this.rootName = rootName;
        methodToCall = DOM_METHOD2;
        start();
    }


    /***
     * This method parses DTD only.<br>
     * This method observes DOMBuilder thread.<br>
     * If the thread is active, it waits until the thread completes.<br>
     * @param r Reader of XML to be parsed
     * @param rootName Root name of XML document
     * @exception XMLParseException
     * @exception SAXException
     * @exception IOException
     */
    final synchronized public void parseDTD (Reader r,String rootName)
                throws XMLParseException, SAXException, IOException{
	while (workingFlag){}
	reader = r;
	this.rootName = rootName;
        methodToCall = DOM_METHOD1;
        start();
    }
}
