/*
 * Implements the XSLT number instruction, which counts source nodes or evaluates a value and
 * writes the result as formatted text. setAttribute records the attributes and compiles the count
 * and from patterns, the value expression and the attribute value templates. startContent builds a
 * locale-aware DecimalFormat from lang. On each processAction the format string is parsed into
 * m_vecFormats, a flat list of type tags each followed by its parameters, plus prefix, postfix and
 * separators. Counts are then taken by value or by level single, any or multiple, and rendered by
 * getCountString. All of this lives in instance fields, so processAction is synchronized.
 */
package oracle.xdo11g.xslt;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Node;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xpath.XPathAxis;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;

/**
 *
 * The <code>XSLNumber</code> is the wrapper class of XSL Transformation
 * Node Type of "Number".
 *
 */
class XSLNumber extends XSLNode implements XSLConstants
{

  /**
   * Values of the level attribute; processAction compares m_strLevel to these with equals, and any
   * other value is counted as single.
   */
  private final static String SINGLE="single";
  private final static String MULTIPLE="multiple";
  private final static String ANY="any";

  /**
   * Values of letter-value; alphabetic reads letter tokens as plain letter sequences, while
   * traditional first tries to read them as roman numerals.
   */
  private final static String ALPHABETIC="alphabetic";
  private final static String TRADITIONAL="traditional";

  /**
   * Attribute local names; setAttribute compares them by reference, so it relies on the caller
   * passing interned names.
   */
  private final static String LEVEL="level";
  private final static String COUNT="count";
  private final static String FROM="from";
  private final static String VALUE="value";
  private final static String FORMAT="format";
  private final static String LANG="lang";
  private final static String LETTER_VALUE="letter-value";
  private final static String GROUPING_SEPARATOR="grouping-separator";
  private final static String GROUPING_SIZE="grouping-size";



  /**
   * Null m_strCount means processAction builds a count pattern from the context node's name on
   * every call.
   */
  String m_strValue = null;
  String m_strCount = null;
  String m_strFrom = null;
  /**
   * m_blnIsMul is set only when level is multiple; it selects parseFormatStringMul and makes each
   * rendered count carry a separator.
   */
  String m_strLevel = SINGLE;
  boolean m_blnIsMul = false;

  /**
   * Remember the last format tag, pad width and start value read, so that counts beyond the parsed
   * tokens reuse the last decimal token.
   */
  int m_intLastPadLen;
  String m_strLastFormatStartValue;
  Integer m_objLastIntCurFor;

  /**
   * Separator reused when there are more counts than separators.
   */
  String m_strLastSep = "";

  String m_strLang = null;
  /**
   * When no format template is set, processAction resets m_strFormat to m_strFormat_tmp, so the
   * effective format is "1".
   */
  String m_strFormat = "1";
  String m_strFormat_tmp = "1";

  /**
   * Set by setAttribute; any value other than alphabetic is stored as traditional.
   */
  String m_strLetterValue = TRADITIONAL;
  String m_strLetterValue_tmp = TRADITIONAL;

  String m_strGroupingSeparator = null;
  String m_strGroupingSize = null;

  /**
   * Templates evaluated against the context on each processAction, since their values may depend
   * on the current node.
   */
  AttrValueTmpl m_avtFormat;
  AttrValueTmpl m_avtGroupingSeparator;
  AttrValueTmpl m_avtGroupingSize;

  /**
   * Created in startContent from lang; processAction creates a default-locale one if it is still
   * null.
   */
  DecimalFormat  m_dfDecimalFormat;

  /**
   * When the value expression is present its rounded result is formatted and no nodes are counted.
   */
  XSLExprBase     m_stringValue  = null;
  /**
   * Anchor type and name are taken from the pattern so matchCountPattern can reject nodes by type
   * and name before the full match; -1 means no anchor.
   */
  XSLExprBase     m_countPattern = null;

  int             m_intCountAnchorType = -1;
  String[]        m_countAnchorName    = new String[2];
  String          m_countAnchorLocalName     = null;
  String          m_countAnchorNamespace     = null;

  /**
   * Null means counting is not bounded by a from node.
   */
  XSLExprBase     m_fromPattern = null;

  int             m_intFromAnchorType = -1;
  String[]        m_fromAnchorName    = new String[2];
  String          m_fromAnchorLocalName     = null;
  String          m_fromAnchorNamespace     = null;


  /**
   * Tags in m_vecFormats: DEC_FORMAT is followed by a leading-zero count and a start integer, the
   * four others by their start token string.
   */
  private final static Integer DEC_FORMAT = new Integer(1);
  private final static Integer ALU_FORMAT = new Integer(2);
  private final static Integer ALL_FORMAT = new Integer(3);
  private final static Integer RMU_FORMAT = new Integer(4);
  private final static Integer RML_FORMAT = new Integer(5);

  /**
   * m_vecSeparators holds the punctuation runs between tokens for level multiple; m_vecFormats is
   * the flat tag-and-parameter list.
   */
  Vector m_vecSeparators;
  FastVector m_vecFormats;

  /**
   * Read position in m_vecFormats, advanced by getCountStringSglAny; prefix and postfix wrap the
   * whole output, not each count.
   */
  int m_intFormatsCurPtr = 0;
  String m_strPrefix = "";
  String m_strPostfix = "";

  /**
   * Returns the index of the first letter or digit, storing any leading punctuation as
   * m_strPrefix; for "(1)" the prefix is "(" and 1 is returned. A string with no letter or digit
   * gets the default token and -1.
   */
  private int getFormatPrefix(char[] charFormat, int strLen) throws XSLException
  {
    int i=0;

    // Only a leading non-alphanumeric starts the scan; otherwise i stays 0 and m_strPrefix is left
    // as it was.
    if (!(Character.isLetterOrDigit(charFormat[i])))
    {
      for (i=0; i<strLen; i++)
      {
        if (Character.isLetterOrDigit(charFormat[i]))
          break;
      }

      m_strPrefix = new String (charFormat, 0, i);
    }

    if (i == strLen)
    {
      addDefaultElement();
      return -1;
    }

    return i;
  }

  /**
   * Scans back for the last letter or digit; trailing punctuation becomes m_strPostfix and the
   * length shrinks to exclude it, so "1)" with length 2 gives postfix ")" and returns 1.
   */
  private int getFormatPostfix(char[] charFormat, int strLen) throws XSLException
  {
    int i=strLen-1;

    for (; i>=0; i--)
    {
      if (Character.isLetterOrDigit(charFormat[i]))
        break;
    }

    if (i != (strLen - 1))
    {
      m_strPostfix = new String (charFormat, i+1, strLen - i -1);
      strLen = i+1;
    }

    return strLen;
  }

  /**
   * Any non-digit makes the token fall back to the default decimal token, so "1a" formats like
   * "1".
   */
  private boolean isPureDigits(char[] charFormat, int strLen) throws XSLException
  {
    for (int i=0; i<strLen; i++)
    {
      if (!Character.isDigit(charFormat[i]))
      {
        addDefaultElement();
        return false;
      }
    }
    return true;
  }

  /**
   * Appends a decimal token: the tag, the number of leading zeros and the start value. For "001"
   * that is DEC_FORMAT, 2, 1, which later pads counts to width 3.
   */
  private void getFormatDigits(char[] charFormat, int digitLen) throws XSLException
  {
    String strNum;
    if (!isPureDigits(charFormat, digitLen))
      return;

    int i=0;
    int intPadNum = 0;

    // count the leading zeros.
    for (; i<digitLen; i++)
    {
      if (charFormat[i] == '0')
      {
        intPadNum++;
      }
      else
      {
        break;
      }
    }

    // With no leading zeros the whole array is the number, which holds because callers pass an
    // array sized exactly to the token.
    if (i == 0)
      strNum = new String(charFormat);
    else
      strNum = new String(charFormat, i, digitLen-intPadNum);

    m_vecFormats.addElement(DEC_FORMAT);
    m_vecFormats.addElement(new Integer(intPadNum));
    m_vecFormats.addElement(new Integer(strNum));
  }

  /**
   * Appends the same entries as a format of "1": decimal, no padding, start 1.
   */
  private void addDefaultElement() throws XSLException
  {
    m_vecFormats.addElement(DEC_FORMAT);
    m_vecFormats.addElement(new Integer(0));
    m_vecFormats.addElement(new Integer(1));
  }

  /**
   * The caller has already checked the first char is A-Z; the rest must be too (codes 65 to 90) or
   * the default token is used. The token itself is kept as the start value, so "C" starts counting
   * at 3.
   */
  private void processAlpPureUpperLetters(char[] charFormat, int digitLen)  throws XSLException
  {
    for (int i = 1; i<digitLen; i++)
    {
      if (charFormat[i] <= 64 || charFormat[i] >= 91)
      {
        addDefaultElement();
        return;
      }
    }
    String strAlphNum = new String(charFormat);

    m_vecFormats.addElement(ALU_FORMAT);
    m_vecFormats.addElement(strAlphNum);
  }

  /**
   * Lowercase twin of processAlpPureUpperLetters, using codes 97 to 122 and tag ALL_FORMAT.
   */
  private void processAlpPureLowerLetters(char[] charFormat, int digitLen) throws XSLException
  {
    for (int i = 1; i<digitLen; i++)
    {
      if (charFormat[i] <= 96 || charFormat[i] >= 123)
      {
        addDefaultElement();
        return;
      }
    }
    String strAlphNum = new String(charFormat);

    m_vecFormats.addElement(ALL_FORMAT);
    m_vecFormats.addElement(strAlphNum);
  }

  /**
   * A token whose remaining chars are all in the lowercase roman set becomes a roman token; any
   * other char sends the whole token to the lowercase alphabetic check instead.
   */
  private void processRomanPureLowerNumbers(char[] charFormat, int digitLen) throws XSLException
  {
    for (int i = 1; i<digitLen; i++)
    {
      if (charFormat[i] != 'i' && charFormat[i] != 'v' && charFormat[i] != 'x' && charFormat[i] != 'l' &&
        charFormat[i] != 'c' && charFormat[i] != 'd' && charFormat[i] != 'm' && charFormat[i] != 'p')
      {
        processAlpPureLowerLetters(charFormat, digitLen);
        return;
      }
    }
    String strAlphNum = new String(charFormat);

    m_vecFormats.addElement(RML_FORMAT);
    m_vecFormats.addElement(strAlphNum);
  }

  /**
   * Uppercase twin: non-roman chars fall back to uppercase alphabetic parsing.
   */
  private void processRomanPureUpperNumbers(char[] charFormat, int digitLen) throws XSLException
  {
    for (int i = 1; i<digitLen; i++)
    {
      if (charFormat[i] != 'I' && charFormat[i] != 'V' && charFormat[i] != 'X' && charFormat[i] != 'L' &&
        charFormat[i] != 'C' && charFormat[i] != 'D' && charFormat[i] != 'M' && charFormat[i] != 'P')
      {
        processAlpPureUpperLetters(charFormat, digitLen);
        return;
      }
    }
    String strAlphNum = new String(charFormat);

    m_vecFormats.addElement(RMU_FORMAT);
    m_vecFormats.addElement(strAlphNum);
  }

  /**
   * Rebuilds m_vecFormats from scratch on every call; a null or empty format yields just the
   * default token.
   */
  private void parseFormatString(String strFormat) throws XSLException
  {
    m_vecFormats = new FastVector(); // setting an empty one

    if ((strFormat == null) || (strFormat.length() == 0))
    {
      // doDecimalFormat
      addDefaultElement();
      return;
    }

    char[] charFormat = strFormat.toCharArray();

    int strLen = strFormat.length();


    if (!m_blnIsMul) // single, any.
    {
      parseFormatStringSglAny(charFormat, strLen);
    }
    else // is multiple
    {
      parseFormatStringMul(charFormat, strLen);
    }
  }

  /**
   * Splits the format into alternating alphanumeric tokens and punctuation runs. Each token is
   * parsed by parseFormatStringSglAny and each run is stored as a separator. For "1.a." the tokens
   * are "1" and "a" and the separators "." and ".", so counts [2,3] render as "2.c.".
   */
  private void parseFormatStringMul(char[] charFormat, int strLen) throws XSLException
  {
    m_vecSeparators = new Vector(5, 5);

    int i=0;
    String strPre="";
    String strCur="";
    char chPre = charFormat[i++];
    char chCur;
    boolean blnHasInitPre = false;

    if (Character.isLetterOrDigit(chPre))
    {
      strPre += chPre;
    }
    else
    {
      strCur += chPre;
      blnHasInitPre = true;
    }

    while (i<strLen)
    {
      chCur = charFormat[i++];

      // chPre and chCur decide whether a token or a run continues or a boundary is crossed; at a
      // boundary the finished piece is flushed.
      if (Character.isLetterOrDigit(chPre) && Character.isLetterOrDigit(chCur))
      {
        strPre += chCur;
      }
      else if (Character.isLetterOrDigit(chPre) && !Character.isLetterOrDigit(chCur))
      {

        parseFormatStringSglAny(strPre.toCharArray(), strPre.length());
        strPre = "";
        strCur = String.valueOf(chCur);
      }
      else if (!Character.isLetterOrDigit(chPre) && !Character.isLetterOrDigit(chCur))
      {
        strCur += chCur;
      }
      else if (!Character.isLetterOrDigit(chPre) && Character.isLetterOrDigit(chCur))
      {
        m_vecSeparators.addElement(strCur);
        strCur = "";
        strPre = String.valueOf(chCur);
      }
      chPre = chCur;
    }

    // Reference comparison works here because the only empty value these strings ever hold is the
    // literal itself.
    if (strPre != "")
      parseFormatStringSglAny(strPre.toCharArray(), strPre.length());

    if (strCur != "")
      m_vecSeparators.addElement(strCur);

    // A leading punctuation run is the prefix, not a separator; removing it keeps separator i
    // aligned to follow count i.
    if (blnHasInitPre)
    {
      m_strPrefix =  m_vecSeparators.elementAt(0).toString();
      m_vecSeparators.removeElementAt(0);
    }
  }

  /**
   * Strips prefix and postfix, then classifies the token by its first char. Digits give a decimal
   * token. With letter-value alphabetic, A-Z or a-z give letter tokens. Otherwise roman letters
   * give roman tokens, other ASCII letters give letter tokens, and anything else gives the
   * default. For "[a]" the prefix is "[", the token "a" and the postfix "]".
   */
  private void parseFormatStringSglAny(char[] charFormat, int strLen) throws XSLException
  {
    int i=0;

    // Fetch prefix and revise len or return.
    i = getFormatPrefix(charFormat, strLen);
    if (i == -1)// That means all the items has processed.
      return;
    // Drop the prefix chars so the copy starts at the first letter or digit.
    strLen = strLen - i;
    char[] charFormatNew = new char[strLen];
    System.arraycopy(charFormat, i, charFormatNew, 0, strLen);

    // Fetch postfix and revise len.
    strLen = getFormatPostfix(charFormatNew, strLen);

    i = 0; // internal.
    char[] charFormatAft = new char[strLen];
    System.arraycopy(charFormatNew, 0, charFormatAft, 0, strLen);

    // Start the real parser format.
    if (Character.isDigit(charFormatAft[i]))
    {
      getFormatDigits(charFormatAft, strLen);
    }
    else if (m_strLetterValue.equals(ALPHABETIC))
    {
      char chCur = charFormatAft[i];
      if (chCur > 64 && chCur < 91)
      {
        processAlpPureUpperLetters(charFormatAft, strLen);
      }
      else if (chCur > 96 && chCur < 123)
      {
        processAlpPureLowerLetters(charFormatAft, strLen);
      }
      else
      {
        addDefaultElement();
      }
    }
    else // 'traditional' is default if other value.
    {
      // Under traditional, "x" is read as roman ten, not as the letter x; only letters outside the
      // roman set reach the alphabetic branch.
      char chCurOne = charFormatAft[i];
      char chCur = charFormatAft[i];
      if (chCurOne == 'i' || chCurOne == 'v' || chCurOne == 'x' || chCurOne == 'l' ||
        chCurOne == 'c' || chCurOne == 'd' || chCurOne == 'm' || chCurOne == 'p')
      {
        processRomanPureLowerNumbers(charFormatAft, strLen);
      }
      else if (chCurOne == 'I' || chCurOne == 'V' || chCurOne == 'X' || chCurOne == 'L' ||
        chCurOne == 'C' || chCurOne == 'D' || chCurOne == 'M' || chCurOne == 'P')
      {
        processRomanPureUpperNumbers(charFormatAft, strLen);
      }
      else
      {
        if (chCur > 64 && chCur < 91)
        {
          processAlpPureUpperLetters(charFormatAft, strLen);
        }
        else if (chCur > 96 && chCur < 123)
        {
          processAlpPureLowerLetters(charFormatAft, strLen);
        }
        else
        {
          addDefaultElement();
        }
      }
    }
  }


  // Constructor
  XSLNumber(XSLStylesheet xsl) throws XSLException
  {
    super(xsl);
    elementType = 3;
  }


  /**
   * Climbs from the context node through element ancestors, keeping those that match count and
   * stopping after checking the first that matches from. A from node that also matches count is
   * kept, since count is tested first. Then, outermost first, each kept node is numbered by
   * counting itself and its preceding matching element siblings. The third matching item in the
   * second matching chapter gives [2,3].
   */
  private int[] getMultiCnt(XSLTContext xslc) throws  XSLException, XQException
  {
    FastVector  ancestor = new FastVector();
    XMLNode  contextNode = xslc.getContextNode();

    // Collect the ancestors (and the node itself) matching the count pattern,
    // stopping at the first one matching the from pattern.

    while (contextNode != null && contextNode.getNodeType() == Node.ELEMENT_NODE)
    {
      // Ancestors

      if (matchCountPattern(contextNode, -1000.0F, xslc) != null)
      {
        ancestor.addElement(contextNode);
      }

      if (m_fromPattern != null)
      {
        if (matchFromPattern(contextNode, -1000.0F, xslc) != null)
          break;
      }
      contextNode = (XMLNode)contextNode.getParentNode();
    }

    int len = ancestor.size();

    int[] lenArray = new int[len];
    XMLNode siblingNode;


    // i walks the collected list backwards while j fills lenArray forwards, so the outermost
    // ancestor's number comes first.
    for (int i = len - 1, j = 0; i>= 0; i--, j++ )
    {
      lenArray[j] = 0;
      siblingNode = (XMLNode)ancestor.elementAt(i);
      while (siblingNode != null)
      {
        if (matchCountPattern(siblingNode, -1000.0F, xslc) != null && siblingNode.getNodeType() == Node.ELEMENT_NODE)
          lenArray[j]++;

        siblingNode = (XMLNode)siblingNode.getPreviousSibling();
      }
    }

    return lenArray;
  }


  /**
   * Climbs to the nearest ancestor-or-self matching count, also halting at a from match or a
   * non-element. It then counts that node and its preceding siblings that are matching elements.
   * If the climb ends on a null or non-element node, the result is 0.
   */
  private int getSingleCnt(XSLTContext xslc) throws  XSLException, XQException
  {
    XMLNode contextNode = xslc.getContextNode();

    while (contextNode != null &&
      contextNode.getNodeType() == Node.ELEMENT_NODE &&
      (m_fromPattern == null || matchFromPattern(contextNode, -1000.0F, xslc) == null) &&
      matchCountPattern(contextNode, -1000.0F, xslc) == null)
    {
      contextNode = (XMLNode)contextNode.getParentNode();
    }

    int len = 0;
    while (contextNode != null)
    {
      if (matchCountPattern(contextNode, -1000.0F, xslc) != null && contextNode.getNodeType() == Node.ELEMENT_NODE)
        len++;

      contextNode = (XMLNode)contextNode.getPreviousSibling();
    }

    return len;
  }

  /**
   * Counts the context node and each node returned in turn by XPathAxis.getProceedingNode that
   * matches count, until null or a node matching from, which is not counted. Unlike the other
   * levels there is no element-type check here.
   */
  private int getAnyCnt(XSLTContext xslc) throws  XSLException, XQException
  {
    XMLNode contextNode = xslc.getContextNode();
    int len = 0;


    while (contextNode != null &&
        (m_fromPattern == null || matchFromPattern(contextNode, -1000.0F, xslc) == null))
    {
      if (matchCountPattern(contextNode, -1000.0F, xslc) != null)
        len++;

      contextNode = XPathAxis.getProceedingNode(contextNode);
    }

    return len;
  }

  /**
   * Reads letters as a base-26 number with no zero digit, a=1 to z=26, case ignored; "AB" is
   * 1*26+2 = 28.
   */
  private int alphaToNum(String str) throws XSLException
  {
    char[] c = str.toLowerCase().toCharArray();
    int length = c.length;
    int result = 0;

    for (int i=0; i<length; i++)
    {
      result = 26 * result + (c[i] - 96);
    }
    return result;
  }

  /**
   * Inverse of alphaToNum in uppercase. A remainder of 0 becomes Z with a borrow: 52 gives
   * remainder 0, so Z, then 2-1 = 1 gives A, for "AZ". Values below 1 give "". Characters are
   * filled from the end of a 256-char buffer.
   */
  private static String numToAlpha(int num) throws XSLException
  {
    char[] chars = new char[256];
    int i = chars.length - 1;

    while (num > 26)
    {
      int result = num % 26;
      num = num / 26;
      if (result == 0)
      {
        result = 26;
        num --;
      }
      chars[i--] = (char)(64 +result);
    }

    if (num < 1)
      return "";

    chars[i--] = (char)(64 +num);

    return new String(chars, i+1, chars.length - i - 1);
  }

  /**
   * Converts each decimal digit separately, most significant first, with j as its power of ten:
   * 1994 gives M, CM, XC, IV, for "MCMXCIV". Zero digits add nothing, so 0 gives "".
   */
  private static String numToRoman(int num) throws XSLException
  {
    String strOrg = Integer.toString(num);
    String strResult = "";
    char[] chars = strOrg.toCharArray();
    int strLen = strOrg.length();
    int i=0;
    int j=strLen-1;

    for(; i<strLen; i++)
    {
      char ch = chars[i];
      strResult = strResult + singleNumToRoman(ch, j);
      j--;
    }
    return strResult;
  }

  /**
   * Builds one digit from the one, five and ten symbols of level j, using the usual subtractive
   * forms for 4 and 9.
   */
  private static String singleNumToRoman(char ch, int j) throws XSLException
  {
    int iCur = ch - '0';
    String num = "";

    switch (iCur)
    {
      case 1:// "I":
      {
        num += saveRomanOne(j);
        break;
      }
      case 2:// "II":
      {
        num = num + saveRomanOne(j);
        num = num + saveRomanOne(j);
        break;
      }
      case 3:// "III":
      {
        num += saveRomanOne(j);
        num += saveRomanOne(j);
        num += saveRomanOne(j);
        break;
      }
      case 4:// "IV":
      {
        num += saveRomanOne(j);
        num += saveRomanFive(j);
        break;
      }
      case 5:// "V":
      {
        num += saveRomanFive(j);
        break;
      }
      case 6:// "VI":
      {
        num += saveRomanFive(j);
        num += saveRomanOne(j);
        break;
      }
      case 7:// "VII":
      {
        num += saveRomanFive(j);
        num += saveRomanOne(j);
        num += saveRomanOne(j);
        break;
      }
      case 8:// "VIII":
      {
        num += saveRomanFive(j);
        num += saveRomanOne(j);
        num += saveRomanOne(j);
        num += saveRomanOne(j);
        break;
      }
      case 9:// "IX":
      {
        num += saveRomanOne(j);
        num += saveRomanTen(j);
        break;
      }
      default:
        break;
    }
    return num;
  }

  /**
   * Symbol for one unit at power of ten level: I, X, C, M, then parenthesized and bracketed forms
   * for levels 4 to 9; higher levels give "".
   */
  private static String saveRomanOne(int level) throws XSLException
  {
    String strOne = "";

    switch (level)
    {
      case 0:
      {
        strOne = "I";
        break;
      }
      case 1:
      {
        strOne = "X";
        break;
      }
      case 2:
      {
        strOne = "C";
        break;
      }
      case 3:
      {
        strOne = "M";
        break;
      }
      case 4:
      {
        strOne = "(X)";
        break;
      }
      case 5:
      {
        strOne = "(C)";
        break;
      }
      case 6:
      {
        strOne = "(M)";
        break;
      }
      case 7:
      {
        strOne = "[X]";
        break;
      }
      case 8:
      {
        strOne = "[C]";
        break;
      }
      case 9:
      {
        strOne = "[M]";
        break;
      }
    }
    return strOne;
  }

  /**
   * Symbol for five units at level: V, L, D, then parenthesized and bracketed forms up to level 8;
   * higher levels give "".
   */
  private static String saveRomanFive(int level) throws XSLException
  {
    String strFive = "";

    switch (level)
    {
      case 0:
      {
        strFive = "V";
        break;
      }
      case 1:
      {
        strFive = "L";
        break;
      }
      case 2:
      {
        strFive = "D";
        break;
      }
      case 3:
      {
        strFive = "(V)";
        break;
      }
      case 4:
      {
        strFive = "(L)";
        break;
      }
      case 5:
      {
        strFive = "(D)";
        break;
      }
      case 6:
      {
        strFive = "[V]";
        break;
      }
      case 7:
      {
        strFive = "[L]";
        break;
      }
      case 8:
      {
        strFive = "[D]";
        break;
      }
    }
    return strFive;
  }

  /**
   * Ten at one level is one at the next, so a 9 at level 0 is "I" plus "X".
   */
  private static String saveRomanTen(int level) throws XSLException
  {
    return saveRomanOne(level+1);
  }



  // Just for Letter-value traditional.
   private static int romanToNum(String strOrg) throws XSLException
   {
     // Reads an uppercase roman start token, pairing values two at a time. A pair whose second
     // value is larger adds the difference and clears the stack; otherwise the first value is
     // added and the second stays on the stack for the next comparison. "XIV" is 10, then the
     // leftover pair 1 and 5 gives 14.
     char[] chars = strOrg.toCharArray();
     int strLen = strOrg.length();

     if (strLen == 1)
       return romanToNumSingle(chars[0]);

     int i=0;
     int j=0;
     int[] iaNumbers = new int[strLen];
     int iResult = 0;
     for (; j<strLen; j++)
     {
       iaNumbers[j] = romanToNumSingle(chars[j]);
     }

     Stack numStack = new Stack();

     while (i<strLen)
     {
       int iPre = iaNumbers[i];


       numStack.push(new Integer(iPre));

       // An odd final value stays on the stack for terminateStackRoman.
       if (++i==strLen)
         break;

       int iCur = iaNumbers[i];
       numStack.push(new Integer(iCur));

       int iOne = Integer.parseInt(numStack.pop().toString());
       int iTwo = Integer.parseInt(numStack.pop().toString());


       if (iOne > iTwo)
       {
         iResult = iResult + iOne - iTwo;
         numStack.removeAllElements();
       }
       else
       {
         numStack.push(new Integer(iOne));
         iResult += iTwo;
       }

       // For next comparison.
       ++i;
     }

     // Leftover stacked values still need to be added after the loop.
     iResult = terminateStackRoman(numStack, iResult);

     return iResult;
   }

   /**
    * Adds what romanToNum left on the stack: a pair is subtractive if the top is larger, so 1 then
    * 5 adds 4; a single value is added; more values are simply summed.
    */
   private static int terminateStackRoman(Stack numStack, int result) throws XSLException
   {
     int iResult = result;
     int size = numStack.size();

     if (size == 0)
       return iResult;

     if (size == 2)// should fetch two elements then go on.
     {
       int iOne = Integer.parseInt(numStack.pop().toString());
       int iTwo = Integer.parseInt(numStack.pop().toString());

       if (iOne > iTwo)
       {
         iResult += iOne -iTwo;
       }
       else
       {
         iResult = iResult + iTwo + iOne;
       }
     }
     else if (size == 1)
     {
       iResult += Integer.parseInt(numStack.pop().toString());
     }
     else
     {
       while (!numStack.isEmpty())
       {
         iResult += Integer.parseInt(numStack.pop().toString());
       }
     }

     return iResult;
   }

  /**
   * Maps an uppercase roman letter to its value; any other char, including 'P', counts as 1.
   */
  private static int romanToNumSingle(char ch) throws XSLException
  {
    int iCur;

    switch (ch)
    {
      case 'I':
      {
        iCur = 1;
        break;
      }
      case 'V':
      {
        iCur = 5;
        break;
      }
      case 'X':
      {
        iCur = 10;
        break;
      }
      case 'L':
      {
        iCur = 50;
        break;
      }
      case 'C':
      {
        iCur = 100;
        break;
      }
      case 'D':
      {
        iCur = 500;
        break;
      }
      case 'M':
      {
        iCur = 1000;
        break;
      }
      default:
      {
        iCur = 1;
        break;
      }
    }

    return iCur;
  }


  /**
   * A single count uses the first token and separator; several counts go through
   * getCountStringMul, which steps through the tokens.
   */
  private String getCountString(int[] lenArray) throws XSLException
  {
    // Format the counts according to the parsed format and wrap them in prefix and postfix.
    String strResult="";
    String strFormat;
    int len = lenArray.length;

    if (len == 1)
    {
      strFormat = getCountStringSglAny(lenArray[0], 0, 0);
    }
    else // is Multiple
    {
      strFormat = getCountStringMul(lenArray, len);

    }

    strResult = m_strPrefix + strFormat + m_strPostfix;

    return strResult;
  }

  /**
   * Resets the read pointer, then each count consumes the next token and takes separator i after
   * it.
   */
  private String getCountStringMul(int[] lenArray, int len) throws XSLException
  {
    String strResult = "";

    m_intFormatsCurPtr = 0;

    for (int i=0; i<len; i++)
    {
      strResult += getCountStringSglAny(lenArray[i], m_intFormatsCurPtr, i);
    }

    return strResult;
  }

  /**
   * Renders one count with the token at curFormatPtr, or with the last tag used if the list is
   * exhausted. For format "1." and counts [2,3], the second count reuses decimal, pad 0 and start
   * 1, giving "2.3.".
   */
  private String getCountStringSglAny(int len, int curFormatPtr, int curSepPtr) throws XSLException
  {
    String strResult = "";
    int iCurPadded=0;
    String strNum="";
    String strLastNum = "";

    int lenSize = m_vecFormats.size();
    int j=curFormatPtr;


    Integer objFormat;
    int intCurPadLen=0;
    String strCurFormatStartValue;
    if (j<lenSize)
    {
      objFormat = (Integer)m_vecFormats.elementAt(j++);
      m_objLastIntCurFor = objFormat;
    }
    else
    {
      objFormat = m_objLastIntCurFor;
    }

    // START PROCESSING DECFORMAT.
    if (objFormat.equals(DEC_FORMAT))
    {
      m_dfDecimalFormat.format((0));
      // The count goes through the locale-aware formatter, so padding is measured on its formatted
      // text.
      String strNumLen = m_dfDecimalFormat.format(len);

      if (j<lenSize)
      {
        intCurPadLen = ((Integer)m_vecFormats.elementAt(j++)).intValue();
        m_intLastPadLen = intCurPadLen;
      }
      else
      {
        intCurPadLen = m_intLastPadLen;
      }

      // The stored value counts leading zeros, so the width is one more: "001" gives width 3, and
      // 7 becomes "007".
      if (intCurPadLen > 0)
      {
        intCurPadLen = intCurPadLen + 1;

        strNum = strNumLen;

        int intStrLenLen = strNum.length();

        if (intStrLenLen < intCurPadLen)
        {
          int iCurNeedPad = intCurPadLen - intStrLenLen;
          int k=0;
          while (k < iCurNeedPad)
          {
            strNum = "0" + strNum;
            k++;
          }
        }
      }
      else
      {
        strNum = strNumLen;
      }

      if (j<lenSize)
      {
        strCurFormatStartValue = m_vecFormats.elementAt(j++).toString();
        m_strLastFormatStartValue = strCurFormatStartValue;
      }
      else
      {
        strCurFormatStartValue = m_strLastFormatStartValue;
      }

      // A start value other than 1 shifts the count: format "5" with count 3 gives 5+3-1 = 7.
      if (!strCurFormatStartValue.equals("1"))
      {
        int iStart = Integer.valueOf(strCurFormatStartValue).intValue();
        iStart += Integer.valueOf(strNum).intValue();
        strNum = String.valueOf(iStart - 1);
      }

      strResult += strNum;
    }
    // END PROCESSING DECFORMAT.
    else if (objFormat.equals(ALU_FORMAT))
    {
      String strNumLen = m_dfDecimalFormat.format(len);
      String strCurFormatStartLened = m_vecFormats.elementAt(j++).toString();

      // Start token "C" (3) with count 2 gives 3+2-1 = 4, "D"; with "A" the count maps directly,
      // so 28 gives "AB".
      if (!strCurFormatStartLened.equals("A"))
      {
        int iStart = alphaToNum(strCurFormatStartLened);
        iStart = iStart + Integer.valueOf(strNumLen).intValue() - 1;
        strResult += numToAlpha(iStart);
      }
      else
      {
        strResult += numToAlpha(len);
      }
    }
    else if (objFormat.equals(ALL_FORMAT))
    {
      String strNumLen = m_dfDecimalFormat.format(len);
      String strCurFormatStartLened = m_vecFormats.elementAt(j++).toString();

      // Same offset arithmetic as the uppercase case, with the letters lowercased afterwards.
      if (!strCurFormatStartLened.equals("a"))
      {
        int iStart = alphaToNum(strCurFormatStartLened);
        iStart = iStart + Integer.valueOf(strNumLen).intValue() - 1;
        strResult += numToAlpha(iStart).toLowerCase();
      }
      else
      {
        strResult += numToAlpha(len).toLowerCase();
      }
    }
    else if (objFormat.equals(RMU_FORMAT))
    {
      String strNumLen = m_dfDecimalFormat.format(len);
      String strCurFormatStartLened = m_vecFormats.elementAt(j++).toString();

      // Start token "V" with count 2 gives 5+2-1 = 6, "VI".
      if (!strCurFormatStartLened.equals("I"))
      {
        int iStart = romanToNum(strCurFormatStartLened);
        iStart = iStart + Integer.valueOf(strNumLen).intValue() - 1;
        strResult += numToRoman(iStart);
      }
      else
      {
        strResult += numToRoman(len);
      }
    }
    else if (objFormat.equals(RML_FORMAT))
    {
      String strNumLen = m_dfDecimalFormat.format(len);
      String strCurFormatStartLened = m_vecFormats.elementAt(j++).toString();

      if (!strCurFormatStartLened.equals("i"))
      {
        // Uppercased first because romanToNumSingle knows only uppercase letters; the result is
        // lowercased back.
        int iStart = romanToNum(strCurFormatStartLened.toUpperCase());
        iStart = iStart + Integer.valueOf(strNumLen).intValue() - 1;
        strResult += numToRoman(iStart).toLowerCase();
      }
      else
      {
        strResult += numToRoman(len).toLowerCase();
      }
    }

    // For level multiple every count is followed by the separator of its position, or by the last
    // one used once the separators run out.
    if (m_blnIsMul)
    {
      String strCurSep;
      if (curSepPtr < m_vecSeparators.size())
      {
        strCurSep = m_vecSeparators.elementAt(curSepPtr).toString();
        m_strLastSep = strCurSep;
      }
      else
      {
        strCurSep = m_strLastSep;
      }
      strResult += strCurSep;
    }

    // Stored so the next count in getCountStringMul reads the following token.
    this.m_intFormatsCurPtr = j;

    return strResult;
  }

  /**
   * Derived from its parent class to process it self.
   *
   * @param xslc <code>XSLT Context</code> contains all the context objects.
   * @throws  XSLException on processing errors.
   */
  public synchronized void processAction(XSLTContext xslc) throws XSLException, XQException
  {
    boolean DebugMode = xslc.isInDebugMode();



    if (DebugMode)
    {
      addJDWPDataBefore(xslc, this, "number", "", (byte)-1);
    }

    // step 1
    setContextBaseURL(xslc);
    setDefaultCollation(xslc);
    XSLEventHandler eh = xslc.getEventHandler();
    XMLNode    xn = xslc.getContextNode();

    // Fallback for when startContent has not created the formatter.
    if (m_dfDecimalFormat == null)
    {
      m_dfDecimalFormat = (DecimalFormat)NumberFormat.getInstance();
      m_dfDecimalFormat.setGroupingUsed(false);
    }

    // Set the Grouping Used accordingly.
    if (m_avtGroupingSeparator != null || m_avtGroupingSize != null)
    {
      m_dfDecimalFormat.setGroupingUsed(true);
    }
    else
    {
      m_dfDecimalFormat.setGroupingUsed(false);
    }

    // For those can be changed dynamically while the processing is looping.
    if (m_strFormat == null || m_strFormat == "")
    {
      // do nothing.
    }
    else if (m_avtFormat == null)
    {
      m_strFormat = m_strFormat_tmp;
    }
    else
    {
      // The format template is re-evaluated on every call, since its value may depend on the
      // context node.
      m_strFormat = m_avtFormat.getValue(xslc);
    }

    // Parsing must precede rendering, as it rebuilds m_vecFormats and sets the prefix, postfix and
    // separators that getCountString reads.
    parseFormatString(m_strFormat);

    if (m_avtGroupingSeparator != null) // not default, null, empty
    {
      // Only the first char of the evaluated separator is used; an empty value makes charAt throw.
      m_strGroupingSeparator = m_avtGroupingSeparator.getValue(xslc);
      DecimalFormatSymbols dfs = m_dfDecimalFormat.getDecimalFormatSymbols();
      dfs.setGroupingSeparator(m_strGroupingSeparator.charAt(0));
      m_dfDecimalFormat.setDecimalFormatSymbols(dfs);
    }

    if (m_avtGroupingSize != null)
    {
      m_strGroupingSize = m_avtGroupingSize.getValue(xslc);
      // A non-numeric grouping size makes parseInt throw NumberFormatException.
      m_dfDecimalFormat.setGroupingSize(Integer.parseInt(m_strGroupingSize));
    }


    int[] lenValue;
    if (m_stringValue != null)
    {
      lenValue = new int[1];

      m_stringValue.evaluate(xslc); // may throw exception.

      // The value is rounded with rint, which sends halves to the even neighbour, so 2.5 becomes 2
      // and 3.5 becomes 4.
      lenValue[0] = (int)java.lang.Math.rint(XPathSequence.getNumberValue(xslc.popExprValue()));
    }
    else
    {
      if (m_strCount == null)
      {
        // Without a count attribute, the pattern is rebuilt from the current node's name on every
        // call, and its anchor data is refreshed too.
        m_countPattern = XSLExprBase.createPattern(xn.getNodeName(), this, false, xss);
        m_intCountAnchorType = m_countPattern.getAnchorType();

        m_countPattern.getAnchorName(m_countAnchorName);
        m_countAnchorNamespace = m_countAnchorName[0];
        m_countAnchorLocalName = m_countAnchorName[1];
      }

      // START count processing.
      if (m_strLevel.equals(MULTIPLE))
      {
        lenValue = getMultiCnt(xslc);
      }
      else if (m_strLevel.equals(ANY))
      {
        lenValue = new int[1];
        lenValue[0] += getAnyCnt(xslc);
      }
      else // default is SINGLE
      {
        lenValue = new int[1];
        lenValue[0] = getSingleCnt(xslc);
      }
      // END count processing.
    }
    // STEP 3.
    eh.characters(getCountString(lenValue), false);

    if (DebugMode)
    {
      addJDWPDataAfter(this, (byte)-1, xslc.getJDWPContentHandler());
    }
  }


  /**
   * Handle the Attribute. There is a special attribute definition here.
   * Internal value is Interned here to speed up.
   *
   * @param namespace java.lang.String - namespace of the <xsl:*> element's attribute
   * @param prefix - prefix of the <xsl:*> element's attribute
   * @param localName java.lang.String - attribute name of the <xsl:*> element's attribute
   * @param value java.lang.String - value of </xsl:*> element's attribute
   * @throws  XSLException on errors creating the expressions or patterns.
   */
  public void setAttribute(String namespace, String prefix, String localName, String value) throws XSLException, XQException
  {

    // Only attributes in no namespace are handled, and only these are passed on to the superclass.
    if (namespace == "")
    {
      value = value.intern();

      if ( localName == VALUE)
      {
        m_strValue = value;
        m_stringValue = XSLExprBase.createExpression(m_strValue, this, xss);
      }
      else if (localName == LEVEL)
      {
        // Any level other than multiple leaves m_blnIsMul false.
        m_strLevel = value;

        if (m_strLevel.equals(MULTIPLE))
          m_blnIsMul = true;
      }
      else if (localName == COUNT)
      {
        m_strCount = value;
        // Compiled once here; the anchor type and name are cached for the fast rejection in
        // matchCountPattern.
        m_countPattern = XSLExprBase.createPattern(m_strCount, this, false, xss);
        m_intCountAnchorType = m_countPattern.getAnchorType();

        m_countPattern.getAnchorName(m_countAnchorName);
        m_countAnchorNamespace = m_countAnchorName[0];
        m_countAnchorLocalName = m_countAnchorName[1];
      }
      else if (localName == FROM)
      {
        m_strFrom = value;
        // Compiled once here; its anchor data feeds the fast rejection in matchFromPattern.
        m_fromPattern = XSLExprBase.createPattern(m_strFrom, this, false, xss);
        m_intFromAnchorType = m_fromPattern.getAnchorType();

        m_fromPattern.getAnchorName(m_fromAnchorName);
        m_fromAnchorNamespace = m_fromAnchorName[0];
        m_fromAnchorLocalName = m_fromAnchorName[1];
      }
      else if (localName == LANG)
      {
        m_strLang = value;
      }
      else // other attribute values.
      {
        if (localName == FORMAT)
        {
          // Kept as a template and evaluated in processAction, not parsed here.
          m_avtFormat = new AttrValueTmpl(value, this);
        }
        else if (localName == LETTER_VALUE)
        {
          // Unrecognized letter-value values fall back to traditional.
          if (value.equals(TRADITIONAL))
          {
            m_strLetterValue = TRADITIONAL;
          }
          else if (value.equals(ALPHABETIC))
          {
            m_strLetterValue = ALPHABETIC;
          }
          else
          {
            // default
            m_strLetterValue = TRADITIONAL;
          }
        }
        else if (localName == GROUPING_SEPARATOR)
        {
          m_avtGroupingSeparator = new AttrValueTmpl(value, this);
        }
        else if (localName == GROUPING_SIZE)
        {
          m_avtGroupingSize = new AttrValueTmpl(value, this);
        }
      }

      // let the parent process every attribute as well.
      super.setAttribute(namespace, prefix, localName, value);
    }
  }

  /**
   * Derived from its parent class for initialization.
   *
   * @throws  XSLException on initialization errors.
   */
  public void startContent() throws XSLException
  {
    // Only a five-char lang with an underscore at index 2 builds a locale, so "de_de" gives
    // Locale("de","DE"); any other form, including "en", uses the default locale.
    Locale locale = null;
    // First process Lang, if there is one
    if (m_strLang == null)
    {
      locale = Locale.getDefault();
    }
    else if (m_strLang.length() == 5 && // 2 chars represent the language, 2 represent the country and one underscore.
      m_strLang.indexOf('_') == 2)
    {
      String language = m_strLang.substring(0,2).toLowerCase();
      String country = m_strLang.substring(3).toUpperCase();

      locale = new Locale(language, country);
    }

    if (locale == null)
      locale = Locale.getDefault();

    // Formatter and symbols both come from the chosen locale, so digits and grouping follow it.
    m_dfDecimalFormat = (DecimalFormat)NumberFormat.getInstance(locale);
    DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
    // Replace a non-ASCII grouping separator of the locale with '.'.
    if (dfs.getGroupingSeparator() > 127)
    {
      dfs.setGroupingSeparator('.');
    }
    m_dfDecimalFormat.setDecimalFormatSymbols(dfs);
  }

  /*****
   * forward multiple matchFromPattern to one matchFromPattern. <br>
   * @param theNode XMLNode - item to be matched.
   * @param priority float - default priority of match.
   * @param xslc XSLTContext - XSL Transformation Context
   * @return XSLExprBase
   * @throws XSLException - system exception defines
   * @throws XQException on XQuery errors.
   *
   * When this method is called, a return value of null indicates that the theNode doesn't match to this
   * pattern. If any valid XSLExprBase object is returned by this method call instead,
   * it indicates the node match this pattern, that non-null object give the priority of the matching,
   * which can be used to determine which one of the matching nodes will be imported, in circumstances
   * when one node are matched to more than one patterns.
   *
   * @ see XMLNode
   * @ see XSLTContext
   * <br>
   * <br>
   */
  XSLExprBase matchFromPattern(XMLNode theNode, float priority, XSLTContext xslc) throws XSLException, XQException
  {
    // make the early decision by anchor type and name

    if (m_intFromAnchorType != -1)
    {

      // The anchor check only rejects early: a node whose type differs, or whose local name and
      // namespace differ from a namespaced anchor, returns null without running the full pattern.
      if (m_intFromAnchorType != theNode.getNodeType())
        return null;
      else if (m_fromAnchorNamespace != null)
      {
        if (theNode.getNodeType() == Node.ELEMENT_NODE)
        {
          XMLElement element = (XMLElement)theNode;
          if (!m_fromAnchorLocalName.equals(element.getNodeLocalName()) ||
            !m_fromAnchorNamespace.equals(element.getNamespace()))
            return null;
        }
        else if (theNode.getNodeType() == Node.ATTRIBUTE_NODE)
        {
          XMLAttr attr = (XMLAttr)theNode;
          if (!m_fromAnchorLocalName.equals(attr.getNodeLocalName()) ||
            !m_fromAnchorNamespace.equals(attr.getNamespace()))
            return null;
        }
        else if (!theNode.getNodeName().equals(m_fromAnchorLocalName))
          return null;
      }
    }

    // Nodes that pass the anchor check are decided by the full pattern; the counting methods pass
    // priority -1000.0F and only test the result for null.
    return (m_fromPattern.matchPattern(theNode, priority, xslc));
  }

  /*****
   * matchCountPattern pattern. <br>
   * @param theNode XMLNode - item to be matched.
   * @param priority float - default priority of match.
   * @param xslc XSLTContext - XSL Transformation Context
   * @return XSLExprBase
   * @throws XSLException - system exception defines
   * @throws XQException on XQuery errors.
   *
   * When this method is called, a return value of null indicates that the theNode doesn't match to this
   * pattern. If any valid XSLExprBase object is returned by this method call instead,
   * it indicates the node match this pattern, that non-null object give the priority of the matching,
   * which can be used to determine which one of the matching nodes will be imported, in circumstances
   * when one node are matched to more than one patterns.
   *
   * @ see XMLNode
   * @ see XSLTContext
   * <br>
   * <br>
   */
  XSLExprBase matchCountPattern(XMLNode theNode, float priority, XSLTContext xslc) throws XSLException, XQException
  {
    // make the early decision by anchor type and name

    if (m_intCountAnchorType != -1)
    {

      // Same early rejection as matchFromPattern, using the count anchor fields set by
      // setAttribute or processAction.
      if (m_intCountAnchorType != theNode.getNodeType())
        return null;
      else if (m_countAnchorNamespace != null)
      {
        if (theNode.getNodeType() == Node.ELEMENT_NODE)
        {
          XMLElement element = (XMLElement)theNode;
          if (!m_countAnchorLocalName.equals(element.getNodeLocalName()) ||
            !m_countAnchorNamespace.equals(element.getNamespace()))
            return null;
        }
        else if (theNode.getNodeType() == Node.ATTRIBUTE_NODE)
        {
          XMLAttr attr = (XMLAttr)theNode;
          if (!m_countAnchorLocalName.equals(attr.getNodeLocalName()) ||
            !m_countAnchorNamespace.equals(attr.getNamespace()))
            return null;
        }
        else if (!theNode.getNodeName().equals(m_countAnchorLocalName))
          return null;
      }
    }

    // The full count pattern makes the final decision for nodes that pass the anchor check.
    return (m_countPattern.matchPattern(theNode, priority, xslc));
  }
}
