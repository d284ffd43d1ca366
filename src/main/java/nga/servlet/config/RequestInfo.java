/*
 * Configuration for one request: its page, controller class and method, parameter and result
 * settings, resource name and owning module. The page string is either a page id registered in the
 * module or a class name, and getPageClass and getPageId tell the two apart through the module's
 * page map.
 */
package nga.servlet.config;

import java.lang.reflect.Method;

/**
 * A class to hold and get configuration information at runtime (request).<br>
 *
 */
public class RequestInfo implements Comparable {
  private String id;
  private String page;
  private Class pageClass;
  private Class controllerClass;
  private Method controllerMethod;
  private ParameterInfo parameterInfo;
  private ResultInfo resultInfo;
  private String resourceName;
  private ModuleInfo moduleInfo;

  public RequestInfo(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getPage() {
    return page;
  }

  public void setPage(String page) {
    this.page = page;
  }

  /**
   * Resolves the class once and caches it. It first treats page as a registered page id. If the
   * module is unset or the id is unknown, the lookup throws NullPointerException and page is then
   * loaded as a class name. A name that is neither a page id nor a class throws
   * ClassNotFoundException.
   */
  public Class getPageClass() throws ClassNotFoundException {
    if (pageClass == null) {
      if (page == null) return null;
      try {
        pageClass = getModuleInfo().getPageInfo(page).getPageClass();
      } catch (NullPointerException e) {
        // [page] is a class name
        pageClass = Class.forName(page);
      }
    }
    return pageClass;
  }

  /**
   * Returns page only when it is the id of a registered PageInfo.
   */
  public String getPageId() {
    PageInfo pi = getModuleInfo().getPageInfo(page);
    // [page] is a class name
    if (pi == null) return null;
    return page;
  }

  public Class getControllerClass() {
    return controllerClass;
  }

  public void setControllerClass(Class controllerClass) {
    this.controllerClass = controllerClass;
  }

  public Method getControllerMethod() {
    return controllerMethod;
  }

  public void setControllerMethod(Method controllerMethod) {
    this.controllerMethod = controllerMethod;
  }

  public ParameterInfo getParameterInfo() {
    return parameterInfo;
  }

  public void setParameterInfo(ParameterInfo parameter) {
    this.parameterInfo = parameter;
  }

  public ResultInfo getResultInfo() {
    return resultInfo;
  }

  public void setResultInfo(ResultInfo resultInfo) {
    this.resultInfo = resultInfo;
  }

  /**
   * Orders by id, and any instance sorts after null.
   */
  public int compareTo(Object o) {
    if (o == null) return 1;
    return getId().compareTo(((RequestInfo) o).getId());
  }

  public boolean equals(Object o) {
    if (o == null) return false;
    return getId().equals(((RequestInfo) o).getId());
  }

  public int hashCode() {
    return getId().hashCode();
  }

  public void setResourceName(String resourceName) {
    this.resourceName = resourceName;
  }

  public String getResourceName() {
    return resourceName;
  }

  public ModuleInfo getModuleInfo() {
    return moduleInfo;
  }

  public void setModuleInfo(ModuleInfo moduleInfo) {
    this.moduleInfo = moduleInfo;
  }
}
