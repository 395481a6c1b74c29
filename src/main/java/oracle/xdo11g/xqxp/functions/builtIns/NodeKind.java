package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of the fn:node-kind() function.
 *
 */
class NodeKind extends OXMLFunction {

    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "node-kind"; }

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
        // No static return or argument types are declared for this function.
        return null;
    }

    /**
     * Abstract method to Get the type of the parameters of the function
     * @param paramNum   the position of the parameters
     * @return    the type of the parameter
     */
    public OXMLSequenceType getArgType(int paramNum)
    {
        return null;
    }

    /**
     * Evaluate fn:node-kind() function
     * @param curContext    the context of the function
     * @param input         the parameter of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence input) throws XQException 
    {
        // The argument is read with getSingleItem. Unlike node-name, there is no empty-sequence
        // branch here.
        String nodeKind = FNUtil.getNodeKind(FNUtil.getSingleItem(input).getNode());
        OXMLSequence res = curContext.createSequence();
        OXMLItem item = curContext.createItem();
        item.setString(OXMLSequenceType.TSTRING, nodeKind);
        res.appendItem(item);
        return res;

    }

    /**
     * Evaluate fn:node-kind() function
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
