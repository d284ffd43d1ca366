/*
 * Tests the errors getModuleInfo reports while reading a module's request-config files from its
 * conf directory. Each test writes XML into a temporary m/conf directory, whose path the mocked
 * context returns for /m/conf. error writes the main file and returns the message of the cause
 * inside the ServletException. A missing file instead surfaces as a ConfigurationException of its
 * own.
 */
package nga.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nga.util.ConfigurationException;

/**
 * The errors that RequestConfigInitializer reports for a module's request-config files.
 */
class RequestConfigInitializerTest {
  /**
   * JUnit creates a fresh directory for each test and deletes it afterwards.
   */
  @TempDir
  Path root;
  private Path conf;
  private ServletConfig config = mock(ServletConfig.class);
  private ServletContext context = mock(ServletContext.class);

  @BeforeEach
  void setUp() throws Exception {
    // Creates both m and m/conf.
    conf = Files.createDirectories(root.resolve("m/conf"));
    when(context.getRealPath("/m/conf")).thenReturn(conf.toString());
  }

  private void write(String file, String body) throws Exception {
    // Wraps the body in the root element, so callers pass only its children.
    Files.writeString(conf.resolve(file), "<request-config>" + body + "</request-config>");
  }

  private String error(String body) throws Exception {
    write("request-config.xml", body);
    ServletException e = assertThrows(ServletException.class,
        () -> new RequestConfigInitializer().getModuleInfo("/m", config, context));
    // The ServletException wraps the underlying error, and the message checked is the cause's.
    return e.getCause().getMessage();
  }

  @Test
  void noConfigFileIsReported() throws Exception {
    // other.xml does not end in request-config.xml, so nothing matches the pattern.
    write("other.xml", "");
    ConfigurationException e = assertThrows(ConfigurationException.class,
        () -> new RequestConfigInitializer().getModuleInfo("/m", config, context));
    assertEquals("No request-config file matches " + conf + File.separator + "*request-config.xml.", e.getMessage());
  }

  @Test
  void duplicateIdsAreReported() throws Exception {
    assertEquals("Page id p is duplicated.",
        error("<page id='p' class='demo.DemoPage'/><page id='p' class='demo.DemoPage'/>"));
    // This file also matches the pattern, so ids are compared across files: a.do in both files
    // counts as a duplicate.
    write("a-request-config.xml", "<request id='a.do'><result/></request>");
    assertEquals("Request id a.do is duplicated.", error("<request id='a.do'><result/></request>"));
  }

  @Test
  void controllerMustNameAnExistingMethod() throws Exception {
    // The attribute needs package, class and method joined by dots. A bare class name is refused
    // before any lookup, and then a missing method and a missing class are reported separately.
    assertEquals("The controller attribute must be package.Class.method.",
        error("<request id='a.do' controller='DemoController'/>"));
    assertEquals("Class demo.DemoController has no public method nope.",
        error("<request id='a.do' controller='demo.DemoController.nope'/>"));
    assertEquals("Class demo.Nothing is not found.", error("<request id='a.do' controller='demo.Nothing.run'/>"));
  }
}
