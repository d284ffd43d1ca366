package demo;

import javax.servlet.http.HttpServletRequest;

import nga.servlet.ServiceInfo;

/**
 * The example's controller; CongaServlet keeps one per session and page.
 */
public class DemoController {
  private int calls;

  public int getCalls() { return calls; }

  /**
   * Count the calls and answer with this controller as the result.
   */
  public DemoController count(ServiceInfo serviceInfo, DemoPage page) {
    calls++;
    if (page.getName() == null)
      serviceInfo.getErrorInfo().setMessage("Enter a name first");
    return this;
  }

  public void jump(ServiceInfo serviceInfo) {
    serviceInfo.setRequestId("/demo/plain.do");
  }

  /**
   * Take a second, so that a second request to the page meets its lock.
   */
  public DemoController slow() throws InterruptedException {
    Thread.sleep(1000);
    calls++;
    return this;
  }

  public void logout(HttpServletRequest request) {
    request.getSession().invalidate();
  }

  public void fail() {
    throw new IllegalStateException("demo failure");
  }
}
