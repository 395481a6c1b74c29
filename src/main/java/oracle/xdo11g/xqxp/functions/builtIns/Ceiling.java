package oracle.xdo11g.xqxp.functions.builtIns;

import java.math.BigDecimal;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * ceiling($arg as xs:numeric?) as xs:numeric
 *    Returns the smallest (closest to negative infinity) number 
 *    with no fractional part that is not less than the value of $arg.
 * 
 * For example, fn:ceiling(10.5) returns 11; fn:ceiling(-10.5) returns -10. 
 * If $arg is the empty sequence, the empty sequence is returned. 
 * Otherwise, fn:ceiling returns an xs:numeric result as follows:

for type xs:float

if $arg is NaN, NaN is returned.
else if $arg is positive infinity, positive infinity is returned.
else if $arg is negative infinity, negative infinity is returned.
else if $arg is less than 0.0 and greater than -1.0, negative zero (-0.0E0) is returned.
else if $arg is a positive xs:float value less than 1.0, positive 1 (+1.0E0) is returned.
otherwise the least (closest to negative infinity) xs:float value that is not less than $arg and that is equal to a mathematical integer is returned.

for type xs:double

if $arg is NaN, NaN is returned.
else if $arg is positive infinity, positive infinity is returned.
else if $arg is negative infinity, negative infinity is returned.
else if $arg is less than 0.0 and greater than -1.0, negative zero (-0.0E0) is returned.
else if $arg is a positive xs:double value less than 1.0, positive 1 (+1.0E0) is returned.
otherwise the least (closest to negative infinity) xs:double value that is not less than $arg and that is equal to a mathematical integer is returned.

for xs:decimal

the least (closest to negative infinity) xs:decimal value that is not less than $arg and that has no fractional part is returned.

for xs:integer $arg is returned.
*/
class Ceiling extends OXMLFunction {

        public String getFunctionName() {
                return "ceiling";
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

        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) throws XQException {
                OXMLSequence result = context.createSequence();

                // An empty argument gives an empty sequence, although getReturnType says zero or
                // one.
                OXMLItem i= FNUtil.getEmptyOrSingleItem(arg);
                if (i != null) {
                        OXMLItem resultItem= context.createItem();
                        int primType = i.getPrimitiveType();
                        OXMLSequenceType retType = OXMLSequenceType.getConstantType(1, primType);
                        // Primitive types not listed here leave the result empty.
                        switch (primType) {
                        // floating point types
                        case 3:
                        case 4:
                                // Math.ceil keeps NaN and the infinities, and gives -0.0 for input
                                // between -1 and 0, e.g. -0.5 becomes -0.0.
                                resultItem.setDouble(retType, Math.ceil(i.getDouble()));
                                result.appendItem(resultItem);
                                break;
                        // decimal and integer types
                        case 5:
                        case 22:
                                // An in-range value is returned as an int unchanged, with no
                                // rounding applied.
                                if (i.withinRange()) {
                                        resultItem.setInt(retType, i.getInt());
                                        result.appendItem(resultItem);
                                        break;
                                }
                                // Values out of range round toward positive infinity, e.g. 10.5
                                // becomes 11 and -10.5 becomes -10.
                                resultItem.setDecimal(retType,
                                        i.getDecimal().setScale(0, BigDecimal.ROUND_CEILING));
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
