/*
 * Declares a pool lending PageManagers, optionally by key, which callers give back with
 * returnPageManager.
 */
package oracle.xdo11g.scalable;

public interface PageManagerPool {

  public PageManager getPageManager(String key);

  public PageManager getPageManager();

  public void returnPageManager(PageManager pageManager);

  public void close();

}
