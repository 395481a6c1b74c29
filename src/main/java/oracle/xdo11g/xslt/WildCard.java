package oracle.xdo11g.xslt;

import oracle.xdo11g.parser.v2.NSResolver;
import oracle.xdo11g.util.XMLUtil;

/**
 * Hold wildcard information for xsl:strip-space and xsl:preserve-space elements.
 * It is one of <ul>:
 * <p> Wildcard        Name Class
 * <li> something:*    NSNameTest
 * <li> *              AllNameTest
 * <li> something      NameTest
 * </ul>
 */
class WildCard {
  String namePrefix;
  String nameLocal;
  String namespace = null;
  float priority = 0;

  WildCard(String qName, NSResolver nsr) throws XSLException {
    if(qName.equals("*")) {
      namePrefix = "";
      nameLocal = "*";
    }
    else {
      namePrefix = XMLUtil.getPrefix(qName);
      nameLocal = XMLUtil.getLocalName(qName);
    }
    // A bare "*" gets priority -0.5, "prefix:*" gets -0.25, and a plain name keeps 0.
    if(nameLocal == "*") {
      // wildcard:        -0.5
      // namespace:*      -0.25
      priority = (namePrefix == "")? -0.5f:-0.25f;
    }
    // An empty prefix, which includes "*", resolves through the "#xpath-default-namespace" key
    // rather than through a real prefix.
    if(namePrefix.length() == 0) {  // default namespace
      namespace = nsr.resolveNamespacePrefix("#xpath-default-namespace");
    }
    else {
      namespace = nsr.resolveNamespacePrefix(namePrefix);
    }
  }

  /**
   * "*" matches everything, while "prefix:*" matches a whole namespace; a plain name gives false
   * from both.
   */
  boolean isAll() { return namePrefix.equals("") && nameLocal.equals("*"); }
  boolean isNS()  { return !namePrefix.equals("") && nameLocal.equals("*"); }
  String getNamespace() { return namespace; }
  String getLocalName() { return nameLocal; }
  float getPriority()   { return priority; }
}
