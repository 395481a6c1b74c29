package oracle.xdo11g.jdwp;

import java.util.StringTokenizer;

/**
 * Debug settings read from the system property oracle.xdo11g.xslt.jdwp, as key=value pairs
 * separated by commas.
 */
public class XSLDebugProp
{
    public XSLDebugProp() {
        refreshProperties();
    }
    
    /**
     * A security or other exception while reading the property leaves every setting at its
     * default.
     */
    void refreshProperties() {
        String debugOptions;
        try {
            debugOptions = System.getProperty("oracle.xdo11g.xslt.jdwp");
        } catch(Exception e) {
            return;
        }
        if (debugOptions != null) {
            // parse the option string: key=value pairs separated by ','
            StringTokenizer st = new StringTokenizer(debugOptions, "=", true);
            String key = st.nextToken();
            // Any value in the property turns debugging on, even if no key is recognised.
            debug = true;
            for(;;) {
                if(key.compareTo("server") == 0 ) {
                    st.nextToken(); // the equal sign
                    // Switching the delimiter to ',' reads the value up to the next comma; the
                    // delimiter then stays ',' until the key read below.
                    String value = st.nextToken(",");
                    if(value.compareTo("y") == 0)
                        server = true;
                } else if (key.compareTo("hostname") == 0) {
                    st.nextToken(); // the equal sign
                    hostname = st.nextToken(",");
                } else if (key.compareTo("port") == 0) {
                    st.nextToken(); // the equal sign
                    // A non-numeric port throws NumberFormatException out of the constructor.
                    port = Integer.parseInt(st.nextToken(","));
                } else if(key.compareTo("suspend") == 0) {
                    st.nextToken(); // the equal sign
                    String value = st.nextToken(",");
                    if(value.compareTo("false") == 0)
                        suspend = false;
                } else if(key.compareTo("trace") == 0) {
                    st.nextToken(); // the equal sign
                    String value = st.nextToken(",");
                    if(value.compareTo("true") == 0)
                        trace = true;
                } else if(key.compareTo("test") == 0) {
                    st.nextToken(); // the equal sign
                    String value = st.nextToken(",");
                    if(value.compareTo("true") == 0)
                        test = true;
                }
                if(!st.hasMoreTokens())
                    break;
                st.nextToken(); // the comma
                key = st.nextToken("=");
            }
        }
    }

    public boolean debug() {
        return debug;
    }

    public int getTransport() {
        return transport;
    }

    public boolean getServer() {
        return server;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean getSuspend() {
        return suspend;
    }

    boolean getTest() {
       return test;
    }

    boolean getTrace() {
       return trace;
    }

    boolean debug = false; /* Run debugging version of stylesheet */
    int transport = 1; /* Transport */
    boolean server = false; /* true if transport is the server */
    String hostname = "localhost";
    int port = 0;           /* port address */
    boolean suspend = true; /* Stylesheet should wait for debugger */
    boolean test = false; /* test must be true to notify tests */
    boolean trace = false; /* trace must be true to trace JDWP commands/replies, xsl lines */
}
