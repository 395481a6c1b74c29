package oracle.xdo11g.parser.v2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;

public class XMLLSSerializer implements LSSerializer
{
    private DOMConfiguration config = null;
    private String newLine = null;
    private LSSerializerFilter filter = null;
    
    public XMLLSSerializer()
    {
      config = new XMLDOMConfiguration();
    }

    public DOMConfiguration getDomConfig()
    {
      return this.config;
    }
  
    /** 
     * <b>DOM Level 3 LS </b>: 		DOMConfiguration object used when serializing a document. 
     */
    public DOMConfiguration getConfig()
    {
	return this.config;
    }

    /** 
     * <b>DOM Level 3 LS </b>: The end-of-line sequence of characters to be used in 
     * the XML being written out. 
     * @return A DOMString representing the end-of-line sequence of characters.
     */
    public String getNewLine()
    {
        return this.newLine;
    }
    /** 
     * <b>DOM Level 3 LS </b>: The end-of-line sequence of characters to be used in 
     * the XML being written out. 
     * @param newLine A DOMString representing the end-of-line sequence of characters.
     */
    public void setNewLine(String newLine)
    {
        // Only "\n", "\r" and "\r\n" are accepted; any other value keeps the current setting. A
        // null argument throws NullPointerException. While newLine is null, the print driver's own
        // end-of-line is used.
        if(newLine.equals("\n") || newLine.equals("\r") || newLine.equals("\r\n"))
            this.newLine = newLine;
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: LSSerializerFilter used to filter out Element Nodes.
     */
    public LSSerializerFilter getFilter()
    {
	return this.filter;
    }

    /** 
     * <b>DOM Level 3 LS </b>: LSSerializerFilter used to filter out Element Nodes.
     */
    public void setFilter(LSSerializerFilter filter)
    {
        this.filter = filter;
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Write out the specified node as described above 
     * in the description of LSSerializer. 
     */
    public boolean write(Node node, LSOutput destination)
    {
	Writer stringWriter = destination.getCharacterStream();
	OutputStream outputStream = destination.getByteStream();
        String uri = destination.getSystemId();
        String encoding = destination.getEncoding();
        
        boolean xmlDecl = ((Boolean)config.getParameter("xml-declaration")).booleanValue();
        
        byte[] contents = null;
	XMLPrintDriver printDriver;

        // A character stream takes precedence over a byte stream. A destination with only a system
        // id is rejected, and one with nothing set returns false.
        if(stringWriter != null)
            printDriver = new XMLPrintDriver(stringWriter);
        else if(outputStream != null)
            printDriver = new XMLPrintDriver(outputStream);
        else if(uri != null)
            throw new XMLDOMException(XMLDOMException.NOT_SUPPORTED_ERR,
                                       "Writing to a URI is not supported");
        else
            return false;
        // A null node counts as success once a usable destination exists, but nothing is written.
        if ( node == null) return true;
        
        try
        {
	    if( encoding != null)
            printDriver.setEncoding(encoding);
	    
            if( newLine != null)
	        printDriver.setEOLChars(newLine);
            if( filter != null)
	        printDriver.setFilter(filter);

            printDriver.setConfig(config);
	    
            // Documents go through printDocument, and an attribute is written as its value. Any
            // other node must be an XMLNode, and printNode writes the node itself.
            if( node instanceof XMLDocument)
	       printDriver.printDocument((XMLDocument)node);
            else if( node.getNodeType() == Node.ATTRIBUTE_NODE)
               printDriver.printChildNodes((XMLNode)node);
            else
               printDriver.printNode((XMLNode)node);
	    
            printDriver.flush();
	    return true;
         }
         catch(IOException e)
         {
	    // I/O failures are reported as false, not thrown.
	    return false;
         }
         
    }
    /** 
     * <b>DOM Level 3 LS </b>: Serialize the specified node as described above 
     * in the general description of the LSSerializer interface. 
     */
    public boolean writeToURI(Node node, String URI)
    {
	// Goes through write, which rejects a destination that carries only a system id.
	LSOutput output = (new XMLDOMImplementation()).createLSOutput();
        output.setSystemId(URI);
        return this.write(node,output);
    }
    
    /** 
     * <b>DOM Level 3 LS </b>: Serialize the specified node as described above 
     * in the general description of the LSSerializer interface. The 
     * output is returned as a DOMString. 

     */
    public String writeToString(Node node) throws DOMException
    {
	LSOutput output = (new XMLDOMImplementation()).createLSOutput();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        output.setByteStream(os);
	try
	{
	    if(!this.write(node,output))
                return null;
	    // ByteArrayOutputStream.toString() decodes with the platform default charset, not any
	    // encoding set in the configuration.
	    return ((ByteArrayOutputStream)output.getByteStream()).toString();
	}
	catch(Exception e)
	{
	    // Any failure while writing is reported as DOMSTRING_SIZE_ERR.
	    throw new XMLDOMException(XMLDOMException.DOMSTRING_SIZE_ERR,
					    "The resulting string is too long to fit");
	}
    }
    
}
