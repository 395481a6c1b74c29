package oracle.xdo11g.parser.v2;

import java.util.StringTokenizer;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMImplementationList;
import org.w3c.dom.DOMImplementationSource;

/**
 * DOMImplementationSource that provides the XDK DOM implementation
 * for a given list of features.
 *
 * @keywords documents, manufacture
 */
public class XMLDOMImplementationSource implements DOMImplementationSource
{
  /**
   * Returns a DOMImplementation configured with the features which 
   * user have passed as a list of Space delimited strings.
   * @param features  A space separated list of features. A feature is of Format "FeatureName Version". 
   * Version can be omitted.
   * @return A new DOMImplementation instance which implements all the requested features,
   * or null if one of them is not supported.
   */
  public DOMImplementation getDOMImplementation(String features)
  {
    String feature = null;
    String ltoken  = null;

    // Tokens are split on whitespace; an empty string yields no tokens and so returns the new
    // implementation.
    StringTokenizer st = new StringTokenizer(features);
    boolean verNext = false;

    XMLDOMImplementation dom = new XMLDOMImplementation();

    // check for each feature if it is present
    while (st.hasMoreTokens())
    {
      if (!verNext)
        feature = st.nextToken();
      // Reads ahead one token: a token starting with a digit is taken as the version of the
      // current feature.
      ltoken = st.hasMoreTokens() ? st.nextToken() : null;
      // A non-digit token is the next feature name, so the current feature is checked with no
      // version and the next loop keeps this token.
      if (ltoken != null && !java.lang.Character.isDigit(ltoken.charAt( 0 )))
      {
        if (!dom.hasFeature(feature, null))
          return null;
        feature = ltoken;
        ltoken = null;
        verNext = true;
      }

      // One unsupported feature makes the whole request fail with null, e.g. "core 2.0 ls 3.0"
      // passes in client mode but "ls 3.0" fails in thick.
      if (!dom.hasFeature(feature, ltoken))
        return null;
    }
    return dom;
  }

  /**
   * Returns a DOMImplementationList for the document provider which 
   * implements all the features.
   * @param features  A list of features as a space separated list. Each token is of Format "FeatureName Version". 
   * Version can be omitted.
   * @return A List of at most one DOMImplementation object which supports all the requested features.
   */
  public DOMImplementationList getDOMImplementationList(String features)
  {
    // only one implementation is available
    XMLDOMImplementationList rime = new XMLDOMImplementationList();
    DOMImplementation  dom =  getDOMImplementation(features);
    // The list is empty, not null, when the features are not all supported.
    if (dom != null)
      rime.add(dom);
    return rime;
  }
}
