package oracle.xdo11g.xqxp.functions;

/**
 * A named group of functions that share one namespace.
 */
public abstract class OXMLFunctionLibrary {

        public static final int FUNCTION_TYPE = 1;
        public static final int DATASRC_TYPE = 2;

        /* The default is FUNCTION_TYPE */
        public int getLibObjType() {
                return FUNCTION_TYPE;
        }

        public abstract String getNamespace();
        /* looks up a function by its name and number of arguments */
        public abstract OXMLFunction getFunction(String name, int argLen);

        public OXMLFunctionLibrary() {
        }
}
