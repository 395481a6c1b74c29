package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.xqxp.XQException;

/**
 * This class implements the XSLT element 'xsl:sort-key'.
 */

public class XSLSortKey extends XSLNode implements XSLConstants {
    /**
     * Constructor. Sets the element type.
     *
     * @param stylesheet
     * @exception XSLException
     */
    XSLSortKey(XSLStylesheet stylesheet) throws XSLException {
        super(stylesheet);
        this.elementType = 4;

    }

    /**
     * Appends child node to the sortnode object of the element.
     *
     * @param childNode
     * @exception XSLException
     */
    public void appendChild(XSLNode childNode) throws XSLException {
        String n1 = childNode.namespace;
        String n2 = childNode.localName;

        // Identity comparisons require interned names. The first xsl:sort becomes the primary key,
        // and each later one is chained as the next secondary key in document order.
        if (n1 == "http://www.w3.org/1999/XSL/Transform" && n2 == "sort") {
            if (sortnode == null) {
                this.sortnode = (XSLSort)childNode;
            } else {
                this.sortnode.addSecondaryKey((XSLSort)childNode);
            }
        } else {
            // Any child other than xsl:sort is reported and not kept.
            xss.err.error2(1057, 1, "<xsl:sort-key>", "<xsl:sort>");
        }
    }

    /**
     * Sets an attribute to the XSLSortKey object. The "name" attribute registers this sort key with the stylesheet.
     *
     * @param URI (namespace)
     * @param prefix
     * @param localname
     * @param value (string value of the attribute)
     * @exception XSLException
     */
    public void setAttribute(String URI, String prefix, String localname, String value) throws XSLException,
                                                                                               XQException {
        if (URI == "" && localname == "name") {
            // The name is resolved as a QName and registered with the stylesheet as soon as the
            // attribute is seen.
            this.name = resolveQname(value);
            xss.addSortKey(this.name, this);
        }
        super.setAttribute(URI, prefix, localname, value);
    }

    public void startContent() throws XSLException {
        if (this.name == null) {
            // Reports error 1009 when no name attribute has been set by the time content starts.
            xss.err.error2(1009, 1, "name", getQualifiedName());
        }
    }

    /**
     * Finalizes the node.
     *
     * @exception XSLException
     */
    public void finalizeXSLNode() throws XSLException, XQException {
        super.finalizeXSLNode();
    }

    /**
     * Method, returning the sortnode object of the XSLSortKey object.
     *
     * @return sortnode Object of type XSLSort, represents "xsl:sort" element; reports an error if it is null.
     * @exception XSLException
     */
    public XSLSort getSortNode() throws XSLException {
        if (sortnode == null) {
            // After reporting, the field is returned as it is, which may be null.
            xss.err.error2(1062, 1, "xsl:sort-key", "xsl:sort");
        }
        return sortnode;
    }

    private XSLSort sortnode = null;
    private NSName name;
}
