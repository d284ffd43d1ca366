/*
 * Records each lifecycle and request hook the servlet calls, both as a string in the static list
 * hooks and as a line in the servlet's log. log needs the servlet that init stores, so init has to
 * run before any other hook. checkParameter decides whether the controller runs by looking only
 * for a veto parameter on the request, and it logs that decision.
 */
package demo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;
import nga.servlet.spi.CongaServletAdapter;

/**
 * The example's adapter: logs every hook to the log of the servlet that init hands it, and keeps
 * them in hooks. It skips the controller of a request that has the parameter veto.
 */
public class HookLogger implements CongaServletAdapter {
  /**
   * Static, so every instance adds to the same list. It is synchronized, so adds from requests
   * running at once on different threads are serialized.
   */
  public static final List<String> hooks = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Stays null until init sets it. log reads it on every hook.
   */
  private CongaServlet servlet;

  private void log(String hook) {
    hooks.add(hook);
    servlet.log("hook: " + hook);
  }

  public void init(CongaServlet servlet) {
    this.servlet = servlet;
    log("init");
  }

  /**
   * The argument is ignored, and the servlet stored by init is used instead.
   */
  public void destroy(CongaServlet servlet) {
    log("destroy");
  }

  public void sessionCreated(ServiceInfo serviceInfo) {
    log("sessionCreated");
  }

  public void sessionDestroyed(CongaServlet servlet, HttpSession session) {
    log("sessionDestroyed");
  }

  public void begin(ServiceInfo serviceInfo) {
    log("begin " + serviceInfo.getRequestId());
  }

  /**
   * Logs the requestId passed in, not the one that serviceInfo holds.
   */
  public void end(ServiceInfo serviceInfo, String requestId) {
    log("end " + requestId);
  }

  public void abort(ServiceInfo serviceInfo, Throwable e) {
    // A throwable with no message is logged as "abort null".
    log("abort " + e.getMessage());
  }

  public void forwarding(ServiceInfo serviceInfo, String from, String to) {
    log("forwarding " + from + " " + to);
  }

  public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] args) {
    // getParameter returns null only when the parameter is absent. Any value vetoes, even an empty
    // one: "?veto=" gives false.
    boolean go = serviceInfo.getRequest().getParameter("veto") == null;
    log("checkParameter " + method.getName() + " " + go);
    return go;
  }

  public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object result) {
    log("editResult " + method.getName());
  }
}
