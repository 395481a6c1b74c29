/*
 * Holds the inputs for evaluating an XPath expression: a context DOM node, a variable resolver and
 * an arbitrary external object, each returned by its getter exactly as last set and null before
 * any set.
 */
package oracle.xdo11g.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

import org.w3c.dom.Node;

public class XPathContext
{

    public XPathContext()
    {
    }

    public void setContextNode(Node node)
    {
        ctxNode = node;
    }

    public Node getContextNode()
    {
        return ctxNode;
    }

    public void setXPathVariableResolver(XPathVariableResolver xpathvariableresolver)
    {
        varResolver = xpathvariableresolver;
    }

    public XPathVariableResolver getXPathVariableResolver()
    {
        return varResolver;
    }

    public void setExternalContext(Object obj)
    {
        ctxObj = obj;
    }

    public Object getExternalContext()
    {
        return ctxObj;
    }

    private Node ctxNode;
    private XPathVariableResolver varResolver;
    private Object ctxObj;
    /**
     * Qualified name OBJECT in the XSL Transform namespace, shared as a constant.
     */
    public static final QName OBJECT = new QName("http://www.w3.org/1999/XSL/Transform", "OBJECT");

}
