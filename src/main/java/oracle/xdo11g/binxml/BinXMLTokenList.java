/*
 * Holds a list of tokens, with the first one in a plain field and later ones in a FastVector
 * created only when a second token arrives. Index 0 maps to the field, and index i maps to vector
 * element i-1.
 */
package oracle.xdo11g.binxml;

import oracle.xdo11g.util.FastVector;

class BinXMLTokenList {
  BinXMLTokenList () {
  }

  BinXMLTokenList (BinXMLToken token) {
    this.token = token;
  }

  // The first token is kept in "token", further tokens go to "tokenList".
  void add (BinXMLToken token)
  {
    if (this.token == null && tokenList == null)
      this.token= token;
    else if (tokenList == null)
    {
      tokenList = new 
	FastVector ();
      tokenList.addElement(token);
    }
    else if (tokenList != null) 
      tokenList.addElement(token);
  }

  BinXMLToken get (int index) 
  {
    if (index == 0 && token != null)
      return token;
    else if (tokenList != null)
      return (BinXMLToken) tokenList.elementAt (token != null ? index - 1 : index);
    else 
      return null;
  }

  /**
   * Linear search that returns the first token whose namespace id equals nsId, or null if none
   * does. Every stored token must be a BinXMLQNameToken, or the cast throws.
   */
  BinXMLQNameToken getQNameToken (long nsId) 
  {
    if (token != null && 
	((BinXMLQNameToken)token).getNamespaceId() == nsId)
      return (BinXMLQNameToken) token;

    if (tokenList != null) {
      BinXMLQNameToken qnameToken = null;
      int size = tokenList.size();
      for (int index = 0; index < size; index++) 
      {
        qnameToken = (BinXMLQNameToken) tokenList.elementAt (index);
        if (qnameToken.getNamespaceId() == nsId)
          return qnameToken;
      }
    }
    return null;
  }

  /**
   * Counts the field as one when it is set and adds the vector's size.
   */
  int size ()
  {
    if (token == null && tokenList == null)
      return 0;
    if (tokenList == null)
      return 1;
    return (token != null ? 1 : 0) + tokenList.size();
  }

  FastVector tokenList = null;
  BinXMLToken token = null;
}
