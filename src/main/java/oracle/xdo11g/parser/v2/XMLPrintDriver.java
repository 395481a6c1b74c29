package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * Provides functionalities for streaming a XML document to an output.
 */
public class XMLPrintDriver implements PrintDriver 
{
    /**
     * Constructs an XMLPrintDriver from a XMLOutputStream object.
     *
     * @param stream  the output stream where the parsed result is written to
     */
    XMLPrintDriver(XMLOutputStream stream) 
    {
        this.out = stream;
        init();
    }

    /**
     * Constructs an XMLPrintDriver from a Writer object.
     *
     * @param writer  the character stream where the parsed result is written to
     */
    public XMLPrintDriver(Writer  writer) 
    {
        this.out = new XMLOutputStream(writer);
        init();
    }

    /**
     * Constructs an XMLPrintDriver from a PrintWriter object.
     *
     * @param writer  the character stream where the parsed result is written to
     */
    public XMLPrintDriver(PrintWriter  writer) 
    {
        this.out = new XMLOutputStream(writer);
        init();
    }

    /**
     * Constructs an XMLPrintDriver from an OutputStream object.
     *
     * @param stream  the byte stream where the parsed result is written to
     */
    public XMLPrintDriver(OutputStream  stream) 
    {
        this.out = new XMLOutputStream(stream);
        init();
    }

    /**
     * Sets the encoding of the output stream.
     * Also sets the encoding to be written to the XML declaration.
     *
     * @param encoding  the encoding to be written to the XML declaration
     *
     * @exception java.io.IOException  if the encoding cannot be set
     */
    public void setEncoding(String encoding) throws IOException
    {
        if (serializerEncoding==null)
            serializerEncoding = encoding;
	out.setEncoding(encoding, true, true);
    }

    /**
     * Sets new line character used in the parser driver.
     *
     * @param eolChars  the new line characters to be set 
     */
    public void setEOLChars (String eolChars)
    {
	out.setEOLChars( eolChars);
    }

    /**
     * Sets pretty printing;
     *
     * @param formatPrettyPrint  true if used
     */
    public void setFormatPrettyPrint (boolean formatPrettyPrint)
    {
         if (formatPrettyPrint)
           out.setOutputStyle(1);
         else
           out.setOutputStyle(0);
    }

    /**
     * Sets dom configuration object
     *
     * @param config  the configuration supplying pretty printing and xml declaration settings
     */
    public void setConfig(DOMConfiguration config) throws IOException 
    {
       lsSerializer = true;
       boolean pretty = ((Boolean)config.getParameter(FORMAT_PRETTY_PRINT)).booleanValue();
       boolean xmldecl = ((Boolean)config.getParameter(XML_DECLARATION)).booleanValue();
       formatPrettyPrint = pretty;
       xmlDeclaration = xmldecl;
       comments = ((Boolean)config.getParameter(COMMENTS)).booleanValue();
	 if (formatPrettyPrint)
           out.setOutputStyle(1);
         else
           out.setOutputStyle(0);
    }

    /**
     * Set the node filter object
     */

    void setFilter (LSSerializerFilter filter)
    {
       this.filter = filter;
    }
    
    /**
     * Pretty prints a DTD.
     *
     * @param doctype  the DTD to be printed
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printDoctype(DTD doctype) throws IOException 
    {
        doctype.print(out, false);
    }

    /**
     * Pretty prints a Document object.
     *
     * @param document  the Document node to be printed
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printDocument(XMLDocument document) throws IOException 
    {
        if (serializerEncoding == null)
            setEncoding(document.getEncoding());
        printXMLDecl(document);
        printChildNodes(document);
    }

    /**
     * Pretty prints an Element object.
     *
     * @param element  the Element node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printElement(XMLElement element) throws IOException 
    {
        printElement(element, false);
    }

    public void printElement(XMLElement element, boolean printAll) throws IOException
    {

        // The caller's mixed-content flag and output style are saved here and restored before
        // returning, so a nested element cannot leak its formatting into its parent.
        boolean empty = true, oldMixed = out.mixed;
        int oldStyle = out.getOutputStyle();

	this.printAllAttrs = printAll;
	    
        // Namespace scope is a stack: declarations made for this element are appended after
        // oldSize and truncated away at the end, and prevSize marks where this element's own scope
        // begins.
        int oldSize = nsVector.size();
        int oldPrefixCount = prefixCount;
        prevSize = oldSize;
        nsDeclToPrint.clear();

        out.writeIndent();
        out.writeChars("<");

        // Declarations written on the element itself must be registered before the element's own
        // prefix is checked, or checkConflicts would invent a prefix for a namespace that is
        // already declared here.
        scanNSDecls(element);

        String  namespace = element.getNamespace();
        // A null result means the node's own qualified name can be written as is; an empty result
        // means the local name only; anything else is a prefix generated for a conflict.
        String  prefix    = checkConflicts(element.getNodePrefix(), 
                                           namespace, 
                                           true);
        if (prefix == null)
            out.writeChars(element.getNodeName());
        else 
            if (prefix.equals(""))
                out.writeChars(element.getNodeLocalName());
            else {
                out.writeChars(prefix);
                out.write(':');
                out.writeChars(element.getNodeLocalName());
            }


        // Attributes are only printed when present; printing them for an
        // element without attributes would leave a stray '" ' between decls.

        if (element.hasAttributes()) {
            printAttributeNodes(element);
        }
        
        // Namespace declarations come after the attributes because printing the attributes can
        // itself add entries to nsDeclToPrint through checkConflicts.
        printNsDecls(element);

        if (element.hasChildNodes()) {
            out.writeChars(">");
            empty = false;

            // Flag 65536 forces mixed-content output and flag 131072 leaves the current mode
            // unchanged; otherwise the children are scanned and any text or entity reference child
            // switches to mixed mode.
            if (element.isNodeFlag(65536)) {
                out.mixed = true;
            }
            else if(element.isNodeFlag(131072)){
		;
            } else {
                XMLNode info = (XMLNode)
                    element.getFirstChild();
                while (info != null) {
                    switch (info.getNodeType()) {
                    case XMLNode.TEXT_NODE:
                    case XMLNode.ENTITY_REFERENCE_NODE:
                        out.mixed = true;
                        break;
                    }
                    if (out.mixed)
                        break;
                    info = (XMLNode) info.getNextSibling();
                }
            }
            // In mixed mode the output stream is expected to suppress these newlines and indents
            // so that text content is not changed.
            out.writeNewLine();
            out.addIndent(1);

            printChildNodes(element);        
            out.addIndent(-1);
            out.writeIndent();
            out.mixed = oldMixed;
        }
        if (empty) {
            out.writeChars("/>");
        } 
        else {
            out.writeChars("</");
            if (prefix == null)
                out.writeChars(element.getNodeName());
            else 
                if (prefix.equals(""))
                    out.writeChars(element.getNodeLocalName());
                else {
                    out.writeChars(prefix);
                    out.write(':');
                    out.writeChars(element.getNodeLocalName());
                }

            out.writeChars(">");
        }

        out.writeNewLine();
        out.setOutputStyle(oldStyle);
        out.flush();
	
	// Restoring prefixCount lets sibling elements reuse the same generated names such as ns0,
	// since prefixes made here go out of scope with this element.
	this.prefixCount = oldPrefixCount;
		
	nsVector.setSize(oldSize);
	prefixVector.setSize(oldSize);
    }
    /**
     * Pretty prints a DocumentFragment object.
     *
     * @param documentfragment  the DocumentFragment node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printDocumentFragment(XMLDocumentFragment documentfragment) throws IOException 
    {
        printChildNodes(documentfragment);
    }

    /**
     * Pretty prints a text.
     *
     * @param text  the Text node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printTextNode(XMLText text) throws IOException 
    {
        text.print(out, false);
    }

    /**
     * Pretty prints a comment.
     *
     * @param comment  the Comment node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printComment(XMLComment comment) throws IOException 
    {
        comment.print(out, false);
    }

    /**
     * Pretty prints a CDATA section.
     *
     * @param cdata  the CDATASection node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printCDATASection(XMLCDATA cdata) throws IOException 
    {
        cdata.print(out, false);
    }

    /**
     * Pretty prints a processing instruction.
     *
     * @param pi  the ProcessingInstruction node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printProcessingInstruction(XMLPI pi) throws IOException 
    {
        pi.print(out, false);
    }

    /**
     * Pretty prints an attribute.
     *
     * @param attr  the Attr node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printAttribute(XMLAttr attr) throws IOException 
    {
        // Defaulted attributes that were not specified are skipped unless printAll was requested.
        if (attr.getSpecified() || printAllAttrs) 
        {
            String  prefix = null;
            // Flag 262144 marks a namespace declaration attribute; these are written under their
            // own name and never given a prefix.
            if (!attr.isNodeFlag(262144)) 
            {
               String namespace = attr.getNamespace();
               if (namespace != null && !namespace.equals(""))
                  prefix = checkConflicts(attr.getNodePrefix(),
                                          namespace, false);
            }
            out.write(' ');
            if (prefix == null)
                out.writeChars(attr.getNodeName());
            else 
                if (prefix.equals("")) 
                    out.writeChars(attr.getNodeLocalName());
                else {
                    out.writeChars(prefix);
                    out.write(':');
                    out.writeChars(attr.getNodeLocalName());
                }
            out.write('=');
            out.write('"');
            String  attrval = attr.getText();

            if (attrval != null) {
                int len = attrval.length();
                char   [] cArray = new char   [len];

                attrval.getChars(0, len, cArray, 0);
                // written char by char so that special characters can be escaped
                for (int i = 0; i < len; i++){
                    // Besides '&', '<' and the quote, CR, LF and TAB are written as character
                    // references because attribute value normalization would otherwise turn them
                    // into spaces when the output is parsed again.
                    if (cArray[i] == 0x0026/*'&'*/)
                        out.writeChars("&amp;");
                    else if (cArray[i] == 0x003C/*'<'*/)
                        out.writeChars("&lt;");
                    else if (cArray[i] == 0x0022/*'"'*/)
                        out.writeChars("&quot;");
                    else if (cArray[i] == 0x000D/*'\r'*/)
                        out.writeChars("&#xD;");
                    else if (cArray[i] == 0x000A/*'\n'*/)
                        out.writeChars("&#xA;");
                    else if (cArray[i] == 0x0009/*'\t'*/)
                        out.writeChars("&#x9;");
                    else
                        out.write(cArray[i]);
                }
            }
            out.write('"');
            out.flush();
        }
    }

    /**
     * Pretty prints an entity reference.
     *
     * @param entityref  the EntityReference node to be printed.
     *
     * @exception java.io.IOException  if an I/O error occurs
     */
    public void printEntityReference(XMLEntityReference entityref) throws IOException 
    {
        entityref.print(out, false);
    }

    final public void printChildNodes(XMLNode node) throws IOException 
    {
        for(XMLNode info = (XMLNode)node.getFirstChild(); 
                    info != null; 
                    info = (XMLNode)info.getNextSibling()) 
            printNode(info);
    }

    /**
     * Prints one node, subject to the filter as a child would be.
     */
    final void printNode(XMLNode info) throws IOException
    {
            switch (info.getNodeType()) {

            case XMLNode.ELEMENT_NODE:
                // A node is written only if its type is in the filter's whatToShow mask and the
                // filter accepts it; with no filter everything is written. A rejected element is
                // dropped together with its whole subtree.
                if (callPrinterFilter(info) 
                    && (filter == null || filter.acceptNode(info) == LSSerializerFilter.FILTER_ACCEPT))
                    printElement((XMLElement)info,printAllAttrs);
                break;

            case XMLNode.DOCUMENT_FRAGMENT_NODE:
                printDocumentFragment((XMLDocumentFragment)info);
                break;

            case XMLNode.ENTITY_REFERENCE_NODE:
                if (callPrinterFilter(info) 
                    && (filter == null || filter.acceptNode(info) == LSSerializerFilter.FILTER_ACCEPT))
                    printEntityReference((XMLEntityReference)info);
                break;

            case XMLNode.TEXT_NODE:
                if (callPrinterFilter(info) 
                     && (filter == null || filter.acceptNode(info) == LSSerializerFilter.FILTER_ACCEPT))
                    printTextNode((XMLText)info);
                break;


            case XMLNode.CDATA_SECTION_NODE:
                if (callPrinterFilter(info) 
                     && (filter == null || filter.acceptNode(info) == LSSerializerFilter.FILTER_ACCEPT))
                    printCDATASection((XMLCDATA)info);
                break;


            case XMLNode.COMMENT_NODE:
                if (comments && callPrinterFilter(info) 
                     && (filter == null || filter.acceptNode(info) == LSSerializerFilter.FILTER_ACCEPT))
                    printComment((XMLComment)info);
                break;

            case XMLNode.DOCUMENT_TYPE_NODE:
                // printed unless this is an LSSerializer with xml-declaration set to false
                if (xmlDeclaration)
                    printDoctype((DTD)info);
                break;

            case XMLNode.PROCESSING_INSTRUCTION_NODE:
                if (callPrinterFilter(info) 
                     && (filter == null || filter.acceptNode(info) == LSSerializerFilter.FILTER_ACCEPT)
                    && xmlDeclaration)
                    printProcessingInstruction((XMLPI)info);
                break;
            }
    }

    private boolean callPrinterFilter(XMLNode node) 
    {
      if(filter == null) 
        return true;

      // The DOM whatToShow mask uses bit (type - 1); for example, an element (type 1) is tested
      // against bit 0x1 and a comment (type 8) against bit 0x80.
      int i = ((1 << (node.getNodeType()-1)) & filter.getWhatToShow());
      if (i == 0)
        return false;
      return true;
    }

    private void scanNSDecls(XMLElement node) throws IOException
    {
        XMLAttr attr = (XMLAttr)node.getFirstAttribute();

        while (attr != null) 
        {
            if (attr.isNodeFlag(262144)) 
            {
                String prefix = attr.getNodePrefix();
                String  name = attr.getLocalName();

                // An attribute named "xmlns:p" declares prefix p; a bare "xmlns" declares the
                // default namespace, which is stored under the empty prefix.
                if ("xmlns".equals(prefix))
                    addNsDeclPrinted(name, attr.getNodeValue());
                else
                    /* a default namespace declaration */
                    addNsDeclPrinted("", attr.getNodeValue());
            }

            attr = attr.getNextAttribute();
        }
    }

    public final void printAttributeNodes(XMLElement element) throws IOException 
    {
        XMLAttr attr = (XMLAttr)element.getFirstAttribute();

        /**
         * Some  tricks need to be done here. Since attributes can be 
         * added anywhere in the linked list and namespace checking  
         * is order sensitive, by the time printAttr  is called over
         * the attribute list may have changed it's order. So here 
         * traverse the linked list and remove all printed ns decls from
         * the nsDeclsToPrint hash table.
             */
        while (attr != null) {
            if (attr.isNodeFlag(262144)) {
               String prefix = attr.getNodePrefix();
               if ("xmlns".equals(prefix))        // a standard prefix name can't change
                   nsDeclToPrint.remove(attr.getNodeLocalName());
               else
                   nsDeclToPrint.remove("");
            }
            printAttribute(attr);
            attr = (XMLAttr)attr.getNextAttribute();
        }
    }

    /**
     * flushes to the outputstream.
     */
    public void	flush() throws IOException
    {
	out.flush();
	out.finalFlush();
    }

    /**
     * Closes the output stream.
     */
    public void	close() throws IOException 
    { 
	out.close(); 
    }

    /**
     * Closes the output stream
     *
     * @param  len the value passed on to the output stream's close
     */
    public void	close(int len) throws IOException
    { 
	out.close(len); 
    }

    /**
     * Print the xmlDecl
     */
    public void printXMLDecl (XMLDocument doc) throws IOException
    {
	if(!lsSerializer)
	{
	  // Without an LSSerializer the declaration is written only when the document has a version;
	  // with one it is always written while xml-declaration is true, with the serializer encoding
	  // and version "1.0" if the document has no version.
	  if (doc.version != null)
	     XMLDeclPI.printXMLDecl(out, 
	      doc.version, doc.encoding, doc.standalone);
	}
	else if (xmlDeclaration)      // its lsSerializer, check for xmlDecl
	{
          if (doc.version != null)
	     XMLDeclPI.printXMLDecl(out, 
	      doc.version, serializerEncoding, doc.standalone);
          else
	     XMLDeclPI.printXMLDecl(out, 
	      "1.0", serializerEncoding, doc.standalone);
        }
    }

    protected String checkConflicts (String nodePrefix, 
                                     String namespaceUri, 
                                     boolean isElement) throws IOException
    {
        String  prefix;

        if (nodePrefix == null)
            nodePrefix = "";            
        
        // The xml prefix is bound implicitly and never needs a declaration.
        if ("xml".equals(nodePrefix))
            return null;               

        // An unprefixed attribute is not in the default namespace, so a namespaced attribute
        // without a prefix must get a real prefix, reusing any prefix already bound to the URI.
        if (nodePrefix.equals("") && isElement == false)
        {
            if (!namespaceUri.equals(""))
            {
                // check for a default global namespace, pre-reserved
                if ((prefix = lookupPrefix(namespaceUri)) == null || prefix.equals(""))
                {
                    prefix = resolvePrefix(namespaceUri);
                    addNsDeclPrinted(prefix, namespaceUri);
                }
                return prefix;
            }
            else return null;
        } 

        else
        {
            // Only a conflict inside this element's own scope forces a new prefix; a mismatch with
            // an ancestor's binding is handled by redeclaring the same prefix on this element.
            int found = lookupNsDecl(nodePrefix, namespaceUri);
            switch (found)
            {
                case NSDECL_FOUND:
                   break;

                case NSDECL_CONFLICT:
                   nodePrefix = resolvePrefix(namespaceUri);
                   // fall through

                default: // NSDECL_MISMATCH or NSDECL_NOTFOUND
                   addNsDeclPrinted(nodePrefix, namespaceUri);
                   break;
            }

            if (found != NSDECL_CONFLICT)
                return null;

            else      
              return nodePrefix;
        }
    }

    protected void addNsDeclPrinted (String prefix, 
                                     String ns) throws IOException
    {
        String ns2;
        // A prefix may be registered once per element; registering it again with another URI is an
        // error rather than a silent override.
        if ((ns2 = (String)nsDeclToPrint.get(prefix)) == null)
        {
            prefixVector.addElement(prefix);
            nsVector.addElement(ns);
            nsDeclToPrint.put(prefix, ns);
        }

        else if (ns2.equals(ns) == false)
        {
            String msg = XMLDocument.defErr.getMessage3
                    (21018, 
                    (String)nsDeclToPrint.get(prefix), ns, prefix);
            throw new IOException(msg);
        }
  
    }

    protected int lookupNsDecl (String prefix, String ns) throws IOException
    {
        return lookupNsDecl(prefix, ns, prefixVector.size());
    }

    protected int lookupNsDecl (String prefix, String ns, int size)
    {
        int rc = -1;
        int i;
        for (i = size-1; i >= 0; i--)
        {
            if (prefix.equals (prefixVector.elementAt(i)))
            {
                if (ns.equals(nsVector.elementAt(i)))
                    rc = NSDECL_FOUND;
                else rc = NSDECL_MISMATCH;
                break;
            }
        }

        // A mismatch at or above prevSize was declared on the current element, so the prefix
        // cannot be rebound here and the result becomes a conflict.
        if ((rc == NSDECL_MISMATCH) && (i >= prevSize))
            rc = NSDECL_CONFLICT;

        return rc;
    }

    private String lookupPrefix(String ns)
    {
        if ("http://www.w3.org/XML/1998/namespace".equals(ns))
            return "xml";

        for (int i = prefixVector.size() - 1; i >= 0; i--)
        {
            if (ns.equals(nsVector.elementAt(i)))
            {
                return (String)prefixVector.elementAt(i);
            }
        }        
        return null;
    }

    private String resolvePrefix(String ns) throws IOException
    {
        // Generated prefixes are tried as ns0, ns1, ... until one does not conflict in the current
        // scope.
        String prefix = "ns" + prefixCount++;
        while (lookupNsDecl(prefix, ns) == NSDECL_CONFLICT)
            prefix = "ns" + prefixCount++;
        return prefix;
    }

    protected void printNsDecls (XMLElement elem) throws IOException
    {
        for (Enumeration enu = nsDeclToPrint.keys(); enu.hasMoreElements();)
        {
            String prefix = (String)enu.nextElement();
            String ns = (String)nsDeclToPrint.get(prefix);
            XMLAttr a = null;
            XMLDocument doc = (XMLDocument)elem.getOwnerDocument();
            // A declaration is skipped when the same binding is already in scope from an ancestor,
            // as only entries below prevSize are searched.
            if (lookupNsDecl(prefix, ns, prevSize) != NSDECL_FOUND)
            {
                // not yet declared by an ancestor element
                if (prefix != null && prefix.equals("") == false)
                {
                    a = (XMLAttr)doc.createAttribute("http://www.w3.org/2000/xmlns/",
                                                         "xmlns:" + 
                                                         prefix, ns);
                }
                else 
                    a = (XMLAttr)doc.createAttribute("http://www.w3.org/2000/xmlns/",
                                                         "xmlns", ns);
                // The flag set here makes printAttribute treat the generated attribute as a
                // namespace declaration and write it without looking up a prefix.
                a.setNodeFlag(262144);
                printAttribute(a);
            }
        }
    }

    private void init()
    {
        prefixVector = new Vector(10);
        nsVector = new Vector(10);
        nsDeclToPrint  = new Hashtable (20);
        // Slot 0 binds the empty prefix to the empty namespace, so an unprefixed element with no
        // namespace matches it and needs no xmlns="" declaration.
        prefixVector.addElement("");
        nsVector.addElement("");
    }

    protected XMLOutputStream     out;
    protected Vector              prefixVector;
    protected Vector              nsVector;
    protected int                 prevSize;
    protected int                 prefixCount;
    protected Hashtable           nsDeclToPrint;
    private   boolean             formatPrettyPrint = false;
    private   boolean             xmlDeclaration = true;
    private   boolean             comments = true;
    private   LSSerializerFilter  filter = null;
    boolean                       printAllAttrs = false;  
    boolean                       lsSerializer = false;  
    String                        serializerEncoding = null;

    final static int NSDECL_CONFLICT = 2;
    final static int NSDECL_FOUND    = 1;
    final static int NSDECL_MISMATCH = 0;
    final static int NSDECL_NOTFOUND = -1;

    final static String FORMAT_PRETTY_PRINT = "format-pretty-print";
    final static String XML_DECLARATION = "xml-declaration";
    final static String COMMENTS = "comments";
}
