package oracle.xdo11g.parser.v2;

/**
 * This interface represents the namespace-qualified name of an element or
 * attribute. It is a subinterface of
 * <a href="../../util/NSName.html">util.NSName</a>.
 */
public interface NSName extends oracle.xdo11g.util.NSName {
}
