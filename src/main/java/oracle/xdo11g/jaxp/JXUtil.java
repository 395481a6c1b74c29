package oracle.xdo11g.jaxp;

import java.util.Properties;

/**
 * Static helpers shared by the XSLT processor and its JAXP transformer.
 */
public class JXUtil {

    /**
     * Returns the local part of a name in {uri}local form, or the name itself when it has no
     * namespace part.
     */
    public static String getLocalName(String name) {
        // With no '}' the index is -1 and the whole name is returned. For example, "{urn:x}a"
        // gives "a".
        return name.substring(name.indexOf('}') + 1);
    }

    /**
     * Returns the namespace part of a name in {uri}local form, or "" when it has none.
     */
    public static String getURI(String name) {
        int end = name.indexOf('}');
        // A '{' at the start and a '}' after it are both required. For example, "{urn:x}a" gives
        // "urn:x", while "a}b" gives "".
        return (name.startsWith("{") && end > 0) ? name.substring(1, end) : "";
    }

    /**
     * Loads the output defaults of the given method into props. Every method sets the same keys,
     * so a later call for another method replaces all of them; the values match what XSLOutput
     * itself assumes when a setting is missing.
     */
    public static void setDefaultProps(Properties props, String method) {
        boolean html = "html".equals(method);
        props.put("method", method);
        props.put("version", html ? "4.0" : "1.0");
        props.put("encoding", "UTF-8");
        props.put("indent", html ? "yes" : "no");
        // Only the xml method writes a declaration by default.
        props.put("omit-xml-declaration", "xml".equals(method) ? "no" : "yes");
        props.put("media-type", (html || "xhtml".equals(method)) ? "text/html" :
                                "text".equals(method) ? "text/plain" : "text/xml");
    }
}
