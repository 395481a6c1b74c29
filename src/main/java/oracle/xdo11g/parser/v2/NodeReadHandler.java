package oracle.xdo11g.parser.v2;

/**
 * Interface used for notification when a node is read.
 */
public interface NodeReadHandler
{
 /**
  * Callback for node read notification
  *
  * @param node Node reference
  */
  public void reportNodeRead(XMLNode node);
}
