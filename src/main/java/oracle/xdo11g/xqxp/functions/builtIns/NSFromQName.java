package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of the fn:namespace-uri-from-QName() function.
 *
 */
class NSFromQName extends OXMLFunction {

    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "namespace-uri-from-QName"; }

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
        return OXMLSequenceType.getConstantType(2, 17);
    }

    /**
     * Abstract method to Get the type of the parameters of the function
     * @param paramNum   the position of the parameters
     * @return    the type of the parameter
     */
    public OXMLSequenceType getArgType(int paramNum)
    {
        if(paramNum == 0)
            return OXMLSequenceType.getConstantType(2, 18);
        return null;
    }

    /**
     * Evaluate fn:namespace-uri-from-QName() function
     * @param curContext    the context of the function
     * @param input         the parameter of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence input)
    throws XQException 
    {
        OXMLSequence res = null;
        res = curContext.createSequence();
        // An empty argument yields an empty sequence. Only a single QName item produces a result.
        OXMLItem qName = FNUtil.getEmptyOrSingleItem(input);
        if (qName != null)
        {
            String ns = qName.getQName().getNamespaceURI();
            // A QName with no namespace gives a zero-length anyURI, not an empty sequence.
            if (ns == null)
              ns = "";

            OXMLItem item = curContext.createItem();

            // The result is typed anyURI even though it is built from a plain string.
            item.setString(OXMLSequenceType.TANYURI, ns);
            res.appendItem(item);
        }

        return res;

    }

    /**
     * Evaluate fn:namespace-uri-from-QName() function
     * @param curContext    the context of the function
     * @param input         the parameters of the function
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence[] input) throws XQException 
    {
        // Exactly one argument is accepted.
        if(input.length != 1)
           throw new XQException("FORT0001");
        return invoke(curContext, input[0]);
    }

}
