/*
 * Stand-in for the database vendor's client library (its pooled data source), which cannot be had
 * here. Any javax.sql.DataSource subclassing it serves.
 */
package oracle.jdbc.pool;

/**
 * Abstract and empty here; the vendor's class is concrete.
 */
public abstract class OracleDataSource implements javax.sql.DataSource
{
}
