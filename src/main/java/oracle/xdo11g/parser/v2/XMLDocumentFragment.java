/*
 * Implements a DOM document-fragment node on top of the element node class, acting purely as a
 * container of children. It reports fixed names, no namespace, no parent or siblings and no
 * attributes. Only its first-child and last-child links are stored, in two slots of the shared
 * data array starting at nodeId; the other link accessors ignore writes and return null. Printing
 * and SAX reporting pass straight through to the children. Copying builds a new fragment in the
 * target document and, unless the shallow bit is set, appends copies of each child.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.Serializable;

import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class XMLDocumentFragment extends XMLElement implements DocumentFragment, Serializable {

    public XMLDocumentFragment() {
        // The fixed name passed here is the same one getNodeName and getNodeLocalName return.
        super("#document-fragment");
    }

    protected XMLDocumentFragment(XMLDocument doc) {
        super(doc);
    }

    public short getNodeType() {
        return XMLNode.DOCUMENT_FRAGMENT_NODE;
    }

    public QxName getQName() {
        return CLASS_QNAME;
    }

    public String getNodeName() {
        return "#document-fragment";
    }

    public String getNodeLocalName() {
        return "#document-fragment";
    }

    public String getPrefix() {
        return null;
    }

    /**
     * Unlike getPrefix, this returns an empty string rather than null.
     */
    public String getNodePrefix() {
        return "";
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getNamespace() {
        return null;
    }

    public String getLocalName() {
        return null;
    }

    /**
     * A fragment is never a tree member, so parent and sibling lookups always return null.
     */
    public Node getParentNode() {
        return null;
    }

    public Node getPreviousSibling() {
        return null;
    }

    public Node getNextSibling() {
        return null;
    }
    
    /**
     * Always false, so no type, namespace or name test ever matches a fragment.
     */
    public boolean checkTypeNSName(int type, String namespace, String name) {
        return false;
    }

    /**
     * asXML is ignored: the children are always printed with false, and the stream is flushed
     * before returning.
     */
    void print(XMLOutputStream out, boolean asXML) throws IOException {
        printChildren(out, false);
        out.flush();
    }

    /**
     * Accepts the same child types as XMLEntity.checkChildType. Attributes, documents, doctypes,
     * other fragments and any other type raise HIERARCHY_REQUEST_ERR with error 21003, naming both
     * the child type and the fragment type.
     */
    void checkChildType(int type) throws DOMException {
        switch (type) {
        case ELEMENT_NODE:
        case PROCESSING_INSTRUCTION_NODE:
        case COMMENT_NODE:
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
        case ENTITY_REFERENCE_NODE:
            break;
        default:
            throw new XMLDOMException(DOMException.HIERARCHY_REQUEST_ERR,
                                      21003,
                                      getXMLError(),
                                      XMLUtil.nodeTypeToString(type),
                                      XMLUtil.nodeTypeToString(getNodeType()));
        }
    }

    public NamedNodeMap getAttributes() {
        return null;
    }
        
    /**
     * Reports the children of this fragment as SAX events to the given
     * handler, with the DOM locator pointing at this node.
     * @exception SAXException
     */
    public void reportSAXEvents(ContentHandler contentHandler) throws SAXException {
        // The locator is pointed at this fragment before any child event is sent, so a handler
        // that queries it during the call sees this node.
        getDOMLocator().setCurrentNode(this);

        reportChildSAXEvents(true, contentHandler);
    }

    /**
     * The cast requires doc.createDocumentFragment to return this class. Mode bit 8 requests a
     * shallow copy. Otherwise each child is copied with the same mode, so the choice applies at
     * every level.
     */
    XMLNode xdkCopyNode(XMLDocument doc, int mode) {
        XMLNode frag = (XMLDocumentFragment)doc.createDocumentFragment();
        // shallow copy: no children
        if ((mode & 8) == 8) {
            return frag;
        }
        else {
            // Children are appended to the new fragment, not to this one, so this walk over this
            // node's siblings is not disturbed.
            for (XMLNode child=(XMLNode)getFirstChild();
                 child != null;
                 child = (XMLNode)child.getNextSibling()) {
                XMLNode node = child.xdkCopyNode(doc, mode);
                frag.appendChild(node);
            }
            return frag;
        }
    }

    /**
     * Built once and shared by every fragment. getQName returns it, while xdkGetQxName returns
     * null.
     */
    static QxName CLASS_QNAME = QxNameHash.create("", "#document-fragment", "" ,"#document-fragment");

    /*
     * dfrag array layout
     */
    private static final int DFRAG_FIRSTCHILD = 0;
    private static final int DFRAG_LASTCHILD = 1;
    /**
     * Returned by xdkGetNodeArraySize, so each fragment claims two data slots starting at nodeId.
     */
    private static final int DFRAG_DATASZ     = 2;

    XMLNode xdkGetParentNode() {
        return null;
    }

    /**
     * These setters ignore their argument, so a fragment never stores a parent, name, value,
     * sibling or attribute.
     */
    void xdkSetParentNode(XMLNode parentNode) {
    }

    QxName xdkGetQxName() {
        return null;
    }

    void xdkSetQxName(QxName qxName) {
    }

    String xdkGetNodeValue() {
        return null;
    }

    void xdkSetNodeValue(String value) {
    }

    XMLNode xdkGetNextNode() {
        return null;
    }

    void xdkSetNextNode(Object nextNode) {
    }

    XMLNode xdkGetPrevNode() {
        return null;
    }

    void xdkSetPrevNode(XMLNode prevNode) {
    }

    XMLNode xdkGetFirstChild() {
        // nodeId is cast to int and used as the base index into data.
        return (XMLNode)data[(int)nodeId+DFRAG_FIRSTCHILD];
    }

    void xdkSetFirstChild(Object firstChild) {
        data[(int)nodeId+DFRAG_FIRSTCHILD] = firstChild;
    }

    XMLNode xdkGetLastChild() {
        return (XMLNode)data[(int)nodeId+DFRAG_LASTCHILD];
    }

    void xdkSetLastChild(Object lastChild) {
        data[(int)nodeId+DFRAG_LASTCHILD] = lastChild;
    }

    XMLNode xdkGetFirstAttr() {
        return null;
    }

    void xdkSetFirstAttr(XMLNode firstAttr) {
    }

    int xdkGetNodeArraySize() {
        return DFRAG_DATASZ;
    }
}
