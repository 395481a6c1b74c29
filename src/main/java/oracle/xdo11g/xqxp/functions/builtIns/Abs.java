package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * abs($arg as xs:numeric?) as xs:numeric?
 *    Returns the absolute value of an arbitrary number. 
 * 
 * an expression abs($arg) returns an empty sequence if $arg is the empty sequence. 
 * Otherwise, it returns a value equal to math:abs($arg). 
 * It behaves as follows , if restated in XQuery syntax, the function is defined by the rules:


for type xs:double and xs:float

if $arg is NaN, NaN is returned; 
else if $arg is INF or -INF, INF is returned
else if $arg is an xs:double value greater than 0.0E0, $arg is returned; 
        otherwise -$arg is returned 
(that is, negative zero is converted to positive zero). 


for xs:integer

if $arg is greater than 0, $arg is returned; else -$arg is returned.
for xs:decimal

if $arg is greater than 0.0, $arg is returned; else -$arg is returned.
*/
class Abs extends OXMLFunction {

        public String getFunctionName() {
                return "abs";
        }

        public int getNumberArgs() {
                return 1;
        }

        public OXMLSequenceType getReturnType() {
                return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
        }

        public OXMLSequenceType getArgType(int i) {
                if (i == 0) {
                        return OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
                } else {
                        return null;
                }
        }

        /**
         * Empty input gives an empty sequence. The result keeps the argument's primitive type.
         */
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) throws XQException {
                OXMLSequence result = context.createSequence();

                OXMLItem i= FNUtil.getEmptyOrSingleItem(arg);
                if (i != null) {
                        OXMLItem resultItem= context.createItem();
                        int primType = i.getPrimitiveType();
                        OXMLSequenceType retType = OXMLSequenceType.getConstantType(1, primType);
                        // Primitive types outside these cases leave the result empty.
                        switch (primType) {
                        // floating point types
                        case 3:
                        case 4:
                                resultItem.setDouble(retType, Math.abs(i.getDouble()));
                                result.appendItem(resultItem);
                                break;
                        // decimal and integer types
                        case 5:
                        case 22:
                                // Math.abs(Integer.MIN_VALUE) overflows back to a negative value,
                                // so that value and out-of-range ints fall through to
                                // BigDecimal.abs(), e.g. -2147483648 becomes 2147483648.
                                if (i.withinRange() && i.getInt() != Integer.MIN_VALUE) {
                                        resultItem.setInt(retType, Math.abs(i.getInt()));
                                        result.appendItem(resultItem);
                                        break;
                                }
                                resultItem.setDecimal(retType, i.getDecimal().abs());
                                result.appendItem(resultItem);
                                break;
                        }
                }
                return result;
        }

        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
                if (args.length != 1)
                        throw new XQException("FORT0001");
                
                return invoke(context, args[0]);
        }

}
