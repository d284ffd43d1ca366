/*
 * Checks that init fails with a ServletException when the adapter init parameter names a class
 * that is not a CongaServletAdapter.
 */
package nga.servlet;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;

/**
 * The init parameters that stop CongaServlet from starting.
 */
class CongaServletTest {
  @Test
  void aClassThatIsNotAnAdapterStopsInit() {
    ServletConfig config = mock(ServletConfig.class);
    // The parameter names two classes separated by a space. The valid first class does not save
    // init from the String that follows it.
    when(config.getInitParameter(CongaServlet.ADAPTER)).thenReturn("demo.HookLogger java.lang.String");
    assertThrows(ServletException.class, () -> new CongaServlet().init(config));
  }
}
