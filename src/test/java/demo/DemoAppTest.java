/*
 * Runs the example web application from src/test/webapp in an embedded Jetty on a free port and
 * drives it with an HTTP client that keeps cookies, checking the XML, CSV and status codes that
 * come back. The server and app start once and are shared by all tests. Each test instance builds
 * its own client, so sessions don't carry from one test to the next. Helpers build requests
 * against the chosen port, and body asserts status 200 before it returns the text.
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example web application in an embedded Jetty, sent real HTTP requests.
 */
class DemoAppTest {
  private static Server server;
  private static WebAppContext app;
  private static int port;
  private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port; the real one is read back after start.
    server = new Server(0);
    app = new WebAppContext("src/test/webapp", "/");
    // Classes load from the test classpath first, so the webapp uses the demo classes compiled
    // here.
    app.setParentLoaderPriority(true);
    server.setHandler(app);
    server.start();
    port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private HttpRequest.Builder request(String path, String... headers) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    // headers takes names and values in turn, so the var-args must come in pairs.
    return headers.length == 0 ? request : request.headers(headers);
  }

  private HttpResponse<String> get(String path) throws Exception {
    return client.send(request(path).build(), HttpResponse.BodyHandlers.ofString());
  }

  private String body(HttpRequest.Builder request) throws Exception {
    HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // The body is the assertion message, so a failed request shows the server's answer.
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  private String body(String path) throws Exception {
    return body(request(path));
  }

  @Test
  void bindsParametersIntoThePage() throws Exception {
    // %5B and %5D are the brackets of lines[1].qty; total has a thousands separator that the page
    // receives without; _name is expected to bind nothing, since name stays Ann.
    String xml = body("/demo/bind.do?name=Ann&code=12&count=3&total=1,007&price=1234.5&active=true"
        + "&day=2024/02/29&owner.item=Bob&lines%5B1%5D.qty=5&colors=1&_name=skipped");
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<c>\n<e>Ann</e>\n<e>12</e>\n"
        + "<e>3</e>\n<e>1007</e>\n<e format=\"#,##0.00\">1,234.50</e>\n<e>true</e>\n"
        + "<e format=\"yyyy-MM-dd\">2024-02-29</e>\n<e>Bob:0</e>\n<e>[apple:0, pear, big:5]</e>\n"
        + "<e format=\"%s=%s\">g=green</e>\n"), xml);
  }

  @Test
  void sessionPageStaysAndClassPageIsNew() throws Exception {
    // The cookie manager keeps the session, so a later bind.do with no name still shows Ann; a new
    // window id gives a fresh page, and plain.do keeps no page between requests.
    body("/demo/bind.do?name=Ann");
    assertTrue(body("/demo/bind.do").contains("<e>Ann</e>"));
    assertTrue(body("/demo/bind.do?_nga.window.id=w2").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<c>\n<e></e>"));
    assertTrue(body("/demo/plain.do?name=Cy").contains("<e>Cy</e>"));
    assertTrue(body("/demo/plain.do").contains("<e></e>"));
  }

  @Test
  void rejectedValuesAreMarked() throws Exception {
    // %26 is an ampersand: the ten-character name fails the limit of eight and comes back escaped,
    // and 1x fails the digit char-type.
    String xml = body("/demo/bind.do?name=Ann%26Co.Ltd&code=1x");
    assertTrue(xml.contains("<c is-error=\"true\">\n<e is-error=\"true\" message=\"Name is longer than 8 characters.\">"
        + "Ann&amp;Co.Ltd</e>\n<e is-error=\"true\" message=\"1x must be of char-type digit.\">1x</e>\n"), xml);
  }

  @Test
  void controllerIsKeptPerSessionAndSetsItsResult() throws Exception {
    // The first call has no bound name, so the controller sets the error message; after a bind,
    // the same session's controller reports 2 calls.
    assertTrue(body("/demo/count.do").contains("<c message=\"Enter a name first\" is-error=\"true\">\n<e>1</e>"));
    body("/demo/bind.do?name=Ann");
    assertTrue(body("/demo/count.do").contains("<c>\n<e>2</e>"));
  }

  @Test
  void targetsFormatThemselves() throws Exception {
    // %3C is a less-than sign, escaped in the text target but left raw inside the CDATA of the
    // included one.
    String xml = body("/demo/bind.do?name=A%3CB");
    assertTrue(xml.contains("<e type=\"text\" css=\"big\" id=\"loud\">*A&lt;B*</e>\n"
        + "<e type=\"inner\" include=\"/demo/include\" id=\"html\"><![CDATA[\n<b>A<B</b>]]>\n</e>\n</c>"), xml);
  }

  @Test
  void forwardsToAnotherRequest() throws Exception {
    assertTrue(body("/demo/go.do?name=Zed").contains("<e>Zed</e>"));
    assertTrue(body("/demo/jump.do?name=Jo").contains("<e>Jo</e>"));
  }

  @Test
  void failuresAnswerWithAnErrorStatus() throws Exception {
    // An unknown request and a controller that throws both answer with 500.
    assertEquals(500, get("/demo/nothing.do").statusCode());
    assertEquals(500, get("/demo/fail.do").statusCode());
  }

  @Test
  void downloadsTheLinesAsCsv() throws Exception {
    // Binds a quantity into the session page first, so the download shows 5 on the second line.
    body("/demo/bind.do?lines%5B1%5D.qty=5");
    HttpResponse<String> response = get("/demo/lines.do");
    assertEquals("text/csv; charset=UTF-8", response.headers().firstValue("Content-Type").get());
    assertEquals("attachment; filename=\"lines.csv\"", response.headers().firstValue("Content-Disposition").get());
    assertEquals("\"Item\",\"Qty\",\"Day\",\"Price\",\r\n\"apple\",0,\"2024-01-31\",1.2,\r\n"
        + "\"pear, big\",5,\"2024-01-31\",1.2,\r\n", response.body());
  }

  @Test
  void adaptersHearEveryHookInListOrder() throws Exception {
    // hooks is static and shared across requests, so it is cleared before the requests under test.
    HookLogger.hooks.clear();
    assertTrue(body("/demo/jump.do?veto=1&name=Jo").endsWith("<c>\n</c>\n"));
    body("/demo/jump.do?name=Jo");
    assertEquals(500, get("/demo/fail.do").statusCode());
    assertTrue(body("/demo/logout.do").endsWith("<c>\n<e></e>\n</c>\n"));
    HookLogger.hooks.removeIf("init"::equals);
    // Per request: begin, then checkParameter, then editResult or abort, then end; a veto skips
    // editResult. A forward nests the target's begin and end before the first request's end.
    // Invalidating the session raises sessionDestroyed during the controller call, before
    // editResult.
    assertEquals(List.of("sessionCreated", "begin /demo/jump.do", "checkParameter jump false", "end /demo/jump.do",
        "begin /demo/jump.do", "checkParameter jump true", "editResult jump", "forwarding /demo/jump.do /demo/plain.do",
        "begin /demo/plain.do", "end /demo/plain.do", "end /demo/jump.do",
        "begin /demo/fail.do", "checkParameter fail true", "abort demo failure", "end /demo/fail.do",
        "begin /demo/logout.do", "checkParameter logout true", "sessionDestroyed", "editResult logout",
        "end /demo/logout.do"), HookLogger.hooks);
    HookLogger.hooks.clear();
    // Restarting the context must give destroy and then init; sessionDestroyed entries are removed
    // before comparing.
    app.stop();
    app.start();
    HookLogger.hooks.removeIf("sessionDestroyed"::equals);
    assertEquals(List.of("destroy", "init"), HookLogger.hooks);
  }

  @Test
  void messagesComeFromTheRequestsBundleThenTheFactorysDefault() throws Exception {
    // An empty required name takes the demo bundle's message; with Accept-Language ja the form's
    // messages come in that language, and a bad day names the form's pattern.
    assertTrue(body("/demo/bind.do?name=").contains("message=\"Please enter Name.\""));
    String xml = body(request("/demo/form.do?name=&day=x", "Accept-Language", "ja"));
    assertTrue(xml.contains("<e is-error=\"true\" message=\"Nameを入力してください。\"></e>\n"
        + "<e is-error=\"true\" message=\"Day: x is not a date of the form dd.MM.yyyy.\""), xml);
    assertTrue(body("/demo/form.do?day=31.12.2024").contains("<e format=\"yyyy-MM-dd\">2024-12-31</e>"));
  }

  private String post(String language, String contentType, String form) throws Exception {
    return body(request("/demo/bind.do", "Accept-Language", language, "Content-Type", contentType)
        .POST(HttpRequest.BodyPublishers.ofString(form)));
  }

  @Test
  void parametersAreDecodedInTheCharsetOfTheLocale() throws Exception {
    String form = "application/x-www-form-urlencoded";
    // Without a charset, the ja body is read in that locale's charset; an explicit charset takes
    // precedence, and fr reads the body as UTF-8.
    assertTrue(post("ja", form, "name=%93%FA%96%7B").contains("<e>日本</e>"));
    assertTrue(post("ja", form + ";charset=UTF-8", "name=%E6%97%A5%E6%9C%AC").contains("<e>日本</e>"));
    assertTrue(post("fr", form, "name=%E6%97%A5%E6%9C%AC").contains("<e>日本</e>"));
  }

  /**
   * Send the path while slow.do, which takes a second, runs on the same page, and check how long
   * it took.
   */
  private String whileSlow(String path, long least, long most, String... first) throws Exception {
    // Starts slow.do without waiting for it, then sleeps so that it holds the page before the
    // measured request is sent.
    CompletableFuture<HttpResponse<String>> slow = client.sendAsync(request("/demo/slow.do").build(),
        HttpResponse.BodyHandlers.ofString());
    Thread.sleep(200);
    for (String before : first)
      body(before);
    long start = System.currentTimeMillis();
    String xml = body(path);
    long took = System.currentTimeMillis() - start;
    // The measured time must lie in [least, most) milliseconds, and the slow request must still
    // end with 200.
    assertTrue(least <= took && took < most, path + " took " + took + " ms");
    assertEquals(200, slow.get().statusCode());
    return xml;
  }

  @Test
  void onePageServesOneRequestAtATime() throws Exception {
    body("/demo/count.do");
    // A second slow.do waits for the first one and then runs its own second, so it takes at least
    // 1500 ms; with _nga.async=true it still waits but finishes under 1500 ms.
    whileSlow("/demo/slow.do", 1500, 10000);
    whileSlow("/demo/slow.do?_nga.async=true", 900, 1500);
    // With _nga.async=false it doesn't wait and answers at once with an empty c element.
    assertTrue(whileSlow("/demo/slow.do?_nga.async=false", 0, 700).endsWith("\n<c></c>\n"));
    // The count.do requests sent first, with or without async, don't spare the measured one from
    // waiting at least 500 ms.
    whileSlow("/demo/count.do", 500, 10000, "/demo/count.do?_nga.async=true", "/demo/count.do?_nga.async=false");
  }
}
