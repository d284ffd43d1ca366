/*
 * Defines the callbacks an adapter receives from CongaServlet over the servlet's life, over each
 * session and around each request. Besides observing, an adapter can veto the controller call
 * through checkParameter and see the controller's result through editResult.
 */
package nga.servlet.spi;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;

/**
 * Hooks that CongaServlet calls around each request and through the servlet's life.
 */
public interface CongaServletAdapter {
  public void init(CongaServlet servlet) throws ServletException;

  public void destroy(CongaServlet servlet);

  public void sessionCreated(ServiceInfo serviceInfo) throws ServletException;

  public void sessionDestroyed(CongaServlet servlet, HttpSession session);

  public void begin(ServiceInfo serviceInfo) throws ServletException, IOException;

  public void end(ServiceInfo serviceInfo, String requestId) throws ServletException, IOException;

  /**
   * Called with what the request threw.
   */
  public void abort(ServiceInfo serviceInfo, Throwable e) throws ServletException, IOException;

  /**
   * Called when a request passes on to another request id; from is the id being left and to is the
   * one taken up.
   */
  public void forwarding(ServiceInfo serviceInfo, String from, String to) throws ServletException, IOException;

  /**
   * Return false to skip the controller.
   */
  public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] args)
      throws ServletException, IOException;

  public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object result)
      throws ServletException, IOException;
}
