/*
 * Mutable holder for one namespace-qualified name whose hash depends only on the local name and
 * whose equality compares local name and namespace. The qualified name is built from prefix and
 * local name when none was given.
 */
package oracle.xdo11g.util;

public class NSNameImpl implements oracle.xdo11g.parser.v2.NSName {

  private String prefix = "";

  private String name = "";

  private String qname = "";

  private String namespace = "";

  private int hashCode = 0;

  public NSNameImpl() {
  }

  public NSNameImpl(String prefix, String name, String namespace) {
    this(prefix, name, "", namespace);
  }

  public NSNameImpl(String prefix, 
                    String name, 
                    String qname, 
                    String namespace) {
    this.prefix = prefix;
    this.name = name;
    this.qname = qname;
    this.namespace = namespace;
    // The cached hash is recomputed only where the local name changes, here, in set and in
    // setLocalName; a null name throws NullPointerException.
    hashCode = this.name.hashCode();
  }

  public void set(String prefix, String name, String qname, String namespace) {
    this.prefix = prefix;
    this.name = name;
    this.qname = qname;
    this.namespace = namespace;
    hashCode = this.name.hashCode();

  }

  public void reset() {
    this.prefix = "";
    this.name = "";
    this.qname = "";
    this.namespace = "";
    hashCode = 0;
  }


  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public void setQualifiedName(String qname) {
    this.qname = qname;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public void setLocalName(String name) {
    this.name = name;
    hashCode = this.name.hashCode();
  }

  public String getPrefix() {
    return prefix;
  }

  public String getQualifiedName() {
    // This is an identity test against the empty literal held by default, after reset or from the
    // three-argument constructor; e.g. prefix xsl and name template build and cache xsl:template,
    // and no prefix gives just the name.
    if (qname == "") {
      if (prefix == "" || prefix == null)
        qname = name;
      else
        qname = prefix + ":" + name;
    }
    return qname;
  }

  public String getNamespace() {
    return namespace;
  }


  public String getLocalName() {
    return name;
  }

  /**
   * Return namespace:name, or just the local name when there is no namespace
   */
  public String getExpandedName() {
    String expandedName;
    if (namespace != null && !namespace.equals("")) {
      expandedName = namespace + ":" + name;
    } else
      expandedName = name;
    return expandedName;
  }


  /**
   * Another NSNameImpl is compared by fields and any other NSName of this package by getters, both
   * on local name and namespace; a String matches when it equals the qualified name.
   */
  public boolean equals(Object obj) {

    if (obj instanceof NSNameImpl) {
      NSNameImpl nsName = (NSNameImpl)obj;
      if (nsName.name.equals(name) && nsName.namespace.equals(namespace))
          return true;
      else
          return false;
    }
    if (obj instanceof NSName) {
      NSName nsName = (NSName)obj;
      if (nsName.getLocalName().equals(name) && nsName.getNamespace().equals(namespace))
          return true;
      else
          return false;
    }
    if (obj instanceof String && obj.equals(this.getQualifiedName())) {
      return true;
    }
    return false;
  }

  public boolean equals(String URI, String name) {
    return this.namespace.equals(URI) && this.name.equals(name);
  }

  public int hashCode() {
    return hashCode;
  }
}
