/*
 * Splits an XPath/XSLT expression into tokens one at a time, using a state machine in which the
 * current state decides how the next characters are read. nextToken skips whitespace and (: ... :)
 * comments. It then hands off to the scanner for the current state, which sets curToken and, for
 * some tokens, subToken, name, namespace or value, and returns the state to use for the following
 * token. Accessors such as getLocalName or getOperator return those fields only while curToken is
 * one of the codes they accept, so a caller must read them right after the matching nextToken or
 * peekToken. Kind tests save the state to resume on a stack and restore it at their closing
 * parenthesis, prefixes are resolved through the NSResolver, and the static tables map keywords to
 * codes.
 */
package oracle.xdo11g.xpath;

import java.util.Hashtable;

import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.functions.OXMLFunction;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLFunction;
import oracle.xdo11g.xslt.XSLNode;
import oracle.xdo11g.xslt.XSLStylesheet;

/**
 * Tokenizer for XPath / XSLT expression strings.
 */
public class XSLParseString implements XSLExprConstants
{
  /**
   * Expression characters; end is always the full array length, so a non-zero offset only moves
   * where scanning starts.
   */
  private char[] expr;
  /**
   * Index of the next unread character; each scanner advances it past what it consumes.
   */
  private int pos;
  private int end;
  /**
   * Value of pos before whitespace was skipped for the last scanned token, so getCurrentToken
   * returns that token together with any leading whitespace.
   */
  private int prevpos;
  /**
   * Code of the last token. It is reset to -2 before each scan, and -2 remains when a scanner
   * matches nothing; nextToken returns -1 at end of input.
   */
  private int curToken;
  /**
   * Second code set alongside curToken by some scanners, either fixed or taken from the lookup
   * tables; the get...Type accessors hand it out only for their own curToken value.
   */
  private int subToken;
  private String namespace;
  private String name;
  private String value;
  /**
   * True when curToken holds a token already scanned but not yet consumed; nextToken then returns
   * it without scanning again.
   */
  private boolean peeked;
  /**
   * State used for the next scan, one of the constants below; each scanner returns the state that
   * follows it.
   */
  private int state;
  private String exprString;
  private boolean pattern;
  private boolean varRestricted;
  /**
   * States saved on entering a kind test and restored by popState at its closing ')'; a nested
   * element( or schema-element( pushes again.
   */
  private FastVector stateStack;
  /**
   * Set only through setCompatibilityFlags; version is compared with 20 when a prefixed function
   * call is classified.
   */
  int version;
  boolean bkwdCompFlag;
  boolean fwdCompFlag;
  /**
   * May be null, in which case no user-defined function lookup is made for prefixed calls.
   */
  XSLStylesheet xss;
  /**
   * Resolves prefixes. It is also the source of functions when it is a JXPathContext and of the
   * default namespace when it is an XSLNode.
   */
  NSResolver nsr;

  /**
   * OPERATOR is entered after a complete operand, so there '*', '-' and words such as div are read
   * as operators; in DEFAULT the same '*' is a name test and '-' gets a different code.
   */
  static final int DEFAULT    = 1;
  static final int OPERATOR   = 2;
  static final int QNAME      = 3;
  static final int SEQTYPE    = 4;
  static final int VARNAME    = 5;
  static final int KINDTEST   = 6;
  static final int KINDTESTPI = 7;

  XSLParseString (String expr, NSResolver nsr, XSLStylesheet xss)
  {
    this (expr.toCharArray (), 0, nsr, xss);
  }

  /**
   * Starts in DEFAULT state at offset; exprString keeps the text from offset to the end for error
   * messages.
   */
  public XSLParseString (char [] expr, int offset, NSResolver nsr,
                      XSLStylesheet xss)
  {
    this.expr = expr;
    this.pos = offset;
    this.prevpos = offset;
    this.end = expr.length;
    this.nsr = nsr;
    this.xss = xss;
    this.state = DEFAULT;
    this.pattern = false;
    this.varRestricted = false;
    this.exprString = new String (expr, offset, end - offset);

    stateStack = new FastVector ();
  }

  void setPattern (boolean pattern)
  {
    this.pattern = pattern;
  }

  boolean isPattern ()
  {
    return (this.pattern);
  }

  void setVarRestricted (boolean varRestricted)
  {
    this.varRestricted = varRestricted;
  }

  boolean isVarRestricted ()
  {
    return (this.varRestricted);
  }

  boolean isCachingExpr ()
  {
    return (false);
  }

  XSLStylesheet getStylesheet ()
  {
    return xss;
  }

  /**
   * Only a resolver that is a JXPathContext can supply functions; with any other resolver the
   * result is null.
   */
  OXMLFunction getFunction (String namespace, String name, int numArgs)
  {
      if (this.nsr instanceof JXPathContext) {
          return ((JXPathContext)this.nsr).getFunction (namespace, name, numArgs);
      }
      else {
          return null;
      }
  }

  /**
   * Returns <code>true</code> if the next token is the token argument,
   * <code>false</code> otherwise.
   */

  boolean peekToken (int type) throws XPathException
  {
    // Scans only if no token is pending. A token of another type stays pending, but a matching
    // token is consumed (peeked becomes false), so a true result has already moved past it.
    if (!peeked)
      curToken = nextToken ();

    peeked = (type != curToken);
    return (!peeked);
  }

  /**
   * Leaves the scanned token pending, so the next nextToken returns the same code.
   */
  int peekToken () throws XPathException
  {
    if (!peeked) {
      curToken = nextToken ();
      peeked = true;
    }
    return (curToken);
  }

  /**
   * A pending peeked token is returned first. At end of input it returns -1 without changing
   * state; otherwise it clears the per-token fields so that accessors never see values left from
   * an earlier token.
   */
  public int nextToken () throws XPathException
  {
    if (peeked) {
      peeked = false;
      return (curToken);
    }

    prevpos = pos;
    skipWhitespaceAndComment ();
    if (pos >= end)
      return (-1);

    name = null;
    namespace = null;
    value = null;
    curToken = subToken = -2;

    // The state returned by the scanner replaces the current one; for example '$' in DEFAULT
    // returns VARNAME, so the next call reads the variable name.
    switch (state) {
      case DEFAULT:
        state = parseDefaultState ();
        break;
      case OPERATOR:
        state = parseOperatorState ();
        break;
      case QNAME:
        state = parseQNameState ();
        break;
      case SEQTYPE:
        state = parseSeqTypeState ();
        break;
      case VARNAME:
        state = parseVarNameState ();
        break;
      case KINDTEST:
        state = parseKindTestState ();
        break;
      case KINDTESTPI:
        state = parseKindTestForPIState ();
        break;
    }

    return (curToken);
  }

  String getNamespace ()
  {
    // Codes 110, 112, 113, 114 and 120 are the ones the scanners set after reading a name or
    // prefix:name, so only they carry a namespace and local name.
    if ((curToken == 113) || (curToken == 110) ||
        (curToken == 112) || (curToken == 114) ||
        (curToken == 120))
      return (namespace);
    else
      return (null);
  }

  String getLocalName ()
  {
    if ((curToken == 113) || (curToken == 110) ||
        (curToken == 112) || (curToken == 114) ||
        (curToken == 120))
      return (name);
    else
      return (null);
  }

  /**
   * Code 118 is set only in KINDTESTPI, when the argument of processing-instruction() is a bare
   * name.
   */
  String getNCName ()
  {
    if (curToken == 118)
      return (name);
    else
      return (null);
  }

  /**
   * For code 113 the subtoken is 600, 601 or 602, chosen in parseDefaultState from the namespace
   * and the stylesheet's user-defined functions.
   */
  int getFunctionType ()
  {
    if (curToken == 113)
      return (subToken);
    else
      return (-2);
  }

  int getOperator ()
  {
    if ((curToken == 100) || (curToken == 101) ||
        (curToken == 103) || (curToken == 104) || (curToken == 105))
      return (subToken);
    else
      return (-2);
  }

  int getLiteralType ()
  {
    if (curToken == 109)
      return (subToken);
    else
      return (-2);
  }

  String getLiteralValue ()
  {
    if (curToken == 109)
      return (value);
    else
      return (null);
  }

  int getNodeTest ()
  {
    if (curToken == 110)
      return (subToken);
    else
      return (-2);
  }

  int getKindTest ()
  {
    if (curToken == 117)
      return (subToken);
    else
      return (-2);
  }

  int getAxisType ()
  {
    if (curToken == 111)
      return (subToken);
    else
      return (-2);
  }

  int getItemType ()
  {
    if (curToken == 114)
      return (subToken);
    else
      return (-2);
  }

  int getOccurIndicator ()
  {
    if (curToken == 115)
      return (subToken);
    else
      return (-2);
  }

  /**
   * Returns -2 for an unknown key, the same value used for 'no match' throughout, so callers test
   * against -2 rather than null.
   */
  int lookUp (String key, Hashtable table)
  {
    Integer val = (Integer)table.get (key);
    if (val != null)
      return ((int)val);
    else
      return (-2);
  }

  /**
   * After a peeked token this still returns that token's text, because the pending return does not
   * move pos or prevpos.
   */
  String getCurrentToken () throws XPathException
  {
    return (new String (expr, prevpos, pos - prevpos));
  }

  public int getCurrentPosition ()
  {
    return (pos);
  }

  String getExprString ()
  {
    return (exprString);
  }

  public void setCompatibilityFlags (int version, boolean bkwd, boolean fwd)
  {
    this.version = version;
    this.bkwdCompFlag = bkwd;
    this.fwdCompFlag = fwd;
  }

  int getXSLTVersion ()
  {
    return (this.version);
  }

  boolean isBackwardCompatibilityMode ()
  {
    return (this.bkwdCompFlag);
  }

  boolean isForwardCompatibilityMode ()
  {
    return (this.fwdCompFlag);
  }

  /**
   * Scans where an operand may start. Single characters are tried first, then numbers, then a name
   * whose meaning depends on what follows it (::, :, (, $ or a second word). It returns OPERATOR
   * after a complete operand such as a literal, name test or ')', and DEFAULT after anything that
   * must be followed by an operand.
   */
  private int parseDefaultState () throws XPathException
  {
    switch (expr[pos]) {

      // '.5' is read as a number. For '..', scanNumericLiteral sees only one character consumed,
      // restores pos and returns false; pos++ then gives code 3, and the second '.' turns it into
      // 4.
      case '.':
       if (!scanNumericLiteral ()) {
        pos++;
        curToken = 3;
        if (isChar ('.'))
          curToken = 4;
       }
       return (OPERATOR);

      case '(':
        pos++;
        curToken = 25;
        return (DEFAULT);

      case ')':
        pos++;
        curToken = 26;
        return (OPERATOR);

      case ']':
        pos++;
        curToken = 28;
        return (OPERATOR);

      case '}':
        pos++;
        curToken = 30;
        return (DEFAULT);

      case '/':
        pos++;
        curToken = 5;
        if (isChar ('/'))
          curToken = 6;
        return (DEFAULT);

      // '@' is the abbreviated attribute axis, so it gets the same 111/503 codes that
      // 'attribute::' gets from axisnames.
      case '@':
        pos++;
        curToken = 111;
        subToken = 503;
        return (DEFAULT);

      case '?':
        pos++;
        curToken = 115;
        subToken = 722;
        return (DEFAULT);

      case '$':
        pos++;
        curToken = 7;
        return (VARNAME);

      // In this state a sign gets code 104, while parseOperatorState gives the same characters
      // code 100.
      case '-':
        pos++;
        curToken = 104;
        subToken = 201;
        return (DEFAULT);

      case '+':
        pos++;
        curToken = 104;
        subToken = 200;
        return (DEFAULT);

      // A bare '*' is a wildcard name test (450); '*:local' keeps namespace '*', reads the local
      // name and changes the subtoken to 452.
      case '*':
        pos++;
        namespace = "*";
        name = "*";
        curToken = 110;
        subToken = 450;
        if (isChar (':')) {
          name = scanNCName ();
          subToken = 452;
        }
        return (OPERATOR);

      // scanLiteral stores the text without its quotes in value.
      case '"':
        pos++;
        curToken = 109;
        subToken = 303;
        scanLiteral ('"');
        return (OPERATOR);

      case '\'':
        pos++;
        curToken = 109;
        subToken = 303;
        scanLiteral ('\'');
        return (OPERATOR);
    }

    // Only a digit gets this far as a number; a name character makes scanNumericLiteral return
    // false without consuming anything.
    if (scanNumericLiteral ())
      return (OPERATOR);

    // scanNCName throws 1013 if the character cannot start a name, so any character not handled
    // above ends in that error.
    String ncname = scanNCName ();
    skipWhitespaceAndComment ();
    // Whitespace is skipped before the ':' test, so 'child ::' is accepted; a second ':' makes the
    // name an axis looked up in axisnames, giving -2 for an unknown axis.
    if (isChar (':')) {
      if (isChar (':')) {
        curToken = 111;
        subToken = lookUp (ncname, axisnames);
        return (DEFAULT);
      }

      // One ':' makes a prefixed name; if the prefix does not resolve through nsr, error 1008 is
      // raised with the prefix.
      skipWhitespaceAndComment ();
      namespace = nsr.resolveNamespacePrefix (ncname);
      if ((namespace != "") && (namespace != null)) {
        if (isChar ('*')) {
          name = "*";
          curToken = 110;
          subToken = 453;
          return (OPERATOR);
        }

        name = scanNCName ();
        skipWhitespaceAndComment ();
        // '(' after prefix:name makes a function call (113). With a stylesheet, version 20 or more
        // and a pooled user-defined function, the subtoken is 602, except that node-set in the
        // Java extension namespace gets 602 only when the function's override flag is set, else
        // 601. Without such a function, the XPath functions and XML Schema namespaces give 600 and
        // any other namespace gives 601.
        if (isChar ('(')) {
          XSLFunction fun = null;
          if (xss != null) {
            try {
              fun = xss.getUserDefinedFunctionFromPool (namespace, name);
            }
            catch (XSLException foe) {
              // An XSLException from the pool lookup is rethrown as an XPathException carrying the
              // same message.
              throw new XPathException (foe.getMessage ());
            }
          }

          if ((xss != null) && (version >= 20) && (fun != null)) {
            if (name.equals ("node-set") && namespace.startsWith ("http://www.oracle.com/XSL/Transform/java"))
              subToken = (fun.getOverride () ? 602 : 601);
            else
              subToken = 602;
          }
          else {
            if (namespace.equals ("http://www.w3.org/2005/xpath-functions") ||
                namespace.equals ("http://www.w3.org/2001/XMLSchema"))
              subToken = 600;
            else
              subToken = 601;
          }

          curToken = 113;
          namespace = namespace.intern ();
          return (DEFAULT);
        }

        curToken = 110;
        subToken = 451;
        return (OPERATOR);
      }

      throw new XPathException (1008, ncname);
    }

    // An unprefixed name followed by '(': 'if' is a keyword, a name in kindtests starts a kind
    // test, and any other name is a function call with subtoken 600.
    if (isChar ('(')) {
      if (ncname.equals ("if")) {
        curToken = 10;
        return (DEFAULT);
      }

      subToken = lookUp (ncname, kindtests);
      if (subToken != -2) {
        curToken = 110;
        // OPERATOR is saved so that scanning resumes as after an operand once the kind test's ')'
        // is read; processing-instruction (400) uses KINDTESTPI because its argument may be a name
        // or a string.
        pushState (OPERATOR);
        if (subToken == 400)
          return (KINDTESTPI);
        else
          return (KINDTEST);
      }

      name = ncname;
      // The namespace of an unprefixed name is looked up under #xpath-default-namespace only when
      // the resolver is an XSLNode; a null result or any other resolver gives "".
      if (nsr instanceof XSLNode)
      {
        namespace = nsr.resolveNamespacePrefix ("#xpath-default-namespace");
        if (namespace == null) 
          namespace = "";
      }
      else
        namespace = "";

      curToken = 113;
      subToken = 600;

      return (DEFAULT);
    }

    // A name directly followed by '$' starts for, some or every; the '$' is consumed, and VARNAME
    // reads the variable next.
    if (isChar ('$')) {
      if (ncname.equals ("for"))
        curToken = 13;
      else if (ncname.equals ("some"))
        curToken = 14;
      else if (ncname.equals ("every"))
        curToken = 15;
      return (VARNAME);
    }

    // isNCName only looks ahead, so 'of type' read as two words gives 17 and QNAME, 'of' followed
    // by any other word raises 1900, and 'of' alone falls through to a plain name test.
    if (ncname.equals ("of") && isNCName ()) {
      ncname = scanNCName ();
      if (ncname.equals ("type")) {
        curToken = 17;
      }
      else
        throw new XPathException (1900);
      return (QNAME);
    }

    // Any other name is a name test (110/451) in the default namespace, followed by OPERATOR.
    name = ncname;
    if (nsr instanceof XSLNode)
    {
      namespace = nsr.resolveNamespacePrefix ("#xpath-default-namespace");
      if (namespace == null) 
        namespace = "";
    }
    else
      namespace = "";

    curToken = 110;
    subToken = 451;
    return (OPERATOR);
  }

  /**
   * Scans after a complete operand. Symbols become path, arithmetic or comparison codes, '*' is an
   * operator (101/202) unless ':' follows, and words are matched as keywords before the opcategory
   * and operators tables. It returns DEFAULT after anything that needs a right-hand operand.
   */
  private int parseOperatorState () throws XPathException
  {
    switch (expr[pos]) {

      // Unlike DEFAULT, '.' is not offered to scanNumericLiteral here.
      case '.':
        pos++;
        curToken = 3;
        if (isChar ('.'))
          curToken = 4;
        return (OPERATOR);

      case '(':
        pos++;
        curToken = 25;
        return (DEFAULT);

      case ')':
        pos++;
        curToken = 26;
        return (OPERATOR);

      case '[':
        pos++;
        curToken = 27;
        return (DEFAULT);

      case ']':
        pos++;
        curToken = 28;
        return (OPERATOR);

      case '}':
        pos++;
        curToken = 30;
        return (DEFAULT);

      case ',':
        pos++;
        curToken = 1;
        return (DEFAULT);

      case '/':
        pos++;
        curToken = 5;
        if (isChar ('/'))
          curToken = 6;
        return (DEFAULT);

      case '?':
        pos++;
        curToken = 115;
        subToken = 722;
        return (DEFAULT);

      case '-':
        pos++;
        curToken = 100;
        subToken = 201;
        return (DEFAULT);

      case '+':
        pos++;
        curToken = 100;
        subToken = 200;
        return (DEFAULT);

      case '=':
        pos++;
        curToken = 105;
        subToken = 216;
        return (DEFAULT);

      case '!':
        pos++;
        if (isChar ('=')) {
          curToken = 105;
          subToken = 217;
        }
        return (DEFAULT);

      // isChar consumes only on a match, so '<=' gives 219, '<<' gives 222 and a lone '<' stays
      // 218; '>' follows the same pattern.
      case '<':
        pos++;
        curToken = 105;
        subToken = 218;
        if (isChar ('='))
          subToken = 219;
        else if (isChar ('<'))
          subToken = 222;
        return (DEFAULT);

      case '>':
        pos++;
        curToken = 105;
        subToken = 220;
        if (isChar ('='))
          subToken = 221;
        else if (isChar ('>'))
          subToken = 223;
        return (DEFAULT);

      case '|':
        pos++;
        curToken = 102;
        return (DEFAULT);

      // '*:name' is still a name test and keeps OPERATOR; a bare '*' is an operator and expects an
      // operand next.
      case '*':
        pos++;
        if (isChar (':')) {
          name = scanNCName ();
          curToken = 110;
          subToken = 452;
          return (OPERATOR);
        }
        curToken = 101;
        subToken = 202;
        return (DEFAULT);

      case '$':
        pos++;
        curToken = 7;
        return (VARNAME);

      case '"':
        pos++;
        curToken = 109;
        subToken = 303;
        scanLiteral ('"');
        return (OPERATOR);

      case '\'':
        pos++;
        curToken = 109;
        subToken = 303;
        scanLiteral ('\'');
        return (OPERATOR);
    }

    if (scanNumericLiteral ())
      return (OPERATOR);

    String ncname = scanNCName ();
    if (isChar (':') && isChar ('*')) {
      name = "*";
      curToken = 110;
      subToken = 453;
      return (OPERATOR);
    }

    // Whitespace after the word is skipped, so isNCName and the '$' check look at the next real
    // character.
    skipWhitespaceAndComment ();
    if (ncname.equals ("to")) {
      curToken = 106;
      return (DEFAULT);
    }
    else if (ncname.equals ("then")) {
      curToken = 11;
      return (DEFAULT);
    }
    else if (ncname.equals ("else")) {
      curToken = 12;
      return (DEFAULT);
    }
    else if (ncname.equals ("in")) {
      curToken = 19;
      return (DEFAULT);
    }
    else if (ncname.equals ("satisfies")) {
      curToken = 16;
      return (DEFAULT);
    }
    else if (ncname.equals ("return")) {
      curToken = 24;
      return (DEFAULT);
    }
    else if (ncname.equals ("instance") && isNCName ()) {
      ncname = scanNCName ();
      if (ncname.equals ("of")) {
        curToken = 20;
        return (SEQTYPE);
      }
      else
        throw new XPathException (1900);
    }
    else if (ncname.equals ("castable") && isNCName ()) {
      ncname = scanNCName ();
      if (ncname.equals ("as")) {
        curToken = 22;
        return (SEQTYPE);
      }
      else
        throw new XPathException (1900);
    }
    else if (pos < end && expr[pos] == '$') {
      if (ncname.equals ("for")) {
        pos++;
        curToken = 13;
        return (VARNAME);
      }
      else if (ncname.equals ("some")) {
        pos++;
        curToken = 14;
        return (VARNAME);
      }
      else if (ncname.equals ("every")) {
        pos++;
        curToken = 15;
        return (VARNAME);
      }
    }

    if (ncname.equals ("of") && isNCName ()) {
      ncname = scanNCName ();
      if (ncname.equals ("type")) {
        curToken = 17;
      }
      else
        throw new XPathException (1900);
      return (QNAME);
    }
    else if (ncname.equals ("cast") && isNCName ()) {
      ncname = scanNCName ();
      if (ncname.equals ("as")) {
        curToken = 21;
      }
      else
        throw new XPathException (1900);
      return (SEQTYPE);
    }
    else if (ncname.equals ("treat") && isNCName ()) {
      ncname = scanNCName ();
      if (ncname.equals ("as")) {
        curToken = 23;
      }
      else
        throw new XPathException (1900);
      return (SEQTYPE);
    }

    // Any remaining word is looked up in both tables: 'div' gives 101/203, 'eq' gives 105/210, and
    // an unknown word gives -2 for both while still returning DEFAULT.
    curToken = lookUp (ncname, opcategory);
    subToken = lookUp (ncname, operators);
    return (DEFAULT);
  }

  /**
   * Reads the name after '$' as code 112. A prefix must resolve or error 1008 is raised, and an
   * unprefixed variable gets namespace "". It always returns OPERATOR, because a variable is a
   * complete operand.
   */
  private int parseVarNameState () throws XPathException
  {
    curToken = 112;

    String ncname = scanNCName ();
    if (isChar (':')) {
      namespace = nsr.resolveNamespacePrefix (ncname);
      if ((namespace != "") && (namespace != null))
        name = scanNCName ();
      else
        throw new XPathException (1008, ncname);
    }
    else {
      namespace = "";
      name = ncname;
    }

    return (OPERATOR);
  }

  /**
   * Entered after 'of type'. It handles '.', '..', '*' and '*:name' as DEFAULT does; for a prefix
   * followed by ':' it resolves the prefix (error 1008 if it does not resolve) and treats prefix:*
   * as a namespace wildcard (110/453). It returns OPERATOR in every case.
   */
  private int parseQNameState () throws XPathException
  {
    switch (expr[pos]) {
      case '.':
        pos++;
        curToken = 3;
        if (isChar ('.'))
          curToken = 4;
        return (OPERATOR);

      case '*':
        pos++;
        namespace = "*";
        name = "*";
        curToken = 110;
        subToken = 450;
        if (isChar (':')) {
          name = scanNCName ();
          subToken = 452;
        }
        return (OPERATOR);
    }

    String ncname = scanNCName ();
    if (isChar (':')) {
      namespace = nsr.resolveNamespacePrefix (ncname);
      if ((namespace != "") && (namespace != null)) {
        if (isChar ('*')) {
          name = "*";
          curToken = 110;
          subToken = 453;
        }
      }
      else
        throw new XPathException (1008, ncname);
    }

    return (OPERATOR);
  }

  /**
   * Reads one piece of a sequence type: an occurrence indicator, void(), item(), a kind test or a
   * type name. After item() or prefix:type it stays in SEQTYPE when '*', '+' or '?' follows, so
   * the indicator becomes the next token. Example 'xs:integer+': 'xs', ':' and 'integer' give
   * 114/711, '+' is seen, SEQTYPE is returned, and the next call gives 115/721.
   */
  private int parseSeqTypeState () throws XPathException
  {
    if (isChar ('*')) {
      curToken = 115;
      subToken = 720;
      return (OPERATOR);
    }
    else if (isChar ('+')) {
      curToken = 115;
      subToken = 721;
      return (OPERATOR);
    }
    else if (isChar ('?')) {
      curToken = 115;
      subToken = 722;
      return (OPERATOR);
    }

    String ncname = scanNCName ();
    skipWhitespaceAndComment ();
    // 'void' followed by '(' and ')', with optional whitespace between them, gives code 116.
    if (ncname.equals ("void")) {
      if (isChar ('('))
        skipWhitespaceAndComment ();

      if (isChar (')')) {
        curToken = 116;
        return (OPERATOR);
      }
    }

    if (ncname.equals ("item")) {
      if (isChar ('('))
        skipWhitespaceAndComment ();

      if (isChar (')')) {
        curToken = 114;
        subToken = 710;
        skipWhitespaceAndComment ();
        if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
          return (SEQTYPE);
        return (OPERATOR);
      }
    }
    else if (isChar ('(')) {
      // SEQTYPE is saved so that an occurrence indicator after the kind test's closing ')' is
      // still read in SEQTYPE.
      subToken = lookUp (ncname, kindtests);
      if (subToken != -2) {
        pushState (SEQTYPE);
        curToken = 117;
        if (subToken == 400)
          return (KINDTESTPI);
        else
          return (KINDTEST);
      }
    }

    if (isChar (':')) {
      namespace = nsr.resolveNamespacePrefix (ncname);
      if ((namespace != "") && (namespace != null)) {
        // A prefix bound to the XML Schema datatypes namespace is mapped to the XML Schema
        // namespace, so both prefixes name the same types.
        if (namespace.equals ("http://www.w3.org/2001/XMLSchema-datatypes"))
          namespace = "http://www.w3.org/2001/XMLSchema";
        name = scanNCName ();
        curToken = 114;
        subToken = 711;
        skipWhitespaceAndComment ();
        if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
          return (SEQTYPE);
        return (OPERATOR);
      }
      else
        throw new XPathException (1008, ncname);
    }

    // An unprefixed type name takes the default namespace in the same way as in parseDefaultState.
    if (nsr instanceof XSLNode)
    {
      namespace = nsr.resolveNamespacePrefix ("#xpath-default-namespace");
      if (namespace == null) 
        namespace = "";
    }
    else
      namespace = "";

    name = ncname;
    return (OPERATOR);
  }

  /**
   * Reads inside a kind test's parentheses. ')' ends it, '*', ',' and '?' are single tokens, and a
   * name (optionally prefixed) becomes 120, or opens a nested element( or schema-element( that
   * pushes KINDTEST. On ')' the saved state is popped and returned if '*', '+' or '?' follows,
   * otherwise OPERATOR. Example within 'instance of element(a, xs:int)?': a gives 120, ',' gives
   * 1, xs:int gives 120, then ')' pops SEQTYPE and '?' gives 115/722.
   */
  private int parseKindTestState () throws XPathException
  {
    String ns = null;

    if (isChar (')')) {
      curToken = 26;
      skipWhitespaceAndComment ();
      if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
        return (popState ());

      popState ();
      return (OPERATOR);
    }
    else if (isChar ('*')) {
      curToken = 119;
      return (KINDTEST);
    }
    else if (isChar (',')) {
      curToken = 1;
      return (KINDTEST);
    }
    else if (isChar ('?')) {
      curToken = 115;
      subToken = 722;
      return (KINDTEST);
    }

    String ncname = scanNCName ();
    skipWhitespaceAndComment ();
    if (isChar (':')) {
      namespace = nsr.resolveNamespacePrefix (ncname);
      if ((namespace != "") && (namespace != null)) {
        // Same datatypes-to-XML-Schema namespace mapping as in parseSeqTypeState.
        if (namespace.equals ("http://www.w3.org/2001/XMLSchema-datatypes"))
          namespace = "http://www.w3.org/2001/XMLSchema";
        name = scanNCName ();
        skipWhitespaceAndComment ();
      }
      else
        throw new XPathException (1008, ncname);
    }
    else {
      if (nsr instanceof XSLNode)
      {
        namespace = nsr.resolveNamespacePrefix ("#xpath-default-namespace");
        if (namespace == null) 
          namespace = "";
      }
      else
        namespace = "";

      name = ncname;
    }

    // seqtype node-kind test
    if (ncname.equals ("element") && isChar ('(')) {
      curToken = 117;
      subToken = 405;
      pushState (KINDTEST);
      return (KINDTEST);
    }
    else if (ncname.equals ("schema-element") && isChar ('(')) {
      curToken = 117;
      subToken = 407;
      pushState (KINDTEST);
      return (KINDTEST);
    }

    curToken = 120;
    return (KINDTEST);
  }

  /**
   * Reads the argument of processing-instruction(): a quoted string gives literal 109/303, a bare
   * name gives 118 (readable through getNCName), and ')' pops the saved state in the same way as
   * parseKindTestState.
   */
  private int parseKindTestForPIState () throws XPathException
  {
    if (isChar (')')) {
      curToken = 26;
      skipWhitespaceAndComment ();
      if (pos < end && (expr[pos] == '*' || expr[pos] == '+' || expr[pos] == '?'))
        return (popState ());

      popState ();
      return (OPERATOR);
    }
    else if ((expr[pos] == '"') || (expr[pos] == '\'')) {
      curToken = 109;
      subToken = 303;
      pos++;
      if (expr[pos - 1] == '"')
        scanLiteral ('"');
      else
        scanLiteral ('\'');
      return (KINDTESTPI);
    }
    else {
      name = scanNCName ();
      curToken = 118;
      return (KINDTESTPI);
    }
  }

  /**
   * Consumes the character only on a match and returns false at end of input, so callers can try
   * alternatives in sequence without backtracking.
   */
  private boolean isChar (char token) throws XPathException
  {
    if (pos >= end)
      return (false);

    if (expr[pos] == token) {
      pos++;
      return (true);
    }

    return (false);
  }

  /**
   * Repeats until a pass moves nothing, so any mix such as '  (: a :) (: b :)' is skipped.
   * Comments do not nest, because the first ':)' ends one, and an unclosed comment raises 1013
   * with the whole expression.
   */
  private void skipWhitespaceAndComment () throws XPathException
  {
    int startpos;

    do {
      startpos = pos;
      while (pos < end && isWS (expr[pos]))
        pos++;
      if (((pos + 1) < end) && (expr[pos] == '(') && (expr[pos + 1] == ':')) {
        pos += 2;
        while (((pos + 1) < end) && ((expr[pos] != ':') || (expr[pos + 1] != ')'))) {
          pos++;
        }
        if ((pos + 1) < end)
          pos += 2;
        else
          throw new XPathException (1013, getExprString ());
      }
    }
    while (startpos != pos);
  }

  /**
   * Only space, newline, carriage return and tab count as whitespace.
   */
  private boolean isWS (char ch)
  {
    return ((ch == ' ') || (ch == '\n') || (ch == '\r') || (ch == '\t'));
  }

  /**
   * Looks ahead without consuming; used to find the second word of two-word keywords.
   */
  private boolean isNCName ()
  {
    return (pos < end && XMLUtil.isFirstNameChar (expr[pos]));
  }

  /**
   * Reads a run of name characters from pos and returns it interned. It reads expr[pos] before any
   * bounds test, so pos must be below end on entry, and it throws 1013 when that character cannot
   * start a name.
   */
  private String scanNCName () throws XPathException
  {
    int startpos = pos;

    if (XMLUtil.isFirstNameChar (expr[pos])) {
      pos++;
      while ((pos < end) && XMLUtil.isNameChar (expr[pos]))
        pos++;

      return (new String (expr, startpos, pos - startpos).intern ());
    }

    throw new XPathException (1013, exprString);
  }

  /**
   * Accepts digits, digits.digits, .digits and an optional exponent, setting subtoken 300, 302 or
   * 301 as each part is seen, with the exponent setting last. Example '12.5e-3': digits, then '.'
   * sets 302, then fraction digits, then 'e', a sign and digits set 301, giving value '12.5e-3'.
   * It returns false without consuming when neither a digit nor '.digit' starts here, and raises
   * 1013 for an exponent without digits.
   */
  private boolean scanNumericLiteral () throws XPathException
  {
    int startpos = pos;

    subToken = 300;

    if (Character.isDigit (expr[pos])) {
      pos++;
      while (pos < end && Character.isDigit (expr[pos]))
        pos++;
    }

    if (pos < end && expr[pos] == '.')
    {
        subToken = 302;
        pos++;
        while (pos < end && Character.isDigit (expr[pos]))
            pos++;

        if (startpos == (pos-1))  // a lone '.' is an abbreviated step
        {
            pos--;
            return false;
        }
    }

    if (startpos == pos)
      return (false);

    if (pos < end && (expr[pos] == 'e' || expr[pos] == 'E')) {
      subToken = 301;
      pos++;
      if (pos < end && (expr[pos] == '+' || expr[pos] == '-'))
        pos++;

      int digstart = pos;
      while (pos < end && Character.isDigit (expr[pos]))
        pos++;

      if (digstart == pos)
        throw new XPathException (1013, getExprString ());
    }

    curToken = 109;
    value = new String (expr, startpos, pos - startpos);
    return (true);
  }

  /**
   * Joins the pieces so that a doubled delimiter stands for one: for 'it''s' the first piece is
   * it, then start moves onto the second quote, giving it's. pos ends just past the closing quote,
   * and reaching end without one raises 1023.
   */
  private void scanLiteral (char delim) throws XPathException
  {
    value = "";
    int start = pos;
    boolean looking = true;

    while (looking) {
      while ((pos < end) && (expr[pos] != delim))
        pos++;
      if ((pos < end) && (expr [pos] == delim)) {
        value = value.concat (new String (expr, start, pos - start));
        pos++;
        if ((pos < end) && (expr [pos] == delim)) {
          start = pos;
          pos++;
        }
        else
          looking = false;
      }
      else
        throw new XPathException (1023);
    }
  }

  /**
   * Pops the state saved by the most recent pushState; each ')' that closes a kind test calls it
   * once.
   */
  private int popState ()
  {
    return (((Integer)stateStack.popElement ()).intValue ());
  }

  private void pushState (int state)
  {
    stateStack.addElement (new Integer (state));
  }

  /**
   * Keyword tables filled once in the static block below; lookUp reads them and gives -2 for
   * missing words.
   */
  static Hashtable axisnames = new Hashtable (20);
  static Hashtable functionnames = new Hashtable (20);
  static Hashtable kindtests = new Hashtable (20);
  static Hashtable itemtypes = new Hashtable (20);
  static Hashtable operators = new Hashtable (20);
  static Hashtable opcategory = new Hashtable (20);

  static {
    // Axis names recognised before '::', for example child maps to 501; '@' reuses attribute's
    // code 503.
    axisnames.put ("ancestor", new Integer (508));
    axisnames.put ("ancestor-or-self", new Integer (513));
    axisnames.put ("attribute", new Integer (503));
    axisnames.put ("child", new Integer (501));
    axisnames.put ("descendant", new Integer (502));
    axisnames.put ("descendant-or-self", new Integer (510));
    axisnames.put ("following", new Integer (505));
    axisnames.put ("following-sibling", new Integer (511));
    axisnames.put ("parent", new Integer (507));
    axisnames.put ("preceding", new Integer (509));
    axisnames.put ("preceding-sibling", new Integer (512));
    axisnames.put ("self", new Integer (504));
    axisnames.put ("namespace", new Integer (506));

    functionnames.put ("count", new Integer (-23));
    functionnames.put ("position", new Integer (-24));
    functionnames.put ("id", new Integer (-26));
    functionnames.put ("key", new Integer (-28));
    functionnames.put ("document", new Integer (-30));
    functionnames.put ("generate-id", new Integer (-35));
    functionnames.put ("current", new Integer (-156));
    functionnames.put ("current-group", new Integer (-203));
    functionnames.put ("current-grouping-key", new Integer (-204));
    functionnames.put ("format-number", new Integer (-99));
    functionnames.put ("system-property", new Integer (-110));
    functionnames.put ("function-available", new Integer (-111));
    functionnames.put ("element-available", new Integer (-112));
    functionnames.put ("unparsed-entity-uri", new Integer (-113));
    functionnames.put ("sort", new Integer (-202));
    functionnames.put ("unparsed-entity-public-id", 
                       new Integer (-114));
    functionnames.put ("unparsed-text", new Integer (-201));

    functionnames.put ("QName", new Integer (-157));
    functionnames.put ("not", new Integer (-158));
    functionnames.put ("boolean", new Integer (-159));

    // processing-instruction (400) is the entry that moves the scanners into KINDTESTPI instead of
    // KINDTEST.
    kindtests.put ("document-node", new Integer (404));
    kindtests.put ("element", new Integer (405));
    kindtests.put ("attribute", new Integer (406));
    kindtests.put ("schema-element", new Integer (407));
    kindtests.put ("schema-attribute", new Integer (408));
    kindtests.put ("processing-instruction", new Integer (400));
    kindtests.put ("comment", new Integer (401));
    kindtests.put ("text", new Integer (402));
    kindtests.put ("node", new Integer (403));

    operators.put ("and", new Integer (107));
    operators.put ("or", new Integer (108));
    operators.put ("eq", new Integer (210));
    operators.put ("ne", new Integer (211));
    operators.put ("lt", new Integer (212));
    operators.put ("le", new Integer (213));
    operators.put ("gt", new Integer (214));
    operators.put ("ge", new Integer (215));
    operators.put ("is", new Integer (208));
    operators.put ("isnot", new Integer (209));
    operators.put ("div", new Integer (203));
    operators.put ("idiv", new Integer (204));
    operators.put ("mod", new Integer (205));
    operators.put ("union", new Integer (102));
    operators.put ("intersect", new Integer (206));
    operators.put ("except", new Integer (207));

    // A keyword operator takes curToken from this table and its subtoken from operators, so both
    // tables need the same words; 'intersect' gives 103/206, and 'union' gives 102, the same
    // curToken that '|' gets.
    opcategory.put ("and", new Integer (107));
    opcategory.put ("or", new Integer (108));
    opcategory.put ("eq", new Integer (105));
    opcategory.put ("ne", new Integer (105));
    opcategory.put ("lt", new Integer (105));
    opcategory.put ("le", new Integer (105));
    opcategory.put ("gt", new Integer (105));
    opcategory.put ("ge", new Integer (105));
    opcategory.put ("is", new Integer (105));
    opcategory.put ("isnot", new Integer (105));
    opcategory.put ("div", new Integer (101));
    opcategory.put ("idiv", new Integer (101));
    opcategory.put ("mod", new Integer (101));
    opcategory.put ("union", new Integer (102));
    opcategory.put ("intersect", new Integer (103));
    opcategory.put ("except", new Integer (103));
  }
}
