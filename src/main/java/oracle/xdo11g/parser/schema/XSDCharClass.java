/*
 * Base for character classes: static factories build range, negated, category, escape and
 * subtraction classes, and match tests a single char. Chaining works only in subclasses that
 * override appendClass; this default throws.
 */
package oracle.xdo11g.parser.schema;

abstract class XSDCharClass
{
  static XSDCharClass createRange(int min, int max)
  {
    return new XSDRangeClass(min, max);
  }

  static XSDCharClass createNegClass(XSDCharClass data) {
    return new XSDNegClass(data);
  }

  static XSDCharClass createCatClass(boolean isNeg, int category) {
    return new XSDCatClass(isNeg, category);
  }

  static XSDCharClass createEscClass(int escClass) {
    return new XSDEscClass(escClass);
  }

  static XSDCharClass createSubtractionClass(XSDCharClass range, XSDCharClass negRange)
  {
    return new XSDSubtractionClass(range, negRange);
  }

  void appendClass(XSDCharClass clazz)
  {
    throw new RuntimeException();
  }

  abstract boolean match(char c);
}
