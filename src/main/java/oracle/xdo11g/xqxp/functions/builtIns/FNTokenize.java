/*
 * Implements tokenize: the input string is split on a regular expression, and each piece becomes
 * one string item of the result. The two-argument path uses String.split with no flags. The
 * three-argument path turns the flags string into Pattern compile flags with getFlag before
 * splitting. Both paths map an empty input to the empty sequence. They raise FORG0005 for an empty
 * pattern and FORX0002 for a malformed one.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class FNTokenize extends FNPatternMatch
{
  /**
   * When true the declared arity is 3, otherwise 2; invoke dispatches on the actual array length
   * instead.
   */
  boolean hasFlag;

  FNTokenize(boolean hasFlag)
  {
    super();
    this.hasFlag = hasFlag;
  }

  public String getFunctionName()
  {
    return "tokenize";
  }

  public int getNumberArgs()
  {
    if (hasFlag)
      return 3;
    else
      return 2;
  }

  public OXMLSequenceType getReturnType()
  {
    return OXMLSequenceType.getConstantType(3, 1);
  }

  public OXMLSequenceType getArgType(int i)
  {
    if (i == 0)
      return OXMLSequenceType.getConstantType(2, 1);
    else if (i == 1 || (i == 2 && hasFlag))
    {
      return OXMLSequenceType.getConstantType( 1, 1);
    }
    else
      return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence is,
                             OXMLSequence ps) throws XQException
  {
    OXMLSequence oseq = ctx.createSequence();
    OXMLItem item = FNUtil.getEmptyOrSingleItem(is);
    OXMLItem pattern = FNUtil.getEmptyOrSingleItem(ps);
    String si = "";
    // An empty input sequence is read as "", which then gives an empty result.
    if (item != null)
      si = item.getString();

    if (pattern == null)
      throw new XQException("FORG0005");
    try
    {
      String regex = pattern.getString();
      // String.split compiles the pattern with no flags; the limit -1 keeps trailing empty
      // strings, so "a,b,," split on "," gives "a", "b", "" and "". An empty input gives the
      // empty sequence.
      String[] res = si.split(regex, -1);
      // "".split returns one empty string, so this replacement is needed to return no items
      // instead of one empty token.
      if (si.length() == 0)
        res = new String[0];
      OXMLItem ni = null;
      // A match at the very start keeps a leading empty token, so ",a" split on "," gives "" and
      // "a"; each token becomes its own item.
      for (int i = 0; i < res.length; i++)
      {
        ni = ctx.createItem();
        ni.setString(getReturnType(), res[i]);
        oseq.appendItem(ni);
      }
    }
    catch (PatternSyntaxException e)
    {
      throw new XQException("FORX0002");
    }

    return oseq;
  }


  /*
   * FORX0002 if a syntax error is found in $pattern.
   * FORG0005 if $pattern or $flags is empty.
   */
  public OXMLSequence invoke(OXMLFunctionContext ctx,
                             OXMLSequence[] param) throws XQException
  {
    // Dispatches on array length: 2 goes to the flagless overload, 3 runs the flagged split here,
    // and anything else raises FORT0001.
    if (param.length == 2)
      return invoke(ctx, param[0], param[1]);
    else if (param.length == 3)
    {
      OXMLSequence oseq = ctx.createSequence();
      OXMLItem item = FNUtil.getEmptyOrSingleItem(param[0]);
      OXMLItem pattern = FNUtil.getEmptyOrSingleItem(param[1]);
      OXMLItem flag = FNUtil.getEmptyOrSingleItem(param[2]);

      String si = "";
      if (item != null)
        si = item.getString();
      
      // Unlike an empty input, an empty flags argument is an error rather than meaning no flags.
      if (pattern == null || flag == null)
        throw new XQException("FORG0005");
      try
      {
        String regex = pattern.getString();
        String f = flag.getString();
        int flags = getFlag(f);
        Pattern pt = java.util.regex.Pattern.compile( regex, flags);
        // Trailing empty strings are kept, as in the two-argument form.
        String[] res = pt.split(si, -1);
        // Pattern.split on "" also yields one empty string, so it is replaced with no tokens here
        // too.
        if (si.length() == 0)
          res = new String[0];
        OXMLItem ni = null;
        for (int i = 0; i < res.length; i++)
        {
          ni = ctx.createItem();
          ni.setString(getReturnType(), res[i]);
          oseq.appendItem(ni);
        }
      }
      catch (PatternSyntaxException e)
      {
        throw new XQException("FORX0002");
      }
      return oseq;
    }
    else
      throw new XQException("FORT0001");
  }
}
