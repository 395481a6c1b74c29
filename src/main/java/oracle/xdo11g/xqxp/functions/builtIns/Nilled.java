package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of the fn:nilled() function.
 *
 */
class Nilled extends OXMLFunction {


    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "nilled"; }

    /**
     * Abstract method to return the number of its argument
     * @return    the number of its arguments
     */
    public int          getNumberArgs()
    {
        return 1;
    }

    /**
     * Abstract method to Get the return type of the function
     * The return type include both primary type and cardinality.
     * @return    the return type of the function
     */
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.getConstantType(2, 2);
    }

    /**
     * Abstract method to Get the type of the parameters of the function
     * @param paramNum   the position of the parameters
     * @return    the type of the parameter
     */
    public OXMLSequenceType getArgType(int paramNum)
    {
        if(paramNum == 0)
            return OXMLSequenceType.NODE_ZERO_OR_ONE;
        return null;
    }

    /**
     * Evaluate fn:nilled() function
     * @param curContext    the context of the function
     * @param input         the parameter of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext,
                                       OXMLSequence input)
    throws XQException 
    {
        OXMLSequence res = curContext.createSequence();
        OXMLItem node = FNUtil.getEmptyOrSingleItem(input);
        // An empty argument yields an empty sequence.
        if (node == null)
          return res;
        XMLNode xmlNode = node.getNode();
        int       nodeType = xmlNode.getNodeType();
        // Only element nodes get a boolean. Every other node kind also yields an empty sequence.
        if (nodeType == XMLNode.ELEMENT_NODE)
        {
            OXMLItem item = curContext.createItem();
            // The answer is read only from node flag 4194304 on this node.
            item.setBoolean(OXMLSequenceType.TBOOLEAN, xmlNode.isNodeFlag(4194304));
            res.appendItem(item);
        }
        return res;

    }

    /**
     * Evaluate fn:nilled() function
     * @param curContext    the context of the function
     * @param input         the parameters of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext,
                                       OXMLSequence[] input)
     throws XQException 
    {
        // Exactly one argument is accepted.
        if(input.length != 1)
           throw new XQException("FORT0001");
        return invoke(curContext, input[0]);
    }

}
