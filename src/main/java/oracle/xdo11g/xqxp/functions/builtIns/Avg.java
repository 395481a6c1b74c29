/*
 * Computes fn:avg by reusing the built-in sum. Sum.sum writes the total into an item and returns a
 * count. That total is then divided by the count using the item's own arithmetic. A zero count
 * yields an empty sequence, and a type error from the division is re-raised as FORG0006.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * avg($arg as xdt:anyAtomicType*) as xdt:anyAtomicType?

fn:avg returns the average of the values in the input sequence $arg, 
that is, the sum of the values divided by the number of values.
*/

class Avg extends OXMLFunction {

        public String getFunctionName() {
                return "avg";
        }

        public int getNumberArgs() {
                return 1;
        }

        public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.ANYATOMIC_ZERO_OR_ONE;
        }

        public OXMLSequenceType getArgType(int i) {
                if (i == 0) {
                        return OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE;
                } else {
                        return null;
                }
        }

        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) throws XQException {

        OXMLSequence result = context.createSequence();

        // Sum is fetched from the singleton library by name and arity 1; the cast requires that
        // entry to be the Sum class.
        Sum sumFunc = (Sum) FNFunctionLibrary.getInstance().getFunction("sum", 1);

        OXMLItem avg = context.createItem();

        // avg receives the total and len is the divisor; for example, a total of 15 with len 3
        // gives 15 div 3 = 5.
        int len = sumFunc.sum(context, arg, avg);

        if (len == 0)  //empty sequence
                return result;
        
        OXMLItem div = context.createItem();
        div.setInt(OXMLSequenceType.TINTEGER, len);

        OXMLItem op_ret = context.createItem();

        try {
                // 203: division operator
                avg.arithmetic(div, 203, op_ret);
        } catch (XQException xqe) {
                // Only XPTY0004 is translated; every other error propagates unchanged.
                if(xqe.getMessage().equals("XPTY0004"))
                {
                        // Throw FORG0006 Exception 
                        throw new XQException("FORG0006");
                }
                else
                {
                        throw xqe;
                }
        }

        result.appendItem(op_ret);
        return result;
        }

        /**
         * Exactly one argument is required; any other count raises FORT0001.
         */
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
                if (args.length != 1)
                        throw new XQException("FORT0001");

                return invoke(context, args[0]);
        }

}
