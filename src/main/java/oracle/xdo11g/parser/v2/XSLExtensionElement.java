package oracle.xdo11g.parser.v2;

import java.util.Vector;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xslt.XSLConstants;
import oracle.xdo11g.xslt.XSLResultElement;

/**
 * <p> Base class for XSLT extension elements.
 * Subclasses override <tt>processAction</tt> to define the semantics of the
 * element and may use <tt>processContent</tt> to process its subtree.
 */
public class XSLExtensionElement implements XSLConstants
{
    /**
     * Must be set through setXSLNode before any helper is used, since every helper dereferences
     * it.
     */
    private XSLResultElement xslNode;

    /**
     * Implement this method to define the semantics of your extension element.
     * @param context the XSLTContext
     * @exception XSLException when an XSLT runtime exception happens. 
     */
    public void processAction(XSLTContext context)
	throws XSLException
    {
	// By default the element's content is simply processed.
	processContent(context);
    }
    
    /**
     * Use this to process the content of the element node
     * @param context the XSLTContext
     * @exception XSLException if raised while processing the content. 
     */
    protected final void processContent(XSLTContext context)
	throws XSLException
    {
	try
	{
	    // context must be an oracle.xdo11g.xslt.XSLTContext, or the cast fails.
	    xslNode.processChildren((oracle.xdo11g.xslt.XSLTContext)context);
	}
	catch(XQException exp)
	{
	    // An XSLException wrapped in the XQException is rethrown unchanged. Any other cause
	    // becomes a new XSLException carrying only the message.
	    Exception orig_exp = exp.getException();
	    if(orig_exp != null && orig_exp instanceof XSLException){
		throw (XSLException)orig_exp;
	    } else{
		throw new XSLException(exp.getMessage());
	    }
	}
    }

    /**
     * Use this get a copy of the list of all childnodes of the element node 
     */
    protected final Vector getChildNodes()
    {
	// The Vector is new, but the child nodes in it are the same objects.
	int len = xslNode.children.size();
	Vector vec = new Vector(len);
	for( int i = 0; i < len; i++)
	    vec.addElement(xslNode.children.elementAt(i));
	return vec;
    }

    /**Use this method to get the attribute value given the attribute local name.
     * @param att_name the local name of the attribute.
     * @return the string value of the attribute.
     * @exception XSLException .
     */
    protected final String getAttributeValue(String att_name,
					     String default_value)
	throws XSLException
    {
	return xslNode.getAttributeValue(att_name, default_value);
    }


    /**Use this method to get attribute templated value of the attribute.
     *@param context the XSLTContext
     *@param att_name the local name of the attribute.
     *@return the string value of the attribute.
     *@exception XSLException if raised while getting string value.
     */

    protected final String getAttributeTemplateValue(XSLTContext context,
						     String att_name,
						     String default_value)
	throws XSLException
    {
	try
	{
	    return xslNode.getAttributeTemplateValue((oracle.xdo11g.xslt.XSLTContext)context,
						     att_name,
						     default_value);
	}
	catch(XQException exp)
	{
	    Exception orig_exp = exp.getException();
	    if(orig_exp != null && orig_exp instanceof XSLException){
		throw (XSLException)orig_exp;
	    } else{
		throw new XSLException(exp.getMessage());
	    }
	}
    }

    /**set the xslNode for this instance*/
    public void setXSLNode(XSLResultElement doc_node)
    {
	xslNode = doc_node;
    }
}
