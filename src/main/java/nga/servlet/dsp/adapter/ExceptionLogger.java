package nga.servlet.dsp.adapter;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import nga.servlet.CongaServlet;
import nga.servlet.ServiceInfo;
import nga.servlet.spi.CongaServletAdapter;

/**
 * The default adapter: logs what a request throws and hands it on to the container.
 */
public class ExceptionLogger implements CongaServletAdapter {

  public void init(CongaServlet servlet) {
  }

  public void destroy(CongaServlet servlet) {
  }

  public void sessionCreated(ServiceInfo serviceInfo) {
  }

  public void sessionDestroyed(CongaServlet servlet, HttpSession session) {
  }

  public void begin(ServiceInfo serviceInfo) {
  }

  public void end(ServiceInfo serviceInfo, String requestId) {
  }

  /**
   * Log the exception with the servlet's log and rethrow it, so the container answers with an
   * error status.
   */
  public void abort(ServiceInfo serviceInfo, Throwable e) throws ServletException, IOException {
    serviceInfo.getServlet().log(serviceInfo.getRequestId(), e);
    if (e instanceof ServletException)
      throw (ServletException) e;
    if (e instanceof IOException)
      throw (IOException) e;
    if (e instanceof RuntimeException)
      throw (RuntimeException) e;
    if (e instanceof Error)
      throw (Error) e;
    throw new ServletException(e);
  }

  public void forwarding(ServiceInfo serviceInfo, String from, String to) {
  }

  public boolean checkParameter(ServiceInfo serviceInfo, Object controller, Method method, Object[] args) {
    return true;
  }

  public void editResult(ServiceInfo serviceInfo, Object controller, Method method, Object result) {
  }
}
