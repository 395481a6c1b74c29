/*
 * Implements the DOM text node over the Object array data, where each node keeps its parent,
 * value, next and previous links, and with flag 2048 a stream offset and reader, in slots counted
 * from nodeId. The value slot holds either a String or a char[] (flag 131072 tells which), and the
 * accessors switch between the two forms on demand. In a scalable document a large text read from
 * an InfosetReader is left unloaded (flag 262144) until xdkGetNodeValue seeks back for it.
 * getTextChars is the shared path for printing, appending and whitespace tests, and it sets flag
 * 65536 whenever the text is all whitespace. The methods branch on the low two bits of flags:
 * addText and getTextChars handle a value of 2 through the plain string value, while the other
 * branching methods throw for it.
 */
package oracle.xdo11g.parser.v2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import oracle.xdo11g.parser.schema.XSDComplexType;
import oracle.xdo11g.parser.schema.XSDElement;
import oracle.xdo11g.parser.schema.XSDSimpleType;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;
import oracle.xdo11g.util.XMLUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class XMLText extends CharData implements Text, Externalizable
{
    /**
     * Single name that getQName returns for every text node, built once in the static initializer.
     */
    static QxName CLASS_QNAME;
    /**
     * Node flag set by getTextChars when the text is all whitespace, an empty value included;
     * addText clears it and readNodeInfo sets or clears it. The code tests the literal 65536
     * rather than this name.
     */
    static final int WHITESPACE_NODE = 65536;
    /**
     * Node flag meaning that the value slot holds a char[] rather than a String; xdkSetTextArray
     * sets it and xdkSetNodeValue clears it.
     */
    static final int CHAR_ARRAY_VALUE = 131072;
    /**
     * Node flag meaning that the value has not been read yet and must be fetched from the reader
     * at the stored offset on the next xdkGetNodeValue.
     */
    static final int LAZY_TEXT = 262144;
    /**
     * Threshold used by readNodeInfo: only data longer than this is left lazy, so a length of
     * exactly 4096 is loaded at once.
     */
    static final int LARGE_TEXT = 4096;
    /**
     * Slot positions relative to nodeId; the accessors below use the matching literal indexes 0 to
     * 5. The data size of 4 is what xdkGetNodeArraySize returns when flag 2048 is clear.
     */
    private static final int TEXT_PARENT = 0;
    private static final int TEXT_VALUE = 1;
    private static final int TEXT_NEXTNODE = 2;
    private static final int TEXT_PREVNODE = 3;
    private static final int TEXT_OFFSET = 4;
    private static final int TEXT_READER = 5;
    private static final int TEXT_DATASZ = 4;
    
    public XMLText() {
    }
    
    public XMLText(final String data) {
        this.setNodeValue(data);
    }
    
    protected XMLText(final XMLDocument owner) {
        super(owner);
    }
    
    XMLText(final char[] data, final int startPos, final int length) {
        this.addText(data, startPos, length);
    }
    
    @Override
    public short getNodeType() {
        return 3;
    }
    
    @Override
    public QxName getQName() {
        return XMLText.CLASS_QNAME;
    }
    
    @Override
    public String getNodeName() {
        return "#text";
    }
    
    /**
     * Matches on node type 3 alone; the namespace and name play no part.
     */
    @Override
    public boolean checkTypeNSName(final int type, final String namespaceURI, final String name) {
        return type == 3;
    }
    
    /**
     * Keeps the first offset characters here and moves the rest into a new node placed right after
     * this one; for "hello" and offset 2 this node becomes "he" and the new one "llo". A bad
     * offset makes the first substring throw before setData runs, so the node is unchanged and the
     * error is rethrown as DOM code 1 with the offset and length.
     */
    @Override
    public Text splitText(final int offset) throws DOMException {
        this.checkReadOnly();
        final String value = this.getNodeValue();
        try {
            this.setData(value.substring(0, offset));
            final XMLText newNode = (XMLText)((XMLDocument)this.getOwnerDocument()).createTextNode(value.substring(offset, value.length()));
            final Node parentNode = this.getParentNode();
            if (parentNode != null) {
                if (((XMLNode)parentNode).isScalable()) {
                    ((XMLNode)parentNode).xdkKeepNode();
                }
                // Replacing this with the new node and then inserting this before it leaves both
                // in the old position, in the order this node, new node. A scalable parent is
                // first marked with xdkKeepNode.
                parentNode.replaceChild(newNode, this);
                newNode.getParentNode().insertBefore(this, newNode);
            }
            return newNode;
        }
        catch (StringIndexOutOfBoundsException ex) {
            throw new XMLDOMException((short)1, 21001, this.getXMLError(), String.valueOf(offset), String.valueOf(value.length()));
        }
    }
    
    /**
     * True only for an attached node whose text is all whitespace; without a parent the answer is
     * false.
     */
    public boolean isElementContentWhitespace() {
        switch (this.flags & 0x3) {
            case 1: {
                if (this.getParentNode() == null) {
                    return false;
                }
                // getTextChars sets flag 65536 when every char is whitespace, so the flag test
                // after it can answer before the loop runs.
                char[] arr = this.getTextChars();
                if (this.isNodeFlag(65536)) {
                    return true;
                }
                // Any single non-whitespace char is enough to return false.
                for (int i = 0; i < arr.length; ++i) {
                    if (!XMLUtil.isWhiteSpaceChar(arr[i])) {
                        return false;
                    }
                }
                return true;
            }
            case 2: {
                // A value of 2 in the low two bits is refused with DOM code 9.
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Concatenates the adjacent text and CDATA siblings (types 3 and 4) in document order, so a
     * text "a", a CDATA "b", this node "c" and then an element give "abc". Any other node type
     * stops the walk in either direction.
     */
    public String getWholeText() {
        switch (this.flags & 0x3) {
            case 1: {
                // walk back to the first of the adjacent text/CDATA nodes
                Node node = this;
                while (true) {
                    final Node previousSibling = node.getPreviousSibling();
                    if (previousSibling == null || (previousSibling.getNodeType() != 3 && previousSibling.getNodeType() != 4)) {
                        break;
                    }
                    node = previousSibling;
                }
                final StringBuffer str = new StringBuffer();
                do {
                    str.append(node.getNodeValue());
                    node = node.getNextSibling();
                } while (node != null && (node.getNodeType() == 3 || node.getNodeType() == 4));
                return str.toString();
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * A null or empty value returns null without touching this node or its siblings.
     */
    public Text replaceWholeText(final String value) throws DOMException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        switch (this.flags & 0x3) {
            case 1: {
                // drop the adjacent text/CDATA siblings on both sides
                final Node parent = this.getParentNode();
                Node sibling;
                // Each pass re-reads the current previous sibling, so removal stops at the first
                // node that is neither text nor CDATA; the next loop does the same going forward.
                // The new value is set only after that, and this node itself is kept and returned.
                while ((sibling = this.getPreviousSibling()) != null && (sibling.getNodeType() == 3 || sibling.getNodeType() == 4)) {
                    parent.removeChild(sibling);
                }
                while ((sibling = this.getNextSibling()) != null && (sibling.getNodeType() == 3 || sibling.getNodeType() == 4)) {
                    parent.removeChild(sibling);
                }
                this.xdkSetNodeValue(value);
                if (this.isScalable()) {
                    this.xdkKeepNode();
                }
                return this;
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return null;
            }
        }
    }
    
    public boolean isWhiteSpaceNode() {
        // sets the whitespace flag as a side effect
        this.getTextChars();
        return this.isNodeFlag(65536);
    }
    
    /**
     * Appends length chars of newData starting at startPos. With the low bits equal to 1 it copies
     * the old and new chars into a fresh array and stores it with xdkSetTextArray, leaving the
     * slot in char[] form. With 2 it goes through appendData, and for other values it does
     * nothing.
     */
    @Override
    public void addText(final char[] newData, final int startPos, final int length) {
        switch (this.flags & 0x3) {
            case 1: {
                final char[] data2 = this.getTextChars();
                // Only a node already marked whitespace needs the scan: "  " plus "ab" clears the
                // flag, while "  " plus a tab keeps it. A node with no value yet is not marked
                // here.
                if (this.isNodeFlag(65536)) {
                    final int stopPos = startPos + length;
                    for (int i = startPos; i < stopPos; ++i) {
                        if (!XMLUtil.isWhiteSpaceChar(newData[i])) {
                            this.resetNodeFlag(65536);
                            break;
                        }
                    }
                }
                char[] data3;
                if (data2 != null) {
                    final char[] data4 = data2;
                    data3 = new char[length + data2.length];
                    System.arraycopy(data4, 0, data3, 0, data4.length);
                    System.arraycopy(newData, startPos, data3, data4.length, length);
                }
                else {
                    data3 = new char[length];
                    System.arraycopy(newData, startPos, data3, 0, length);
                }
                this.xdkSetTextArray(data3);
                break;
            }
            case 2: {
                this.appendData(new String(newData, startPos, length));
                break;
            }
        }
    }
    
    @Override
    public String getData() throws DOMException {
        return this.getNodeValue();
    }
    
    /**
     * Sends the whole value as one characters event, after pointing the DOM locator at this node.
     */
    @Override
    public void reportSAXEvents(final ContentHandler contentHandler) throws SAXException {
        final String data = this.getData();
        this.getDOMLocator().setCurrentNode(this);
        contentHandler.characters(data.toCharArray(), 0, data.length());
    }
    
    @Override
    void reportSAXEvents(final boolean namespaceAware, final ContentHandler contentHandler) throws SAXException {
        final String data = this.getData();
        this.getDOMLocator().setCurrentNode(this);
        contentHandler.characters(data.toCharArray(), 0, data.length());
    }
    
    /**
     * Returns 5 for all-whitespace text and 6 otherwise when the low bits are 1, and 7 for values
     * other than 1 and 2.
     */
    @Override
    public short isWhitespaceOnly() {
        switch (this.flags & 0x3) {
            case 1: {
                if (this.isWhiteSpaceNode()) {
                    return 5;
                }
                return 6;
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return 7;
            }
        }
    }
    
    /**
     * Checks arg alone against the parent element's declaration. It returns 7 with no parent or a
     * non-element parent, and 5 when there is no declaration or its type is complex. Otherwise it
     * returns 6 if a fixed value compares unequal or validateValue throws, and 5 if both checks
     * pass. Any exception in the typed checks yields 6.
     */
    @Override
    public short canSetData(final String arg) {
        switch (this.flags & 0x3) {
            case 1: {
                final XMLNSNode node = (XMLNSNode)this.getParentNode();
                if (node == null || node.getNodeType() != 1) {
                    return 7;
                }
                final XSDElement elem = ((XMLElement)node).getElementDeclaration();
                if (elem == null || elem.getType() instanceof XSDComplexType) {
                    return 5;
                }
                try {
                    final XSDSimpleType type = (XSDSimpleType)elem.getType();
                    final String fixed = elem.getFixedVal();
                    if (fixed != null && type.compareValues(fixed, arg) != 0) {
                        return 6;
                    }
                    type.validateValue(arg);
                    return 5;
                }
                catch (Exception e) {
                    return 6;
                }
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return 7;
            }
        }
    }
    
    @Override
    public short canAppendData(final String arg) {
        switch (this.flags & 0x3) {
            case 1: {
                final XMLNSNode node = (XMLNSNode)this.getParentNode();
                if (node == null || node.getNodeType() != 1) {
                    return 7;
                }
                final XSDElement elem = ((XMLElement)node).getElementDeclaration();
                if (elem == null || elem.getType() instanceof XSDComplexType) {
                    return 5;
                }
                try {
                    final XSDSimpleType type = (XSDSimpleType)elem.getType();
                    final StringBuffer value = new StringBuffer(this.getNodeValue());
                    value.append(arg);
                    XMLNode sibling;
                    for (sibling = (XMLNode)this.getPreviousSibling(); sibling != null; sibling = (XMLNode)sibling.getPreviousSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.insert(0, sibling.getNodeValue());
                        }
                    }
                    for (sibling = (XMLNode)this.getNextSibling(); sibling != null; sibling = (XMLNode)sibling.getNextSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.append(sibling.getNodeValue());
                        }
                    }
                    final String fixed = elem.getFixedVal();
                    if (fixed != null && type.compareValues(fixed, value.toString()) != 0) {
                        return 6;
                    }
                    type.validateValue(value.toString());
                    return 5;
                }
                catch (Exception e) {
                    return 6;
                }
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return 7;
            }
        }
    }
    
    @Override
    public short canReplaceData(final int offset, final int count, final String arg) throws DOMException {
        switch (this.flags & 0x3) {
            case 1: {
                super.canReplaceData(offset, count, arg);
                final XMLNSNode node = (XMLNSNode)this.getParentNode();
                if (node == null || node.getNodeType() != 1) {
                    return 7;
                }
                final XSDElement elem = ((XMLElement)node).getElementDeclaration();
                if (elem == null || elem.getType() instanceof XSDComplexType) {
                    return 5;
                }
                try {
                    final XSDSimpleType type = (XSDSimpleType)elem.getType();
                    final StringBuffer value = new StringBuffer(this.xdkGetNodeValue());
                    // StringBuffer.replace clips an end past the length; "abcdef" with offset 1,
                    // count 2 and arg "X" gives "aXdef". An offset beyond the length throws here
                    // and is reported as 6.
                    value.replace(offset, offset + count, arg);
                    XMLNode sibling;
                    for (sibling = (XMLNode)this.getPreviousSibling(); sibling != null; sibling = (XMLNode)sibling.getPreviousSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.insert(0, sibling.getNodeValue());
                        }
                    }
                    for (sibling = (XMLNode)this.getNextSibling(); sibling != null; sibling = (XMLNode)sibling.getNextSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.append(sibling.getNodeValue());
                        }
                    }
                    final String fixed = elem.getFixedVal();
                    if (fixed != null && type.compareValues(fixed, value.toString()) != 0) {
                        return 6;
                    }
                    type.validateValue(value.toString());
                    return 5;
                }
                catch (Exception e) {
                    return 6;
                }
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return 7;
            }
        }
    }
    
    @Override
    public short canInsertData(final int offset, final String arg) throws DOMException {
        switch (this.flags & 0x3) {
            case 1: {
                super.canInsertData(offset, arg);
                final XMLNSNode node = (XMLNSNode)this.getParentNode();
                if (node == null || node.getNodeType() != 1) {
                    return 7;
                }
                final XSDElement elem = ((XMLElement)node).getElementDeclaration();
                if (elem == null || elem.getType() instanceof XSDComplexType) {
                    return 5;
                }
                try {
                    final XSDSimpleType type = (XSDSimpleType)elem.getType();
                    final StringBuffer value = new StringBuffer(this.xdkGetNodeValue());
                    value.insert(offset, arg);
                    XMLNode sibling;
                    for (sibling = (XMLNode)this.getPreviousSibling(); sibling != null; sibling = (XMLNode)sibling.getPreviousSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.insert(0, sibling.getNodeValue());
                        }
                    }
                    for (sibling = (XMLNode)this.getNextSibling(); sibling != null; sibling = (XMLNode)sibling.getNextSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.append(sibling.getNodeValue());
                        }
                    }
                    final String fixed = elem.getFixedVal();
                    if (fixed != null && type.compareValues(fixed, value.toString()) != 0) {
                        return 6;
                    }
                    type.validateValue(value.toString());
                    return 5;
                }
                catch (Exception e) {
                    return 6;
                }
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return 7;
            }
        }
    }
    
    @Override
    public short canDeleteData(final int offset, final int count) throws DOMException {
        switch (this.flags & 0x3) {
            case 1: {
                super.canDeleteData(offset, count);
                final XMLNSNode node = (XMLNSNode)this.getParentNode();
                if (node == null || node.getNodeType() != 1) {
                    return 7;
                }
                final XSDElement elem = ((XMLElement)node).getElementDeclaration();
                if (elem == null || elem.getType() instanceof XSDComplexType) {
                    return 5;
                }
                try {
                    final XSDSimpleType type = (XSDSimpleType)elem.getType();
                    final StringBuffer value = new StringBuffer(this.xdkGetNodeValue());
                    value.delete(offset, offset + count);
                    XMLNode sibling;
                    for (sibling = (XMLNode)this.getPreviousSibling(); sibling != null; sibling = (XMLNode)sibling.getPreviousSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.insert(0, sibling.getNodeValue());
                        }
                    }
                    for (sibling = (XMLNode)this.getNextSibling(); sibling != null; sibling = (XMLNode)sibling.getNextSibling()) {
                        if (sibling.getNodeType() == 3) {
                            value.append(sibling.getNodeValue());
                        }
                    }
                    final String fixed = elem.getFixedVal();
                    if (fixed != null && type.compareValues(fixed, value.toString()) != 0) {
                        return 6;
                    }
                    type.validateValue(value.toString());
                    return 5;
                }
                catch (Exception e) {
                    return 6;
                }
            }
            case 2: {
                throw new XMLDOMException((short)9, 21997, this.getXMLError());
            }
            default: {
                return 7;
            }
        }
    }
    
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }
    
    /**
     * Writes one event of type 4 carrying the value, and nothing for a null value; a lazy value is
     * loaded first by the read.
     */
    @Override
    void writeNodeInfo(final InfosetWriter writer, final boolean writeQualifiedName, final boolean writeTypeInfo) {
        if (this.xdkGetNodeValue() == null) {
            return;
        }
        writer.createEvent(4);
        writer.setValue(this.xdkGetNodeValue());
        writer.save();
    }
    
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }
    
    /**
     * Sets or clears the whitespace flag according to whether the reader's event type is 6. In a
     * scalable document, data longer than 4096 is not read now: the node is marked lazy, and
     * xdkGetNodeValue later seeks to the stored offset, so the offset and reader slots must be
     * filled.
     */
    @Override
    void readNodeInfo(final InfosetReader reader, final boolean readValue) {
        this.setNodeFlag(65536, reader.getEventType() == 6);
        if (reader.getDataLength() > 4096 && this.isScalable()) {
            this.setNodeFlag(262144);
            return;
        }
        this.xdkSetNodeValue(reader.getValue());
    }
    
    /**
     * Writes the text with & and < always escaped. Nothing is written for a null value, or for a
     * whitespace node whose parent has flag 131072 set.
     */
    @Override
    void print(final XMLOutputStream out, final boolean preserveWhitespace) throws IOException {
        final char[] chars = this.getTextChars();
        if (chars == null) {
            return;
        }
        if (this.isNodeFlag(65536)) {
            final XMLNode parent = (XMLNode)this.getParentNode();
            if (parent != null && parent.isNodeFlag(131072)) {
                return;
            }
        }
        for (int i = 0, len = chars.length; i < len; ++i) {
            if (chars[i] == '&') {
                out.writeChars("&amp;");
            }
            else if (chars[i] == '<') {
                out.writeChars("&lt;");
            }
            else if (i > 1 && chars[i] == '>') {
                // '>' is escaped always when the flag is set, otherwise only after "]]"
                if (!preserveWhitespace && (chars[i - 1] != ']' || chars[i - 2] != ']')) {
                    out.write(62);
                }
                else {
                    out.writeChars("&gt;");
                }
            }
            else {
                out.write(chars[i]);
            }
        }
        out.flush();
    }
    
    /**
     * Returns the text as chars and marks the node whitespace when every char is whitespace; it
     * never clears that flag. With the low bits equal to 1 it returns the stored array, converting
     * a String value and storing it back in char[] form. With 2 it converts getNodeValue without
     * storing. Otherwise, or with a null value, it returns null.
     */
    private char[] getTextChars() {
        char[] chars = null;
        switch (this.flags & 0x3) {
            case 1: {
                if (this.isNodeFlag(131072)) {
                    chars = this.xdkGetTextArray();
                    break;
                }
                final String data = this.xdkGetNodeValue();
                if (data != null) {
                    chars = data.toCharArray();
                }
                this.xdkSetTextArray(chars);
                break;
            }
            case 2: {
                final String data = this.getNodeValue();
                if (data != null) {
                    chars = data.toCharArray();
                    break;
                }
                break;
            }
        }
        if (chars == null) {
            return null;
        }
        boolean emptyTextNode = true;
        for (int i = 0, len = chars.length; i < len; ++i) {
            if (!XMLUtil.isWhiteSpaceChar(chars[i])) {
                emptyTextNode = false;
                break;
            }
        }
        if (emptyTextNode) {
            this.setNodeFlag(65536);
        }
        return chars;
    }
    
    /**
     * Copies only the value into a new text node of the given document; a lazy value is loaded
     * first.
     */
    @Override
    XMLNode xdkCopyNode(final XMLDocument document, final int xdkCompCode) {
        return (XMLText)document.createTextNode(this.xdkGetNodeValue());
    }
    
    @Override
    XMLNode xdkGetParentNode() {
        return (XMLNode)this.data[(int)this.nodeId + 0];
    }
    
    @Override
    void xdkSetParentNode(final XMLNode parent) {
        this.data[(int)this.nodeId + 0] = parent;
    }
    
    /**
     * Returns slot 1 as a String, converting first. A char[] is turned into a String and stored
     * back, which clears flag 131072. A lazy node seeks its reader to the stored offset, clears
     * flag 262144 and stores what it reads. Calls that alternate with xdkGetTextArray therefore
     * copy the text each time.
     */
    @Override
    String xdkGetNodeValue() {
        if (this.isNodeFlag(131072)) {
            final char[] array = this.xdkGetTextArray();
            if (array != null) {
                this.xdkSetNodeValue(new String(array, 0, array.length));
            }
        }
        else if (this.isNodeFlag(262144)) {
            final InfosetReader reader = this.xdkGetReader();
            reader.seek(this.xdkGetOffset());
            this.resetNodeFlag(262144);
            this.xdkSetNodeValue(reader.getValue());
        }
        return (String)this.data[(int)this.nodeId + 1];
    }
    
    @Override
    void xdkSetNodeValue(final String value) {
        this.resetNodeFlag(131072);
        this.data[(int)this.nodeId + 1] = value;
    }
    
    /**
     * Returns slot 1 as a char[], converting a String value and storing it back; with a null value
     * the slot stays null and the flag stays clear.
     */
    char[] xdkGetTextArray() {
        if (!this.isNodeFlag(131072)) {
            final String s = this.xdkGetNodeValue();
            if (s != null) {
                this.xdkSetTextArray(s.toCharArray());
            }
        }
        return (char[])this.data[(int)this.nodeId + 1];
    }
    
    void xdkSetTextArray(final char[] value) {
        this.setNodeFlag(131072);
        this.data[(int)this.nodeId + 1] = value;
    }
    
    /**
     * Without flag 2048, slot 2 is a plain node link. With it, the slot may hold a NodeReference,
     * whose target is returned while non-null, an offset or a node; anything else yields null. For
     * an offset, the next node is built from this node's reader and linked as this node's next and
     * as the parent's last child. It is wrapped with its offset in a NodeReference when the
     * document is scalable, and it gets this parent and, unless document flag 2097152 is set, this
     * node as its previous node.
     */
    @Override
    XMLNode xdkGetNextNode() {
        final Object link = this.data[(int)this.nodeId + 2];
        if (!this.isNodeFlag(2048)) {
            return (XMLNode)link;
        }
        InfosetReader.Offset offset;
        if (link instanceof NodeReference) {
            final NodeReference ref = (NodeReference)link;
            final Object target = ref.get();
            if (target != null) {
                return (XMLNode)target;
            }
            offset = ref.offset;
        }
        else if (link instanceof InfosetReader.Offset) {
            offset = (InfosetReader.Offset)link;
        }
        else {
            if (link instanceof XMLNode) {
                return (XMLNode)link;
            }
            return null;
        }
        final XMLNode parent = this.xdkGetParentNode();
        final XMLDocument document = this.getDocument();
        final XMLNode n = document.createNodeFromOffset(offset, this.xdkGetReader(), parent);
        parent.updateNext();
        if (document.scalable) {
            final NodeReference ref2 = new NodeReference(n, offset);
            this.xdkSetNextNode(ref2);
            parent.xdkSetLastChild(ref2);
        }
        else {
            this.xdkSetNextNode(n);
            parent.xdkSetLastChild(n);
        }
        n.xdkSetParentNode(parent);
        if (!document.isNodeFlag(2097152)) {
            n.xdkSetPrevNode(this);
        }
        // A node handler sees the new node first, and the result is then fetched again from the
        // updated slot by calling this method.
        if (document.nodeHandler != null) {
            document.nodeHandler.reportNodeRead(n);
            return this.xdkGetNextNode();
        }
        return n;
    }
    
    /**
     * Storing a real node in a scalable document marks this node with xdkKeepNode and clears flag
     * 4096; offsets and references are stored without that.
     */
    @Override
    void xdkSetNextNode(final Object nextNode) {
        if (this.isScalable() && nextNode instanceof XMLNode) {
            this.xdkKeepNode();
            this.resetNodeFlag(4096);
        }
        this.data[(int)this.nodeId + 2] = nextNode;
    }
    
    @Override
    XMLNode xdkGetPrevNode() {
        return (XMLNode)this.data[(int)this.nodeId + 3];
    }
    
    @Override
    void xdkSetPrevNode(final XMLNode prevNode) {
        this.data[(int)this.nodeId + 3] = prevNode;
    }
    
    /**
     * 6 slots when flag 2048 is set, so the offset and reader fit at 4 and 5; otherwise only the
     * four link and value slots.
     */
    @Override
    int xdkGetNodeArraySize() {
        if (this.isNodeFlag(2048)) {
            return 6;
        }
        return 4;
    }
    
    @Override
    InfosetReader.Offset xdkGetOffset() {
        return (InfosetReader.Offset)this.data[(int)this.nodeId + 4];
    }
    
    @Override
    InfosetReader xdkGetReader() {
        return (InfosetReader)this.data[(int)this.nodeId + 5];
    }
    
    /**
     * The offset and reader are read back together by the lazy load in xdkGetNodeValue, and the
     * reader is also used by xdkGetNextNode.
     */
    @Override
    void xdkSetOffset(final InfosetReader.Offset offset, final InfosetReader reader) {
        this.data[(int)this.nodeId + 4] = offset;
        this.data[(int)this.nodeId + 5] = reader;
    }
    
    static {
        XMLText.CLASS_QNAME = QxNameHash.create("", "#text", "", "#text");
    }
}
