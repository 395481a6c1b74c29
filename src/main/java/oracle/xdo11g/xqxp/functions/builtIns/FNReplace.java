/*
 * Implements the replace function with Java regular expressions. invoke checks the argument count
 * against hasFlag, turns an optional fourth argument into Pattern compile flags with getFlag,
 * compiles the pattern and replaces every match in the input string. An empty input is treated as
 * "". An empty pattern or replacement raises FORG0005, and a malformed pattern raises FORX0002.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class FNReplace extends FNPatternMatch
{
  /**
   * Set at construction. When true the arity is 4, otherwise 3, and invoke rejects any other array
   * length.
   */
  boolean hasFlag;

  FNReplace(boolean hasFlag)
  {
    super();
    this.hasFlag = hasFlag;
  }

  public String getFunctionName()
  {
    return "replace";
  }

  public int getNumberArgs()
  {
    if (hasFlag)
      return 4;
    else
      return 3;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.getConstantType(1, 1);
  }

  public OXMLSequenceType getArgType(int i)
  {
    if (i == 0)
      return OXMLSequenceType.getConstantType(2, 1);
    else if (i > 2 && !(i == 3 && hasFlag))
    {
      return null;
    }
    else
      return OXMLSequenceType.getConstantType(1, 1);
  }

  /*
   * FORX0002 if a syntax error is found in $pattern.
   * FORG0005 if $pattern or $replacement is empty.
   */
  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence[] params) throws XQException
  {
    if (!(params.length == 3 && !hasFlag || params.length == 4 && hasFlag))
      throw new XQException("FORT0001");

    int flag = 0;
    // An empty flags argument leaves flag at 0, so the pattern compiles with default matching.
    if (params.length == 4)
    {
      OXMLItem fg = FNUtil.getEmptyOrSingleItem(params[3]);
      if (fg != null)
        flag = getFlag(fg.getString());
    }

    OXMLSequence oseq = ctx.createSequence();
    OXMLItem item = FNUtil.getEmptyOrSingleItem(params[0]);
    OXMLItem pattern = FNUtil.getEmptyOrSingleItem(params[1]);
    OXMLItem rep = FNUtil.getEmptyOrSingleItem(params[2]);

    String si = "";
    if (item != null)
      si = item.getString();

    if (pattern == null || rep == null)
      throw new XQException("FORG0005");

    try
    {
      String regex = pattern.getString();
      Pattern pt = java.util.regex.Pattern.compile(regex, flag);
      Matcher matcher = pt.matcher(si);
      // The replacement follows Matcher rules, so $0 inserts the whole match and a backslash
      // escapes the next character; for input "abc", pattern "b" and replacement "[$0]" the result
      // is "a[b]c".
      String res = matcher.replaceAll(rep.getString());
      OXMLItem ni = ctx.createItem();
      ni.setString(getReturnType(), res);
      oseq.appendItem(ni);
    }
    catch (PatternSyntaxException e)
    {
      throw new XQException("FORX0002");
    }

    return oseq;
  }
}
