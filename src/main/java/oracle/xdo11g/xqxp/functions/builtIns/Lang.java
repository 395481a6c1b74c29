/*
 * Implements lang with one or two arguments. It tests whether the xml:lang attribute found for a
 * node equals the test language, or starts with it followed by a hyphen, ignoring case, and
 * returns the answer as one boolean item. The one-argument form uses the context item, which must
 * be present and a node. The two-argument form takes the node from its second argument.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

import java.util.Locale;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLItem;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xqxp.functions.OXMLFunctionContext;

class Lang
  extends OXMLFunction
{
  /**
   * Argument count fixed at construction; the array form of invoke requires exactly this many
   * sequences.
   */
  private int numParams;

  Lang(int numParams)
  {
    this.numParams = numParams;
  }

  public String getFunctionName() {
    return "lang";
  }

  public int getNumberArgs() {
    return this.numParams;
  }

  public OXMLSequenceType getReturnType() {
    return OXMLSequenceType.TBOOLEAN;
  }

  public OXMLSequenceType getArgType(int index) {
    if (index == 0) {
      return OXMLSequenceType.TSTRING_ZERO_OR_ONE;
    }
    if (index == 1) {
      return OXMLSequenceType.NODE_ONE;
    }
    return null;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence sequence)
    throws XQException
  {
    OXMLItem contextItem = context.getContextItem();
    if (contextItem == null) {
      throw new XQException("FONC0001");
    }
    if (!FNUtil.isNode(contextItem)) {
      throw new XQException("FOTY0011");
    }
    return lang(context, sequence, contextItem);
  }

  private OXMLSequence lang(OXMLFunctionContext context, OXMLSequence sequence, OXMLItem nodeItem) throws XQException
  {
    boolean matches = false;

    String nodeLang = null; String langAttribute = null;
    langAttribute = FNUtil.recGetAttribute(nodeItem.getNode(), "http://www.w3.org/XML/1998/namespace", "lang");

    // Both sides are upper-cased with Locale.ROOT, so the comparison ignores case without
    // depending on the default locale.
    nodeLang = langAttribute == null ? null : langAttribute.toUpperCase(Locale.ROOT);

    OXMLItem testLangItem = FNUtil.getEmptyOrSingleItem(sequence);

    String testLang = testLangItem == null ? "" : testLangItem.getString().toUpperCase(Locale.ROOT);

    // A missing attribute never matches. With xml:lang en-US, test en becomes EN and matches
    // through EN-, while test e does not match. An empty test sequence becomes "" and matches only
    // an empty attribute or one that starts with a hyphen.
    matches = (nodeLang != null) && ((nodeLang.equals(testLang)) || (nodeLang.startsWith(testLang + '-')));

    OXMLSequence result = context.createSequence();
    OXMLItem resultItem = context.createItem();
    resultItem.setBoolean(OXMLSequenceType.TBOOLEAN, matches);
    result.appendItem(resultItem);
    return result;
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence sequence, OXMLSequence nodeSequence) throws XQException
  {
    OXMLItem nodeItem = FNUtil.getSingleItem(nodeSequence);
    return lang(context, sequence, nodeItem);
  }

  public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] sequences)
    throws XQException
  {
    if ((sequences == null) || (sequences.length != this.numParams)) {
      throw new XQException("FORT0001");
    }

    return this.numParams == 1 ? invoke(context, sequences[0]) : invoke(context, sequences[0], sequences[1]);
  }
}
