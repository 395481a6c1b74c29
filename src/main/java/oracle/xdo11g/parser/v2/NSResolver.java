package oracle.xdo11g.parser.v2;

/**
 * This interface is a basic interface for resolving namespace URIs
 * against namespace prefixes.
 */
public interface NSResolver
{
 /**
  * Given a Namespace prefix return the current URI that that
  * prefix is bound to.
  * 
  * @param prefix namespace prefix
  * @return String The namespace URI which matches the prefix.
  */
  public String resolveNamespacePrefix(String prefix);
}
