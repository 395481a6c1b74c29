/*
 * Pairs a numeric token id with a local name, and offers static factories for qualified-name
 * tokens (with a namespace id and an attribute flag) and for namespace tokens.
 */
package oracle.xdo11g.binxml;

class BinXMLToken {
  BinXMLToken (long tokenId, String localName) {
    this.tokenId = tokenId;
    this.localName = localName;
  }

  long getTokenId () { return tokenId; }
  String getLocalName () { return localName; }

  static BinXMLQNameToken createQNameToken (long tokenId, long nsTokenId,
					String localName, boolean isAttribute)
  {
    return new BinXMLQNameToken (tokenId, nsTokenId, localName, isAttribute);
  }

  static BinXMLNamespaceToken createNamespaceToken (long tokenId, String ns)
  {
    return new BinXMLNamespaceToken (tokenId, ns);
  }

  long tokenId;
  String localName;
}
