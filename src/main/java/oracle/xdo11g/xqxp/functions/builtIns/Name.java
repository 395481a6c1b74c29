package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of fn:name() function.
 *
 */
class Name extends OXMLFunction {

    /**
     * Arity of this instance: 0 reads the context item, 1 takes an explicit node argument.
     */
    private int numParams;

    Name(int num)
    {
        numParams = num;
    }
    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "name"; }

    /**
     * Abstract method to return the number of its argument
     * @return    the number of its arguments
     */
    public int          getNumberArgs()
    {
        return numParams;
    }

    /**
     * Abstract method to Get the return type of the function
     * This method will return the primary type of the return type.
     * @return    the return type of the function
     */
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.TSTRING;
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
        else
            return null;
    }

    /**
     * Evaluate fn:name() function
     * @param curContext    the context of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext)
    throws XQException 
    {
         // The zero-argument form needs a context item (FONC0001 when absent), and that item must
         // be a node (FOTY0011 otherwise).
         OXMLItem node = curContext.getContextItem();
        if(node == null)
          throw new XQException("FONC0001");
        if(!FNUtil.isNode(node))
          throw new XQException("FOTY0011");

        String stringVal = FNUtil.getNodeName(node.getNode());
        // A node for which getNodeName gives null yields a zero-length string.
        if(stringVal == null)
           stringVal = "";
        OXMLSequence res = curContext.createSequence();
        OXMLItem strItem = curContext.createItem();
        strItem.setString(OXMLSequenceType.TSTRING, stringVal);
        res.appendItem(strItem);
        return res;
    }

    /**
     * Evaluate fn:name() function
     * @param curContext    the context of the function
     * @param input         the parameter of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence input)
    throws XQException 
    {
        // An empty argument still yields one item, a zero-length string, not an empty sequence.
        String stringVal = "";
        OXMLItem contextItem = FNUtil.getEmptyOrSingleItem(input);
        if(contextItem != null)
        {
            XMLNode node = contextItem.getNode();
            stringVal = FNUtil.getNodeName(node);
        }
        if(stringVal == null)
           stringVal = "";
        OXMLSequence res = curContext.createSequence();
        OXMLItem strItem = curContext.createItem();
        strItem.setString(OXMLSequenceType.TSTRING, stringVal);
        res.appendItem(strItem);
        return res;
    }


    /**
     * Evaluate fn:name() function
     * @param curContext    the context of the function
     * @param input         the parameters of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence[] input) throws XQException 
    {
        // A null array is treated as a zero-argument call and skips the arity check.
        if(input == null)
            return invoke(curContext);
        // Otherwise the array length must equal the arity given at construction.
        if(input.length != numParams)
           throw new XQException("FORT0001");
        if(input.length == 0)
           return invoke(curContext);
        return invoke(curContext, input[0]);
    }
}
