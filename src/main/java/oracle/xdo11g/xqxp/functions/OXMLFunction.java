/*
 * Base type for every XQuery function the engine can call. Subclasses report their name, arity,
 * return type and per-argument types. The four invoke overloads (argument array, none, one, two)
 * all raise FORT0001 by default, so a subclass overrides only the forms it supports, and a call
 * that reaches any other form fails.
 */
package oracle.xdo11g.xqxp.functions;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;

public abstract class OXMLFunction {
        public abstract String getFunctionName();
        public abstract int getNumberArgs();
        public abstract OXMLSequenceType getReturnType();
        public abstract OXMLSequenceType getArgType(int argIndex);
        /**
         * Built-ins override this array form to check the argument count and then dispatch to
         * their fixed-arity overload.
         */
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args) throws XQException {
                throw new XQException("FORT0001");
        }
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg) throws XQException {
                throw new XQException("FORT0001");
        }
        public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence arg1, OXMLSequence arg2) throws XQException {
                throw new XQException("FORT0001");
        }
        public OXMLSequence invoke(OXMLFunctionContext context) throws XQException {
                throw new XQException("FORT0001");
        }
}
