package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of fn:namespace-uri() function.
 *
 */
class NSURI extends OXMLFunction {

    /**
     * Arity of this instance: 0 reads the context item, 1 takes an explicit node argument.
     */
    private int numParams;

    NSURI(int num)
    {
        numParams = num;
    }

    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "namespace-uri"; }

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
        return OXMLSequenceType.TANYURI;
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
     * Evaluate fn:namespace-uri() function on the context item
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

        String stringVal = node.getNode().getNamespaceURI();
        // A node with no namespace gives a zero-length anyURI.
        if(stringVal == null)
           stringVal = "";
        OXMLSequence res = curContext.createSequence();
        OXMLItem strItem = curContext.createItem();
        strItem.setString(OXMLSequenceType.TANYURI, stringVal);
        res.appendItem(strItem);
        return res;
    }

    
    /**
     * Evaluate fn:namespace-uri() function
     * @param curContext    the context of the function
     * @param input         the parameter of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence input)
    throws XQException 
    {
        // An empty argument still yields one item, a zero-length anyURI, unlike
        // namespace-uri-from-QName, which returns an empty sequence.
        String stringVal = "";
        OXMLItem node = FNUtil.getEmptyOrSingleItem(input);
        if (node != null)
        {
            // The item is used as a node without a check here. The declared argument type is a
            // node, zero or one.
            stringVal = node.getNode().getNamespaceURI();
        }
        if(stringVal == null)
           stringVal = "";
        OXMLSequence res = curContext.createSequence();
        OXMLItem strItem = curContext.createItem();
        strItem.setString(OXMLSequenceType.TANYURI, stringVal);
        res.appendItem(strItem);
        return res;
    }


   /**
     * Evaluate fn:namespace-uri() function
     * @param curContext    the context of the function
     * @param input         the parameters of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence[] input) throws XQException 
    {
        // A null array is treated as a zero-argument call and skips the arity check.
        if(input == null)
            return invoke(curContext);
        if(input.length != numParams)
           throw new XQException("FORT0001");
        if(input.length == 0)
           return invoke(curContext);
        return invoke(curContext, input[0]);
    }

}
