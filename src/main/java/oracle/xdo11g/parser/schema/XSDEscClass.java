/*
 * A regular-expression character class for one backslash escape such as \d, \s, \i, \c or \w,
 * where each uppercase letter matches the complement. Classes are chained through next: match
 * tries this escape first and, if it fails, asks the next class, so the chain matches when any
 * member matches.
 */
package oracle.xdo11g.parser.schema;

import oracle.xdo11g.util.XMLUtil;

class XSDEscClass extends XSDCharClass
{
  XSDEscClass(int escType)
  {
    this.esc = ((char)escType);
  }

  @Override
  void appendClass(XSDCharClass next)
  {
    this.next = next;
  }

  @Override
  boolean match(char c)
  {
    // A matching case returns at once; a non-matching case breaks out to try the chained class.
    switch (this.esc)
    {
    case 'd':
      if (Character.isDigit(c)) {
        return true;
      }

      break;
    case 'D':
      if (!Character.isDigit(c)) {
        return true;
      }

      break;
    case 's':
      if (XSDRegexVM.isXMLSpace(c)) {
        return true;
      }

      break;
    case 'S':
      if (!XSDRegexVM.isXMLSpace(c)) {
        return true;
      }

      break;
    case 'i':
      // The name-start and name-character tests also accept ':'; their uppercase forms reject it.
      if ((XMLUtil.isFirstNameChar(c)) || (c == ':')) {
        return true;
      }

      break;
    case 'I':
      if (!XMLUtil.isFirstNameChar(c)) {
        if (c != ':') {
          return true;
        }
      }

      break;
    case 'c':
      if ((XMLUtil.isNameChar(c)) || (c == ':')) {
        return true;
      }

      break;
    case 'C':
      if (!XMLUtil.isNameChar(c)) {
        if (c != ':') {
          return true;
        }
      }

      break;
    case 'W':
      if (!XSDRegexVM.isWEsc(c)) {
        return true;
      }

      break;
    case 'w':
      if (XSDRegexVM.isWEsc(c)) {
        return true;
      }
    }

    if (this.next != null) {
      return this.next.match(c);
    }
    return false;
  }

  char esc;
  XSDCharClass next;
}
