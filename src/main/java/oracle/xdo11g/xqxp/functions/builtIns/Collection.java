/*
 * Registers fn:collection with one argument, and both its return type and argument types are
 * reported as null. The array form checks that exactly one argument was passed, then delegates to
 * the single-sequence form.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

/**
 * fn:collection($arg as xs:string?) as node()*
 *
 * Not supported: invoking it always returns null.
 */
	
class Collection extends OXMLFunction {

        public String getFunctionName() {
                return "collection";
        }

        public int getNumberArgs() {
                return 1;
        }

        public OXMLSequenceType getReturnType() {
                return null;
        }

        public OXMLSequenceType getArgType(int i) {
                return null;
        }

        /**
         * This yields null rather than an empty sequence and declares no XQException, so every
         * caller receives null whatever the argument.
         */
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) {
                return null;
        }

        /**
         * Any count other than one raises FORT0001 before delegation.
         */
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
                if (args.length != 1) {
                        throw new XQException("FORT0001");
                }

                return invoke(context, args[0]);
        }

}
