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
 * The example's adapter: logs every hook to the servlet log and keeps them in hooks. It skips the
 * controller of a request that has the parameter veto.
 */
public class HookLogger implements CongaServletAdapter {
  public static final List<String> hooks = Collections.synchronizedList(new ArrayList<String>());

  private static void log(CongaServlet servlet, String hook) {
    hooks.add(hook);
    servlet.log("hook: " + hook);
  }

  public void init(CongaServlet servlet) {
    log(servlet, "init");
  }

  public void destroy(CongaServlet servlet) {
    log(servlet, "destroy");
  }

  public void sessionCreated(ServiceInfo serviceInfo) {
    log(serviceInfo.getServlet(), "sessionCreated");
  }

  public void sessionDestroyed(CongaServlet servlet, HttpSession session) {
    log(servlet, "sessionDestroyed");
  }

  public void begin(ServiceInfo serviceInfo) {
    log(serviceInfo.getServlet(), "begin " + serviceInfo.getRequestId());
  }

  public void end(ServiceInfo serviceInfo, String requestId) {
    log(serviceInfo.getServlet(), "end " + requestId);
  }

  public void abort(ServiceInfo serviceInfo, Throwable e) {
    log(serviceInfo.getServlet(), "abort " + e.getMessage());
  }

  public void forwarding(ServiceInfo serviceInfo, String from, String to) {
    log(serviceInfo.getServlet(), "forwarding " + from + " " + to);
  }

  public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] args) {
    boolean go = serviceInfo.getRequest().getParameter("veto") == null;
    log(serviceInfo.getServlet(), "checkParameter " + method.getName() + " " + go);
    return go;
  }

  public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object result) {
    log(serviceInfo.getServlet(), "editResult " + method.getName());
  }
}
