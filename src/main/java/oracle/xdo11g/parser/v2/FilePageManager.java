package oracle.xdo11g.parser.v2;

/**
 * FilePageManager is a subclass of oracle.xdo11g.scalable.FilePageManager.
 */
public class FilePageManager extends oracle.xdo11g.scalable.FilePageManager
{
  public FilePageManager(String prev, String version)
  {
    // Both arguments go unchanged to the scalable FilePageManager constructor.
    super(prev, version);
  }
}
