package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * Implementation of fs:sequence-node-identical function.
 *
 */
class NodeIdentical extends OXMLFunction {

    NodeIdentical()
    {
    }

    /**
     * Abstract method to return its function name.
     * @return   its function name
     */
    public String       getFunctionName() { return "sequence-node-identical"; }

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
        // No static return type is declared, and getArgType below declares none for the arguments
        // either.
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
     * Evaluate fs:sequence-node-identical() function
     * @param curContext    the context of the function
     * @param arg1          the first node sequence
     * @param arg2          the second node sequence
     * @return    the result of the function
     */
    public OXMLSequence         invoke(OXMLFunctionContext curContext, OXMLSequence arg1, OXMLSequence arg2) throws XQException
    {
        boolean val = true;
        boolean more1 = false, more2 = false;
        OXMLSequence res = curContext.createSequence();
        // If either sequence is empty, the result is an empty sequence, not false.
        if (!arg1.next() || !arg2.next())
          return res;

        // Items are compared pairwise by position, and every item is used as a node.
        do {
            XMLNode node1 = arg1.getItem().getNode();
            XMLNode node2 = arg2.getItem().getNode();
            // isSameNode tests identity, so distinct nodes with equal content count as different.
            // The loop stops at the first mismatch.
            if (!node1.isSameNode(node2))
            {
                val = false;
                break;
            }
        } while ((more1 = arg1.next()) & (more2 = arg2.next()));

        if (more1 || more2)
          val = false;
        
        OXMLItem item = curContext.createItem();
        item.setBoolean(OXMLSequenceType.TBOOLEAN, val);
        res.appendItem(item);
        return res;
    }

    /**
     * Evaluate fs:sequence-node-identical() function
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
