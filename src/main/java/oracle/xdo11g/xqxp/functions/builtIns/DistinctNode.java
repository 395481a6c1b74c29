/*
 * Collects the nodes of its one argument into a HashMap keyed by node, which drops repeats, and
 * then builds a new sequence with one new item for each node left. The array form throws FORT0001
 * unless exactly one argument is passed, and otherwise hands that argument to the single-sequence
 * form. No argument or return types are declared, since both type getters return null.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.HashMap;
import java.util.Iterator;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class DistinctNode extends OXMLFunction
{

    public DistinctNode()
    {
    }

    public String getFunctionName()
    {
        return "distinct-nodes";
    }

    public int getNumberArgs()
    {
        return 1;
    }

    public OXMLSequenceType getReturnType()
    {
        return null;
    }

    public OXMLSequenceType getArgType(int i)
    {
        return null;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg)
        throws XQException
    {
        OXMLSequence seq = context.createSequence();
        // Each node is both key and value, and only the key set is read later, so two nodes count
        // as the same when XMLNode's equals and hashCode say so.
        HashMap map = new HashMap();
        while(arg.next())
        {
            OXMLItem item = arg.getItem();
            XMLNode node = item.getNode();
            map.put(node, node);
        }

        // The output follows the HashMap's iteration order, not the order in which nodes arrived;
        // input A, B, A gives A and B once each, in map order.
        for(Iterator iter = map.keySet().iterator(); iter.hasNext();)
        {
            OXMLItem item = context.createItem();
            item.setNode((XMLNode)iter.next());
            seq.appendItem(item);
        }

        return seq;
    }

    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence args[])
        throws XQException
    {
        if(args.length != 1)
            throw new XQException("FORT0001");
        else
            return invoke(context, args[0]);
    }
}
