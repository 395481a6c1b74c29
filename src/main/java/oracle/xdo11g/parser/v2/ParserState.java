/*
 * Holds the names, attribute list, element declaration, flags and namespace prefixes of one
 * element while it is parsed. reset lets one instance be reused for another element without
 * allocating a new attribute list or prefix vector.
 */
package oracle.xdo11g.parser.v2;

import java.util.Hashtable;

import oracle.xdo11g.util.FastVector;

class ParserState
{
    String prefix;
    String qname;
    String namespace;
    String localname;
    SAXAttrList attrlist;
    ElementDecl ed;
    boolean empty;
    int state;
    int markupDepth;
    FastVector prefixes;
    Hashtable nameSpaceTable;
    
    ParserState(String prefix, String localname, String qname, ElementDecl ed)
    {
        this.prefix = prefix;
        this.localname = localname;
        this.qname = qname;
        namespace = "";
        attrlist = new SAXAttrList(4);
        this.ed = ed;
        this.empty = false;
        state = 0;
	this.markupDepth = 0;
	this.prefixes = new FastVector ();
    }
    
    void reset(String prefix, String localname, String qname, ElementDecl ed)
    {
        this.prefix = prefix;
        this.localname = localname;
        this.qname = qname;
        namespace = "";
        this.ed = ed;
        this.empty = false;
        state = 0;
	markupDepth = 0;
        nameSpaceTable = null;
        // Only the attribute count is cleared, so the attribute arrays and their capacity carry
        // over to the next element.
        attrlist.reset();
	prefixes.setSize (0);
    }
}
