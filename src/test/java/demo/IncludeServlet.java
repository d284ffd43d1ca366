package demo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nga.servlet.dsp.writer.DefaultResultWriter;

/**
 * Included by a target of the example: writes the target's value as HTML.
 */
public class IncludeServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.getWriter().print("<b>" + DefaultResultWriter.getTargetValue(request).getValue() + "</b>");
  }
}
