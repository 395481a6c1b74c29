/*
 * Adapts a URIResolver to the SAX EntityResolver interface, using the Source's system id, captured
 * at construction, as the base. Each entity goes first to the URIResolver. If that returns null,
 * the systemId is resolved against the base as a URL. TransformerException is rethrown wrapped in
 * a SAXException.
 */
package oracle.xdo11g.jaxp;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import oracle.xdo11g.parser.v2.XMLConstants;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JXEntityResolver implements EntityResolver, XMLConstants {

    URIResolver m_uriResolver;
    String m_base;

    JXEntityResolver(URIResolver resolver, Source source) {
        m_uriResolver = resolver;
        m_base = source.getSystemId();
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        InputSource is = null;
        try {
            Source r = m_uriResolver.resolve(systemId, m_base);
            if (r == null) {
                r = new SAXSource();
                // A null or non-absolute base fails here with MalformedURLException, an
                // IOException.
                URL baseUrl = new URL(m_base);
                // Example: base file:/docs/a.xml with systemId b.dtd gives file:/docs/b.dtd.
                URL newUrl = new URL(baseUrl, systemId);
                r.setSystemId(newUrl.toString());
            }
            is = SAXSource.sourceToInputSource(r);
            return is;
        } catch (TransformerException te) {
            throw new SAXException(te);
        }
    }
}
