/*
 * Registers a function named input that takes no arguments. Its return type, its argument types
 * and both invoke overloads return null without reading the context or the arguments.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Input
  extends OXMLFunction
{
  public String getFunctionName()
  {
    return "input";
  }

  public int getNumberArgs()
  {
    return 0;
  }

  public OXMLSequenceType getReturnType()
  {
    return null;
  }

  public OXMLSequenceType getArgType(int index)
  {
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context)
  {
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences) {
    return null;
  }
}
