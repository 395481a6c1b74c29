/*
 * Exposes the shared XMLUtil under this parser package, adding nothing.
 */
package oracle.xdo11g.parser.v2;

public class XMLUtil extends oracle.xdo11g.util.XMLUtil
{
}
