package oracle.xdo11g.util;

import javax.xml.namespace.QName;

/**
 * This class extends javax.xml.namespace.QName to enhance
 * the default implementation by providing the prefix and qualified name.
 *
 */
public class QxName extends QName{

    /**
     * Prefix and qname are filled in lazily and cached once computed.
     */
    private String prefix;
    private String qname;  // usually same as prefix:localName

    public QxName(String namespace, String localName) {
        // Interning lets equal names be compared by reference.
        super(namespace.intern(), localName.intern());
        this.prefix = null;
    }

    public QxName(String namespace, String localName,
                  String prefix, String qname) {
        super(namespace.intern(), localName.intern());
        this.prefix = prefix == null ? null : prefix.intern();
        this.qname = qname.intern();
    }



    @Override
    public String getPrefix() {
        if (prefix == null) { // get it if it is not stored in the prefix already
            if (qname != null) {
                prefix = XMLUtil.getPrefix(qname);
            }
        }
        return prefix;
    }

    /**
     * set a new prefix for the qname: prefix:localName.
     * @param newPrefix
     * @return a new or updated QxName.
     */
    public QxName setPrefix(String newPrefix){
        // newPrefix must not be null, since equals is called on it first.
        if (newPrefix.equals(this.getPrefix()))
            return this;


        String qname;
        // An empty prefix, however it was built, takes the plain-local-name branch.
        if (newPrefix != null && !newPrefix.isEmpty())
            qname = newPrefix + ":" + getLocalPart();
        else
            qname = getLocalPart();
        // A different instance comes from the shared table rather than changing this one.
        return QxNameHash.create(getNamespaceURI(), getLocalPart(), newPrefix, qname);
    }

    /**
     * Get the qualified name of the element (will be the same as
     * prefix:localName in most cases.
     *
     * @return the qualified name of the element.
     */
    public String getQName() {
        if (qname == null) {
            // This compares with "" by reference; the constructor interns the prefix.
            if (prefix != null && prefix != "")
                qname = prefix + ":" + getLocalPart();
            else
                qname = getLocalPart();
        }
        return qname;
    }

    /**
     * Check if the qualified name matches the given namespace and localName.
     *
     * @param namespace The namespace value to match.
     * @param localName The localName value to match.
     * @return boolean value that is true if there is a match.
     */
    public boolean equals(String namespace, String localName) {
        if (getNamespaceURI().equals(namespace) && getLocalPart().equals(localName))
            return true;
        else
            return false;
    }



}
