package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

import org.w3c.dom.Element;

/**
 * Implementation of the fn:namespace-uri-for-prefix() function.
 *
 */
class NSURIForPrefix extends OXMLFunction {

    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "namespace-uri-for-prefix"; }

    /**
     * Abstract method to return the number of its argument
     * @return    the number of its arguments
     */
    public int          getNumberArgs()
    {
        return 2;
    }

    /**
     * Abstract method to Get the return type of the function
     * The return type include both primary type and cardinality.
     * @return    the return type of the function
     */
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.getConstantType(2, 17);
    }

    /**
     * Abstract method to Get the type of the parameters of the function
     * @param paramNum   the position of the parameters
     * @return    the type of the parameter
     */
    public OXMLSequenceType getArgType(int paramNum)
    {
        // createNodeType may throw. That failure is reported as null, the same result as a
        // position with no argument.
        try
        {
            if(paramNum == 0)
               return OXMLSequenceType.TSTRING;
            else if(paramNum == 1)
               return OXMLSequenceType.createNodeType(1, 1);
            else
               return null;
        } catch(XQException e)
        {
            return null;
        }
    }

    /**
     * Evaluate fn:namespace-uri-for-prefix() function
     * @param curContext    the context of the function
     * @param input0        the prefix
     * @param input1        the element
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext,
        OXMLSequence input0,
        OXMLSequence input1)
    throws XQException 
    {
        // Both arguments are read as single items. The second is cast to Element, matching the
        // node type declared for position 1.
        OXMLItem prefix = FNUtil.getSingleItem(input0);
        XMLNode node = FNUtil.getSingleItem(input1).getNode();
        String ns = FNUtil.getNamespaceURI(prefix.getString(), 
                                           (Element)node);
        OXMLSequence res = curContext.createSequence();
        // An unbound prefix, which gives null from getNamespaceURI, yields an empty sequence
        // rather than a zero-length URI.
        if(ns != null)
        {
            OXMLItem item = curContext.createItem();
            item.setString(OXMLSequenceType.TANYURI, ns);
            res.appendItem(item);
        }
        return res;

    }


    /**
     * Evaluate fn:namespace-uri-for-prefix() function
     * @param curContext    the context of the function
     * @param input         the parameters of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence[] input) throws XQException 
    {
        // Exactly two arguments are accepted.
        if(input.length != 2)
           throw new XQException("FORT0001");
        return invoke(curContext, input[0], input[1]);
    }

}
