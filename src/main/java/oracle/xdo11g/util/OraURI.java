package oracle.xdo11g.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A parsed URI reference; java.net.URI does the parsing and the resolution.
 */
public class OraURI {

  private final URI uri;

  public OraURI(String uri) throws OraURIException {
    try {
      this.uri = new URI(uri);
    } catch (URISyntaxException e) {
      throw new OraURIException(e.getMessage());
    }
  }

  /**
   * Wraps a URI that is already parsed, so resolve needs no reparse and cannot throw
   * OraURIException.
   */
  private OraURI(URI uri) {
    this.uri = uri;
  }

  /** True if the URI has a scheme. */
  public boolean isAbsolute() {
    return uri.isAbsolute();
  }

  /**
   * Resolves a reference against this URI as base. An empty reference gives the base without its
   * fragment, as RFC 3986 says (java.net.URI would drop the last path segment).
   */
  public OraURI resolve(OraURI relative) {
    if (relative.uri.toString().length() == 0) {
      String s = uri.toString();
      int hash = s.indexOf('#');
      return new OraURI(hash < 0 ? uri : URI.create(s.substring(0, hash)));
    }
    return new OraURI(uri.resolve(relative.uri));
  }

  public String toString() {
    return uri.toString();
  }
}
