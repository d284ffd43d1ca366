package nga.servlet.config;

/**
 * A class to hold and get configuration information at runtime (page).<br>
 *
 */
public class PageInfo {
  private String id;
  private Class pageClass;

  public PageInfo(String id) {
    setId(id);
  }

  public String getId() {
    return id;
  }

  public void setId(String pageId) {
    id = pageId;
  }

  public Class getPageClass() {
    return pageClass;
  }

  public void setPageClass(Class pageClass) {
    this.pageClass = pageClass;
  }
}
