/*
 * Represents a DOM processing instruction whose target is kept as the node name and whose text is
 * the node value. Its fields live in a shared object array at data[nodeId + offset]: five slots
 * for parent, name, value, next and previous node, plus two more for an infoset offset and reader
 * when flag 2048 marks a node that is read lazily. It prints itself as <?target value?>, reports
 * itself to SAX handlers, copies itself into other documents, and saves or restores name, value
 * and flag 128 through the infoset writer and reader.
 */
package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class XMLPI extends CharData implements ProcessingInstruction,
                                               Externalizable {
    /**
     * Slot offsets from nodeId into data. PI_DATASZ equals PI_OFFSET, so the offset and reader
     * slots sit just past the five base slots and exist only when xdkGetNodeArraySize counts them.
     */
    private static final int PI_PARENT = 0;
    private static final int PI_QXNAME = 1;
    private static final int PI_VALUE = 2;
    private static final int PI_NEXTNODE = 3;
    private static final int PI_PREVNODE = 4;
    private static final int PI_OFFSET = 5;
    private static final int PI_READER = 6;
    private static final int PI_DATASZ = 5;


    public XMLPI() {
    }

    /**
     * Uses the target as both local and qualified name, with empty prefix and namespace.
     */
    XMLPI(String name) {
        xdkSetQxName(QxNameHash.create("", name, "", name));
    }
    protected XMLPI(XMLDocument ele) {
        super(ele);
    }

    public XMLPI(String name, String data) {
        xdkSetQxName(QxNameHash.create("", name, "", name));
        setNodeValue(data);
    }

    public short getNodeType() {
        return Node.PROCESSING_INSTRUCTION_NODE;
    }

    /**
     * The low two flag bits choose where the name comes from: 1 reads the name held in data, 2
     * asks the database context by nodeId, and any other value yields null.
     */
    public String getNodeName() {
        switch (flags & 3) {
        case 1:
            return xdkGetQxName().getQName();
        case 2:
            return xdbGetNodeName(xdbGetCtx(), nodeId);
        }
        return null;
    }
    
    public String getData() {
        return super.getData();
    }

    public String getTarget() {
        return getNodeName();
    }

    /**
     * Appends to the current value rather than replacing it.
     */
    public XMLNode addText(String data) {
        setData(getNodeValue().concat(data));
        return this;
    }

    /**
     * Ignores ns; a null name matches any processing instruction, otherwise the target must be
     * equal to it.
     */
    public boolean checkTypeNSName(int type, String ns, String name) {
        return (type == Node.PROCESSING_INSTRUCTION_NODE
                && (name == null || name.equals(getNodeName())));
    }

    /**
     * Prints only when cnspflg equals flag 128, the canonical property restored in readNodeInfo.
     * Example: target xml-stylesheet with value href="a.xsl" prints <?xml-stylesheet
     * href="a.xsl"?> on its own indented line, and the stream is flushed after each instruction.
     */
    void print(XMLOutputStream out, boolean cnspflg) throws IOException {
        if (cnspflg == isNodeFlag(128)) {
            out.writeIndent();
            out.writeChars("<?");
            String target = getNodeName();
            out.writeChars(target + " " + getNodeValue());
            out.writeChars("?>");
            out.writeNewLine();
            out.flush();
        }
    }

   /**
    * Copies only target and value through the target document's factory; flg is not used.
    */
   XMLNode xdkCopyNode(XMLDocument doc, int flg) { 
        return (XMLPI)doc.createProcessingInstruction(getNodeName(), xdkGetNodeValue());
    }

    /**
     * A node whose target is exactly "xml" produces no event. The locator is pointed at this node
     * first, so the handler can ask where the instruction came from.
     */
    public void reportSAXEvents(ContentHandler ch) throws SAXException {

        if (!getTarget().equals("xml")) {
            getDOMLocator().setCurrentNode(this);
            ch.processingInstruction(getTarget(), getData());
        }
    }

    void reportSAXEvents(boolean reportCDATA, ContentHandler ch) throws SAXException {

        if (!getTarget().equals("xml")) {
            getDOMLocator().setCurrentNode(this);
            ch.processingInstruction(getTarget(), getData());
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    /**
     * Saves an event of type 3 with name and value, and carries flag 128 so readNodeInfo can
     * restore it.
     */
    void writeNodeInfo(oracle.xdo11g.scalable.InfosetWriter w, boolean children, boolean allprefixes) {
        w.createEvent(3);
        w.setQName(xdkGetQxName());
        w.setValue(xdkGetNodeValue());
        if (isNodeFlag(128))
            w.setEventFlags(128);

        w.save();
    }

    public void readExternal(ObjectInput in) throws IOException, 
                                                    ClassNotFoundException {
        super.readExternal(in); 
    }

    /**
     * Flags are ORed in, so the event flags read are added without clearing flags already set.
     */
    void readNodeInfo(oracle.xdo11g.scalable.InfosetReader r, boolean olddoc) {
        xdkSetQxName((QxName)r.getQName());
        xdkSetNodeValue(r.getValue());
        //Get the canonical property
        flags = flags | r.getEventFlags();
    }


    //Functions for v2 node implementation
    XMLNode xdkGetParentNode() { 
        return (XMLNode)data[(int)nodeId+PI_PARENT]; 
    }

   void xdkSetParentNode(XMLNode n) {
        data[(int)nodeId+PI_PARENT] = n;
    }

    QxName xdkGetQxName() {
        return (QxName)data[(int)nodeId+PI_QXNAME];
    }

    void xdkSetQxName(QxName q) {
        data[(int)nodeId+PI_QXNAME] = q;
    }

    String xdkGetNodeValue() {
        return (String)data[(int)nodeId+PI_VALUE];
    }

    void xdkSetNodeValue(String s) {
        data[(int)nodeId+PI_VALUE] = s;
    } 

    /**
     * Returns the stored next sibling unless flag 2048 marks lazy loading. Then a NodeReference
     * whose node is still reachable is returned as is. Otherwise its saved offset, or a bare
     * Offset, is used to build the sibling from the reader; that sibling becomes the parent's last
     * child and is linked back to this node unless document flag 2097152 is set. Scalable
     * documents store the sibling wrapped with its offset, so it can be rebuilt after get()
     * returns null.
     */
    XMLNode xdkGetNextNode() {
        Object next = data[(int)nodeId+PI_NEXTNODE];
        if (!isNodeFlag(2048)) return (XMLNode)next;
            oracle.xdo11g.scalable.InfosetReader.Offset offset = null;
        if (next instanceof NodeReference) {
            NodeReference nref = (NodeReference)next;
            XMLNode tmp = (XMLNode)nref.get();
            if (tmp != null) return tmp;
            offset = nref.offset;
        } else if (next instanceof oracle.xdo11g.scalable.InfosetReader.Offset)
            offset = (oracle.xdo11g.scalable.InfosetReader.Offset)next;
        else    if (next instanceof XMLNode)
                    return (XMLNode)next;
                else
                    return null;
        final XMLNode n = xdkGetParentNode();
        XMLDocument doc = getDocument();
        XMLNode ch = doc.createNodeFromOffset(offset, xdkGetReader(), n);
        n.updateNext();
        if (doc.scalable) {
            NodeReference nref = new NodeReference(ch, offset);
            xdkSetNextNode(nref);
            n.xdkSetLastChild(nref);
        } else {
            xdkSetNextNode(ch);
            n.xdkSetLastChild(ch);
        }
        ch.xdkSetParentNode(n);
        if (!doc.isNodeFlag(2097152))
            ch.xdkSetPrevNode(this);
        // With a node handler registered, the new node is reported and the next slot is read again
        // rather than returning ch directly.
        if (doc.nodeHandler != null) {
            doc.nodeHandler.reportNodeRead(ch);
            return xdkGetNextNode();
        }
        return ch;
    }

    void xdkSetNextNode(Object next) {
        // Storing a direct node in scalable mode calls xdkKeepNode and clears flag 4096 before the
        // slot is set.
        if (isScalable() && next instanceof XMLNode) {
            xdkKeepNode();
            resetNodeFlag(4096);
        }
        data[(int)nodeId+PI_NEXTNODE] = next;
    } 

    XMLNode xdkGetPrevNode() {
        return (XMLNode)data[(int)nodeId+PI_PREVNODE];
    }

    void xdkSetPrevNode(XMLNode p) {
        data[(int)nodeId+PI_PREVNODE] = p;
    }

    /**
     * Example: a lazily loaded node uses 7 slots, indexes 0 to 6; any other node uses 5.
     */
    int xdkGetNodeArraySize() {
        if (isNodeFlag(2048)) return PI_DATASZ+2;
        return PI_DATASZ;
    }        

    /**
     * A null reader leaves the previously stored reader in place.
     */
    void xdkSetOffset(oracle.xdo11g.scalable.InfosetReader.Offset offset, 
                      oracle.xdo11g.scalable.InfosetReader r) {
        data[(int)nodeId+PI_OFFSET] = offset;
        if (r != null) data[(int)nodeId+PI_READER] = r;
    }

   oracle.xdo11g.scalable.InfosetReader.Offset xdkGetOffset() {
        return (oracle.xdo11g.scalable.InfosetReader.Offset)data[(int)nodeId+PI_OFFSET];
    }

    oracle.xdo11g.scalable.InfosetReader xdkGetReader() {
        return (oracle.xdo11g.scalable.InfosetReader)data[(int)nodeId+PI_READER]; 
    }
    //End of v2 functions
}
