/*
 * Holds one module's page and request configuration, each in its own map keyed by id.
 * setRequestInfo also points the request back at this module, which RequestInfo needs in order to
 * resolve its page by id.
 */
package nga.servlet.config;

import java.util.HashMap;
import java.util.Map;

/**
 * A class to hold and get configuration information at runtime (module).<br>
 *
 */
public class ModuleInfo {
  private String id;

  private Map<String, PageInfo> pageInfoMap = new HashMap<String, PageInfo>();
  private Map<String, RequestInfo> requestInfoMap = new HashMap<String, RequestInfo>();

  public ModuleInfo(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public PageInfo setPageInfo(String pageId, PageInfo pageInfo) {
    return pageInfoMap.put(pageId, pageInfo);
  }

  public PageInfo getPageInfo(String pageId) {
    return pageInfoMap.get(pageId);
  }

  /**
   * Returns the entry previously stored under the id, or null; a duplicate id replaces that entry.
   */
  public RequestInfo setRequestInfo(String requestId, RequestInfo requestInfo) {
    requestInfo.setModuleInfo(this);
    return requestInfoMap.put(requestId, requestInfo);
  }

  public RequestInfo getRequestInfo(String requestId) {
    return requestInfoMap.get(requestId);
  }
}
