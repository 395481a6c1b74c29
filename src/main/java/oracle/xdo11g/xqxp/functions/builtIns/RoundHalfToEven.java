/*
 * Implements fn:round-half-to-even with an optional precision that defaults to 0. Both invoke
 * forms reduce to the private round, which dispatches on the primitive type. Float and double
 * values, and integers that fit an int, go through the double round2Even; the integer result is
 * then wrapped as a BigDecimal. Other decimals go through the BigDecimal round2Even. Each
 * round2Even scales by 10^-precision, rounds to a whole number with ties sent to the even
 * neighbour, and scales back. NaN, infinities and empty input are handled as in fn:round.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.math.BigDecimal;
import java.math.BigInteger;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/* fn:round-half-to-even($arg as numeric?, $precision as integer) as numeric?, fn:round-half-to-even($arg as numeric?) as numeric?
 ** Rounds a value to a specified number of decimal places, rounding to make the last digit even if two such values are equally near.
 */
class RoundHalfToEven extends OXMLFunction
{
    /**
     * Arity of this instance, 1 or 2.
     */
    private int numParams;
    
    RoundHalfToEven(int num)
    {
       this.numParams = num;
    } 
    
    public String getFunctionName()
    {
        return "round-half-to-even";
    }
    
    public int getNumberArgs()
    {
        return this.numParams;
    }
    
    public OXMLSequenceType getReturnType()
    {
        return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
    }
    
    public OXMLSequenceType getArgType(int i)
    {
        if (i == 0) return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
        else if (i == 1) return OXMLSequenceType.TINTEGER;
        
        return null;
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg, OXMLSequence precision) 
                               throws XQException
    {
        int precisionValue;
        OXMLItem precisionItem = FNUtil.getSingleItem(precision);
        // The precision is read as an int directly when it fits, otherwise through its BigDecimal
        // value.
        if (precisionItem.withinRange())
            precisionValue = precisionItem.getInt();
        else precisionValue = precisionItem.getDecimal().intValue();
        
        return round(ctx, arg, precisionValue);
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence arg) 
                                                       throws XQException
    {
        return round(ctx, arg, 0);
    }
    
    private OXMLSequence round(OXMLFunctionContext ctx, OXMLSequence arg, int precision) 
                           throws XQException
    {
        OXMLSequence newSequence = ctx.createSequence();
        OXMLItem item = FNUtil.getEmptyOrSingleItem(arg);
        if (item == null)
            return newSequence;
        
        OXMLItem newItem = ctx.createItem();
        
        int type = item.getPrimitiveType();
        OXMLSequenceType st = 
        OXMLSequenceType.getConstantType(1, type);
        
        switch(type) 
        {
            // float and double
            case 3 :
            case 4 : 
            {
                 double db = item.getDouble();
                 if (Double.isNaN(db)||Double.isInfinite(db)) 
                 {
                    newItem.setDouble(st, db);
                    newSequence.appendItem(newItem);
                 } else 
                 {
                    newItem.setDouble(st, round2Even(db, precision));
                    newSequence.appendItem(newItem);
                 }
                 
                 break;
            }
            // decimal and integer
            case 5 :
            case 22 : 
            {
                 BigDecimal bd;
                 
                 // An int-range integer is widened to double for rounding, so new
                 // BigDecimal(double) holds the exact binary value of the scaled product.
                 if (item.withinRange()) 
                    bd = new BigDecimal(round2Even(item.getInt(), precision));
                 else bd = round2Even(item.getDecimal(), precision);
                 
                 // For positive precision the scale is forced to exactly precision fractional
                 // digits, cutting any binary tail from the double path. With precision 0 or less,
                 // the value keeps the scale round2Even produced.
                 if (precision > 0)
                     bd = bd.setScale(precision, BigDecimal.ROUND_HALF_EVEN);
                 
                 newItem.setDecimal(st, bd);
                 newSequence.appendItem(newItem);
                 break;
            }
        }
        return newSequence;
    }
    
    /**
     * Dividing by fra = 10^-p moves the digit to round into the units place: d = 2.345 and p = 2
     * give fra = 0.01 and d1 near 234.5.
     */
    private double round2Even(double d, int p)
    {
       double fra = Math.pow(10, 0-p);
       double d1 = d/fra;
       double rem = Math.floor(d1);
       
       // An exact half goes to the even neighbour. For 2.5, rem is 2, which is even, so it stays
       // 2. For 3.5, rem is 3, which is odd, so it becomes 4. For -2.5, rem is -3, which is odd,
       // so it becomes -2.
       if ((d1 - rem) == 0.5) 
       {
          if (rem%2.0 != 0.0) {
             rem = (rem + 1.0);
          }
       } else 
       {      
          // Away from a tie, plain nearest rounding is used: add 0.5 and floor.
          rem = Math.floor(d1 + 0.5);
       } 

       return (rem*fra);
    }
    
    private BigDecimal round2Even(BigDecimal bd, int p)
    {
       // For p > 0, fra is built exactly as unscaled 1 with scale p (0.01 for p = 2). For p <= 0
       // it is 10^-p as a whole number: 1 for p = 0 and 100 for p = -2.
       BigDecimal fra = (p > 0) ? new BigDecimal(BigInteger.ONE, p)
                                : new BigDecimal(Math.pow(10, 0-p));
       // Ten fractional digits are kept with truncation, which is enough to see whether the
       // fraction is exactly .5.
       BigDecimal bd1 = bd.divide(fra, 10, BigDecimal.ROUND_DOWN);
       BigDecimal toInt = bd1.setScale(0, BigDecimal.ROUND_FLOOR);
       BigDecimal rem;
       
       // new BigDecimal(0.5) is exact because 0.5 is a power of two, and compareTo ignores scale,
       // so 2.5000000000 - 2 matches it.
       if ( (bd1.subtract(toInt)).compareTo(new BigDecimal(0.5))==0) 
       {
           // Halving toInt and testing whether the result is whole gives its parity. For 3, the
           // half is 1.5, which is not whole, so the result is 4. For -3, the half is -1.5, whose
           // floor -2 differs from it, so the result is -2.
           BigDecimal half = toInt.divide( new BigDecimal(2), 10, BigDecimal.ROUND_DOWN);
           BigDecimal j = half.setScale(0, BigDecimal.ROUND_FLOOR);
          if (j.compareTo(half)!=0) {
             rem = toInt.add(new BigDecimal(1));
          } else rem = toInt;
       } else 
       {
          BigDecimal biz = new BigDecimal(0);
          // Off a tie, HALF_DOWN for negatives and HALF_UP otherwise both act as plain nearest
          // rounding.
          if ( bd1.compareTo(biz)<0) 
             rem = bd1.setScale(0, BigDecimal.ROUND_HALF_DOWN);
          else rem = bd1.setScale(0, BigDecimal.ROUND_HALF_UP);
       }
       // Multiplying by fra restores the magnitude; for p > 0 the product carries scale p, since
       // rem has scale 0.
       return (rem.multiply(fra));
    }
    
    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) 
                                       throws XQException
    {
        // The count check comes before any dispatch on args.length.
        if (args.length != this.numParams)
           throw new XQException("FORT0001");
        
        ctx.createSequence(); 
        
        return (args.length == 1)? invoke(ctx, args[0]): invoke(ctx, args[0], args[1]);
    }
}
