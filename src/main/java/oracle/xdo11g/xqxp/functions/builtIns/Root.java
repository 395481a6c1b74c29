/*
 * Implements fn:root with zero or one argument, arity set at construction. The zero-argument form
 * takes the context item; the one-argument form takes the single argument item. Both ask
 * FNUtil.getRoot for the top of that node's tree and return it as a one-item sequence. The array
 * invoke routes a null or empty array to the context form and a single argument to the explicit
 * form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:root() as node()?, fn:root($arg as node()? ) as node()?
 ** Returns the root of the tree to which $arg belongs.
 */
class Root extends OXMLFunction
{
    /**
     * Arity of this instance, 0 or 1, checked against the argument array.
     */
    private int numParams; 
    
    Root( int numParams )
    {
       this.numParams = numParams; 
    } 
    
    public String getFunctionName()
    {
        return "root";
    }
    
    public int getNumberArgs()
    {
        return this.numParams;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.NODE_ZERO_OR_ONE;
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        if (i==0)
            return OXMLSequenceType.NODE_ZERO_OR_ONE;
        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx) throws XQException
    {
        OXMLItem contextItem = ctx.getContextItem();
        // Without a context item there is no node to start from, so FONC0001 is raised; a context
        // item that is not a node raises FOTY0011.
        if (contextItem == null)
           throw new XQException("FONC0001");
        if (!FNUtil.isNode(contextItem))
           throw new XQException("FOTY0011");
        
        XMLNode resultNode = 
           ((XMLNode)FNUtil.getRoot(contextItem.getNode()));
        
        OXMLSequence newSequence = ctx.createSequence();
        
        OXMLItem iterItem = ctx.createItem();
        iterItem.setNode(resultNode);
         
        newSequence.appendItem(iterItem);    
            
        return newSequence;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg) 
                                                                  throws XQException
    {
        OXMLSequence newSequence = ctx.createSequence();
        OXMLItem iterItem = FNUtil.getEmptyOrSingleItem(arg);
        
        // An empty argument gives an empty result; otherwise the item's node is passed straight to
        // getRoot.
        if (iterItem == null)
            return newSequence;
        XMLNode resultNode = 
           ((XMLNode)FNUtil.getRoot(iterItem.getNode()));
        OXMLItem newItem = ctx.createItem();
        newItem.setNode(resultNode);
        
        newSequence.appendItem(newItem);
        return newSequence;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence args[]) 
                                                throws XQException
    {
        // A null array is treated as a zero-argument call and skips the arity check.
        if (args == null)
            return invoke(ctx);
        if (args.length != this.numParams)
           throw new XQException("FORT0001");
        return (args.length == 0)? invoke(ctx): invoke(ctx, args[0]);
    }
}
