/*
 * Implements fn:round for one numeric argument. The item's primitive type code picks a branch.
 * Float and double values are rounded with Math.floor(x + 0.5). Decimal and integer values are
 * either stored as ints or rounded as BigDecimal with a mode chosen by sign, so halves move toward
 * positive infinity in every rounding branch. The result keeps the input's primitive type via
 * getConstantType, and an empty argument gives an empty sequence.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.math.BigDecimal;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:round($arg as numeric?) as numeric?
 ** Rounds a value to the nearest whole number, rounding upwards if two such values are equally near.
 */
class Round extends OXMLFunction
{
    Round()
    {
       
    } 
    
    public String getFunctionName()
    {
        return "round";
    }
    
    public int getNumberArgs()
    {
        return 1;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        if (i==0)
            return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg) 
                                                       throws XQException
    {
        OXMLSequence newSequence = ctx.createSequence();
        OXMLItem item = FNUtil.getEmptyOrSingleItem(arg);
        if (item == null)
            return newSequence;
        
        OXMLItem newItem = ctx.createItem();
        
        int type = item.getPrimitiveType();
        // The result type is derived from the input's primitive type, so rounding does not change
        // the numeric type.
        OXMLSequenceType st = 
        OXMLSequenceType.getConstantType(1, type);
        
        switch(type) 
        {
            // float and double
            case 3 :
            case 4 : 
            {
                 double db = item.getDouble();
                 // NaN and infinities have no nearest whole number, so they are returned as they
                 // are.
                 if (Double.isNaN(db)||Double.isInfinite(db)) 
                 {
                    newItem.setDouble(st, db);
                    newSequence.appendItem(newItem);
                 } else 
                 {
                    // Adding 0.5 and then flooring sends halves upward for either sign: 2.5 gives
                    // floor(3.0) = 3, and -2.5 gives floor(-2.0) = -2.
                    newItem.setDouble(st, Math.floor(db + 0.5));
                    newSequence.appendItem(newItem);
                 }
                 
                 break;
            }
            // decimal and integer
            case 5 :
            case 22 : 
            {
                 // When the item reports withinRange, its int value is stored as is, with no
                 // separate rounding step.
                 if (item.withinRange()) 
                 {
                    newItem.setInt(st, 
                                    item.getInt());
                    newSequence.appendItem(newItem);
                 } else 
                 {
                    BigDecimal bd = item.getDecimal();
                    BigDecimal bd1;
                    BigDecimal biz = new BigDecimal(0);
                    
                    // The mode depends on the sign so that halves go toward positive infinity:
                    // -2.5 with HALF_DOWN becomes -2, and 2.5 with HALF_UP becomes 3, matching the
                    // double branch.
                    if ( bd.compareTo(biz)<0) 
                       bd1 = bd.setScale(0, BigDecimal.ROUND_HALF_DOWN);
                    else bd1 = bd.setScale(0, BigDecimal.ROUND_HALF_UP);

                    newItem.setDecimal(st, bd1);

                    newSequence.appendItem(newItem);
                 }
            
                 break;
            }
        }
        // A type code other than the four handled leaves the new sequence empty.
        return newSequence;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) 
                                      throws XQException
    {   
        if (args.length != 1)
           throw new XQException("FORT0001");
        return invoke(ctx, args[0]);
    }
}
