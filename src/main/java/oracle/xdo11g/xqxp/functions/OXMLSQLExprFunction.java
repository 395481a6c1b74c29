/*
 * Extends the function contract for functions backed by a SQL expression, exposing the expression
 * text, connection, XMLType flag and indexed result-column names.
 */
package oracle.xdo11g.xqxp.functions;

import java.sql.Connection;

public abstract class OXMLSQLExprFunction extends OXMLFunction {

        public static final byte XPATH_HINTS_NONE = 0;

        /**
         * Default reports no XPath hints; subclasses may override.
         */
        public byte getXPathHints() {
                return XPATH_HINTS_NONE;
        }

        public abstract boolean willDelegateSQL();

        public abstract boolean isFirstArgSQLExpr();

        public abstract String getSQLExprString();

        public abstract Connection getDBConnection();

        public abstract boolean isXMLType();

        public abstract int getSQLExprColumnCount();

        public abstract String getSQLExprColumnName(int i);
}
