/*
 * Fans each adapter hook out to several adapters, so the servlet can drive them as one. The
 * constructor makes one instance per class and keeps them in list order, and every hook then calls
 * each adapter in that order. An exception from one adapter ends the loop, so the adapters after
 * it don't hear that call. checkParameter differs from the other hooks: it stops at the first
 * false and answers false.
 */
package nga.servlet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nga.servlet.spi.CongaServletAdapter;
import nga.util.ConfigurationException;

/**
 * Hands each hook to one instance of every configured adapter class, in list order.
 */
public class CongaServletAdapterMultiCaster implements CongaServletAdapter {
  /**
   * Filled only by the constructor; its order is the order of the class list.
   */
  private List<CongaServletAdapter> adapters = new ArrayList<CongaServletAdapter>();

  public CongaServletAdapterMultiCaster(List<Class<? extends CongaServletAdapter>> adapterClassList) {
    for (Class<? extends CongaServletAdapter> c : adapterClassList) {
      try {
        // Each class needs an accessible no-argument constructor; any failure here, including an
        // exception that constructor throws, becomes a ConfigurationException named after the
        // class, so one bad entry fails the whole multicaster.
        adapters.add(c.getDeclaredConstructor().newInstance());
      } catch (Exception e) {
        throw new ConfigurationException(c.getName(), e);
      }
    }
  }

  public void init(CongaServlet servlet) throws ServletException {
    for (CongaServletAdapter a : adapters)
      a.init(servlet);
  }

  public void destroy(CongaServlet servlet) {
    for (CongaServletAdapter a : adapters)
      a.destroy(servlet);
  }

  public void sessionCreated(ServiceInfo serviceInfo) throws ServletException {
    for (CongaServletAdapter a : adapters)
      a.sessionCreated(serviceInfo);
  }

  public void sessionDestroyed(CongaServlet servlet, HttpSession session) {
    for (CongaServletAdapter a : adapters)
      a.sessionDestroyed(servlet, session);
  }

  public void begin(ServiceInfo serviceInfo) throws ServletException, IOException {
    for (CongaServletAdapter a : adapters)
      a.begin(serviceInfo);
  }

  public void end(ServiceInfo serviceInfo, String requestId) throws ServletException, IOException {
    for (CongaServletAdapter a : adapters)
      a.end(serviceInfo, requestId);
  }

  public void abort(ServiceInfo serviceInfo, Throwable e) throws ServletException, IOException {
    for (CongaServletAdapter a : adapters)
      a.abort(serviceInfo, e);
  }

  public void forwarding(ServiceInfo serviceInfo, String from, String to) throws ServletException, IOException {
    for (CongaServletAdapter a : adapters)
      a.forwarding(serviceInfo, from, to);
  }

  /**
   * True only when every adapter answers true.
   */
  public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] args)
      throws ServletException, IOException {
    // Short-circuits: adapters after the first one that answers false are not asked, so a veto
    // hides the call from them.
    for (CongaServletAdapter a : adapters)
      if (!a.checkParameter(serviceInfo, controller, method, args))
        return false;
    // An empty adapter list answers true.
    return true;
  }

  public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object result)
      throws ServletException, IOException {
    for (CongaServletAdapter a : adapters)
      a.editResult(serviceInfo, controller, method, result);
  }
}
