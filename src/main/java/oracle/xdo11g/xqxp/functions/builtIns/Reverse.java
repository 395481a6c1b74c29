/*
 * Implements fn:reverse. The single argument is drained through its next/getItem cursor into a
 * LinkedList. The list is then walked backwards from the end, and each item is copied into a fresh
 * context item and appended, so (1, 2, 3) yields (3, 2, 1). The array invoke only checks that
 * exactly one argument was given.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.LinkedList;
import java.util.ListIterator;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:reverse($arg as item()*) as item()*
 ** Returns the reverse a sequence
 */
class Reverse extends OXMLFunction
{
    Reverse()
    {
       
    } 
    
    public String getFunctionName()
    {
        return "reverse";
    }
    
    public int getNumberArgs()
    {
        return 1;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.ITEM_ZERO_OR_MORE;
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        if (i ==0)
            return OXMLSequenceType.ITEM_ZERO_OR_MORE;
        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg) 
                                                       throws XQException
    {   
        OXMLSequence newSequence = ctx.createSequence();
        OXMLItem iterItem;
        // Buffers every input item because the sequence is only read forward; an empty input
        // leaves the list, and so the result, empty.
        LinkedList list = new LinkedList();
        
        while (arg.next()) 
        {
            iterItem = arg.getItem();
            list.add(iterItem);
        }
        
        // Starting the iterator at list.size() places it after the last element, so previous()
        // walks back to the first.
        for (ListIterator it = list.listIterator(list.size());
                         it.hasPrevious();) 
        {
            OXMLItem current = (OXMLItem)it.previous();
            // Output items are new objects filled by copyItem, not the input items themselves.
            iterItem = ctx.createItem();
            iterItem.copyItem(current);    
            
            newSequence.appendItem(iterItem);
        }
        
        return newSequence;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] arg) 
                                                     throws XQException
    {
        OXMLSequence rr;
        if (arg.length != 1)
           throw new XQException("FORT0001");
        else rr = invoke(ctx, arg[0]);
        return rr;
    }
}
