/*
 * Handles each HTTP request by its servlet path. service sets the locale and request charset,
 * stores a ServiceInfo as a request attribute, and resolves the RequestInfo. Once the request
 * holds the page lock, mainProc builds or reuses the page object, parses parameters, calls the
 * controller, and then either forwards or writes the result. Module configuration loads lazily
 * into a map shared across threads, while adapters, parsers and writers are kept per thread. init
 * must run before any request, because each thread's adapter is built from the class list that
 * init fills.
 */
package nga.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import nga.servlet.config.ModuleInfo;
import nga.servlet.config.ParameterInfo;
import nga.servlet.config.RequestInfo;
import nga.servlet.config.ResultInfo;
import nga.servlet.dsp.DefaultCongaServletFactory;
import nga.servlet.dsp.adapter.ExceptionLogger;
import nga.servlet.spi.CongaServletAdapter;
import nga.servlet.spi.CongaServletFactory;
import nga.servlet.spi.ParameterParser;
import nga.servlet.spi.ResultWriter;
import nga.util.ConfigurationException;
import nga.util.Resource;
import nga.util.UserLocale;

public class CongaServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;
  /**
   * Parameter name of window id.
   */
  public static final String WINDOW_ID = "_nga.window.id";
  /**
   * Parameter name of asynchronous request.
   */
  public static final String ASYNC = "_nga.async";

  /**
   * Name of initial parameter for system encoding.
   */
  public static final String SYSTEM_ENCODING = "nga.servlet.system.encoding";
  /**
   * Name of initial parameter for CharSet.
   */
  public static final String CHARSET = "nga.servlet.charset";
  /**
   * Name of initial parameter for configuration file.
   */
  public static final String CONFIG_DIR = "nga.servlet.request-config-dir";
  /**
   * Name of initial parameter for configuration file.
   */
  public static final String CONFIG_FILE = "nga.servlet.request-config-file";
  /**
   * Name of initial parameter for factory class.
   */
  public static final String FACTORY = "nga.servlet.factory";
  /**
   * Name of initial parameter for adapter class.
   */
  public static final String ADAPTER = "nga.servlet.adapter";
  /**
   * Request attribute under which service stores the ServiceInfo; getServiceInfo reads it back.
   */
  private static final String SERVICE_INFO = "nga.service.info";
  /**
   * The presence of this session attribute marks a session that adapters have already been told
   * about through sessionCreated.
   */
  private static final String SESSION_BINDING_LISTENER = "nga.session.binding.listener";

  /**
   * Chosen once in initFactory. It supplies the default parser, the default writer and per-request
   * resources.
   */
  private CongaServletFactory factory;
  private List<Class<? extends CongaServletAdapter>> adapterClassList;

  /**
   * Maps a module path prefix to its ModuleInfo. It is filled lazily in getRequestInfo under its
   * own monitor, because requests run concurrently.
   */
  private Map<String, ModuleInfo> moduleInfoMap = new HashMap<String, ModuleInfo>();
  /**
   * Maps a locale string to a charset. The null key holds the fallback used when no locale entry
   * matches.
   */
  private Map<String, String> charsetMap = new HashMap<String, String>();
  private Resource resource = new Resource(this.getClass().getPackage().getName() + ".Message");

  /**
   * Each thread gets its own multicaster over adapterClassList, initialised when it is created.
   * initAdapter must fill that list before the first get().
   */
  private ThreadLocal<CongaServletAdapter> adapter = new ThreadLocal<CongaServletAdapter>() {
    @Override
    protected synchronized CongaServletAdapter initialValue() {
      CongaServletAdapter multiCaster = new CongaServletAdapterMultiCaster(adapterClassList);
      try {
        multiCaster.init(CongaServlet.this);
      } catch (ServletException e) {
        // initialValue cannot throw checked exceptions, so a failed adapter init is rethrown as an
        // unchecked ConfigurationException.
        throw new ConfigurationException(e.getMessage(), e);
      }
      return multiCaster;
    }
  };
  /**
   * Parsers and writers are cached per thread and per class name, so those instances are never
   * shared between threads. Each servlet instance has its own cache, since the empty name stands
   * for its own factory's default.
   */
  private ThreadLocal<Map<String, ParameterParser>> parserMap = new ThreadLocal<Map<String, ParameterParser>>() {
    @Override
    protected synchronized Map<String, ParameterParser> initialValue() {
      return new HashMap<String, ParameterParser>();
    }
  };
  private ThreadLocal<Map<String, ResultWriter>> writerMap = new ThreadLocal<Map<String, ResultWriter>>() {
    @Override
    protected synchronized Map<String, ResultWriter> initialValue() {
      return new HashMap<String, ResultWriter>();
    }
  };
  /**
   * Fallback charset for requests, set from the init parameter or else the JVM file.encoding
   * property.
   */
  private String systemEncoding;

  /**
   * Initialize servlet.
   */
  public void init() throws ServletException {
    // Order matters: the adapter class list must exist before adapter.get() creates the first
    // multicaster below.
    initFactory();

    initAdapter();

    initEncoding();

    // Creating the init thread's adapter initialises it.
    adapter.get();
  }

  private void initAdapter() throws ServletException {
    adapterClassList = new ArrayList<Class<? extends CongaServletAdapter>>();
    String adapterList = getServletConfig().getInitParameter(ADAPTER);
    if (adapterList == null) {
      // With no ADAPTER parameter, ExceptionLogger is the only adapter.
      adapterClassList.add(ExceptionLogger.class);
    } else {
      try {
        // Class names are split on spaces, commas, line breaks, semicolons and colons, so "a.A,
        // b.B" yields two classes. A name that fails to load or is not a CongaServletAdapter fails
        // init with a ServletException.
        StringTokenizer st = new StringTokenizer(adapterList, " ,\n\r;:");
        while (st.hasMoreTokens())
          adapterClassList.add(Class.forName(st.nextToken()).asSubclass(CongaServletAdapter.class));
      } catch (Exception e) {
        throw new ServletException(e);
      }
    }
  }

  private void initEncoding() {
    systemEncoding = getServletConfig().getInitParameter(SYSTEM_ENCODING);
    if (systemEncoding == null)
      systemEncoding = System.getProperty("file.encoding");

    // ex. ja=Shift_JIS; fr=ISO-8859-1; en_US=UTF-8;
    String cs = getServletConfig().getInitParameter(CHARSET);
    if (cs == null) {
      // Without CHARSET, every locale falls through to the null key and gets the system encoding.
      charsetMap.put(null, systemEncoding);
    } else {
      // Each token must be one locale=charset pair. Because colons, commas and whitespace also
      // split tokens, a pair cannot contain any of them.
      StringTokenizer st = new StringTokenizer(cs, " ;,:\t\n\r");
      while (st.hasMoreTokens()) {
        String line = st.nextToken();
        int index = line.indexOf('=');
        String locale = null;
        String charset = systemEncoding;
        // For "ja=Shift_JIS" the index is 2, giving locale "ja" and charset "Shift_JIS". A token
        // with no '=', or with '=' first or last such as "ja=", is stored under the null key with
        // the system encoding, which replaces the default.
        if (index > 0 && index < line.length() - 1) {
          locale = line.substring(0, index).trim();
          charset = line.substring(index + 1).trim();
        }
        charsetMap.put(locale, charset);
      }
    }
  }

  private void initFactory() throws ServletException {
    String factoryClassName = getServletConfig().getInitParameter(FACTORY);
    if (factoryClassName != null) {
      try {
        // The class is loaded by name and built through its no-argument constructor. Any failure
        // becomes a ServletException.
        factory = Class.forName(factoryClassName).asSubclass(CongaServletFactory.class).newInstance();
      } catch (Exception e) {
        throw new ServletException(e);
      }
    } else {
      factory = new DefaultCongaServletFactory();
    }
  }

  /**
   * Controll request.
   */
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException {
    // Must come first: initCharset and getResource both read this locale back through UserLocale.
    UserLocale.setLocale(request.getLocale());

    // The charset is set before any parameter is read, because setCharacterEncoding only affects
    // parameters read after it.
    initCharset(request);

    ServiceInfo serviceInfo = new ServiceInfo(this, request, response, systemEncoding);
    request.setAttribute(SERVICE_INFO, serviceInfo);

    // A servlet path such as "/mod/req" is later split by getRequestInfo into module "/mod" and
    // request "req".
    String requestId = request.getServletPath();
    serviceInfo.setRequestId(requestId);

    checkSession(serviceInfo);

    try {
      adapter.get().begin(serviceInfo);

      // Get module
      RequestInfo requestInfo = getRequestInfo(requestId);
      // An unknown path becomes a ConfigurationException, which the outer catch hands to the
      // adapters' abort.
      if (requestInfo == null)
        throw new ConfigurationException(resource.message("m_request_not_found", requestId));

      serviceInfo.setRequestInfo(requestInfo);
      serviceInfo.setResource(getResource(requestInfo));
      serviceInfo.setErrorInfo(new ErrorInfo(serviceInfo.getResource()));

      // With module id "m", page id "p" and window id "w1", the key is "m/p@w1".
      String pageKey = CongaServlet.getPageKey(request, requestInfo.getPageId(), requestInfo.getModuleInfo().getId());

      try {
        if (lock(request, pageKey))
          mainProc(serviceInfo, pageKey);
        else {
          // Page is in use; request is ignored.
          response.setContentType("text/xml; charset=UTF-8");
          PrintWriter writer = response.getWriter();
          writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
          writer.println("<c></c>");
        }
      } finally {
        // A lock this request took is removed in every outcome, including exceptions thrown from
        // mainProc.
        unlock(request, pageKey);
      }
    } catch (Throwable e) {
      // Every Throwable, Errors included, goes to the adapters instead of the container; whether
      // it surfaces further depends on the adapters.
      adapter.get().abort(serviceInfo, e);
    } finally {
      // end runs after both success and abort, with the original request id even if the request
      // was forwarded.
      adapter.get().end(serviceInfo, requestId);
    }
  }

  private void checkSession(final ServiceInfo serviceInfo) throws ServletException {
    HttpSession session = serviceInfo.getSession();
    // Only a session's first request registers the listener and raises sessionCreated; later
    // requests find the attribute and skip both steps.
    if (session.getAttribute(SESSION_BINDING_LISTENER) == null) {
      session.setAttribute(SESSION_BINDING_LISTENER, new HttpSessionBindingListener() {
        public void valueBound(HttpSessionBindingEvent event) {
        }

        // Runs when the attribute is removed, for example when the session is invalidated. It uses
        // whatever adapter belongs to the thread doing the removal.
        public void valueUnbound(HttpSessionBindingEvent event) {
          adapter.get().sessionDestroyed(CongaServlet.this, event.getSession());
        }
      });

      adapter.get().sessionCreated(serviceInfo);
    }
  }

  private boolean lock(HttpServletRequest request, String pageKey) {
    String param = request.getParameter(ASYNC);
    // The lock lives in the session under the page key plus "*lock", so it is per session, page
    // and window.
    String attrName = pageKey + "*lock";

    HttpSession session = request.getSession();

    if (param == null) {
      // Without the ASYNC parameter, the request polls every 20 ms until the page is free, with no
      // timeout.
      while (true) {
        if (tryLock(request, session, attrName))
          return true;
        try {
          // An interruption is ignored and polling continues.
          Thread.sleep(20);
        } catch (Exception e) {
        }
      }
    } else {
      // "true" in any letter case skips locking entirely, so the request may run alongside one
      // that holds the page. Any other value gets a single attempt.
      if (Boolean.parseBoolean(param))
        // Asynchronous request always runs.
        return true;
      else {
        // Otherwise the request runs only while the page is not in use.
        return tryLock(request, session, attrName);
      }
    }
  }

  /**
   * Takes the lock when the page is free, and marks it on the request as this request's own. The
   * check and the set run together under one class-wide monitor.
   */
  private boolean tryLock(HttpServletRequest request, HttpSession session, String attrName) {
    // The class monitor is shared by every servlet instance and session, which makes the check and
    // the set atomic with respect to every other tryLock call.
    synchronized (CongaServlet.class) {
      if (session.getAttribute(attrName) != null)
        return false;
      session.setAttribute(attrName, attrName);
      // The matching request attribute records ownership, so unlock removes only a lock this
      // request took. A request that ran asynchronously or lost the race leaves the holder's lock
      // in place.
      request.setAttribute(attrName, attrName);
      return true;
    }
  }

  private void unlock(HttpServletRequest request, String pageKey) {
    if (request.getAttribute(pageKey + "*lock") != null)
      request.getSession().removeAttribute(pageKey + "*lock");
  }

  private void mainProc(ServiceInfo serviceInfo, String pageKey) throws Throwable {
    HttpServletRequest request = serviceInfo.getRequest();

    RequestInfo requestInfo = serviceInfo.getRequestInfo();

    ResultInfo resultInfo = requestInfo.getResultInfo();

    String oldRequestId = serviceInfo.getRequestId();
    // The configured forward is the candidate next request id.
    String newRequestId = resultInfo.getForward();

    // Build page
    Object pageObject = getPageObject(request, requestInfo, pageKey);
    serviceInfo.setPageObject(pageObject);

    Object resultObject = null;

    boolean parsed = true;
    ParameterInfo parameterInfo = requestInfo.getParameterInfo();
    // Without ParameterInfo, parsed stays true and the controller may still run.
    if (parameterInfo != null)
      // Parsing parameters
      parsed = getParameterParser(parameterInfo).parse(serviceInfo);

    // A failed parse skips the controller, but a result is still written or forwarded.
    if (parsed && requestInfo.getControllerClass() != null) {
      // Invoke controller
      resultObject = execController(serviceInfo, requestInfo, pageObject, pageKey);
      // Whenever a controller runs, the next id is re-read from serviceInfo, which replaces the
      // configured forward. If it still equals the current id, no forward happens.
      newRequestId = serviceInfo.getRequestId();
    }

    if (resultObject == null)
      // If result is null, use page object as result.
      // Some controller change directly result.
      resultObject = pageObject;

    // A forward happens only when the next id differs from the current one; otherwise the result
    // is written.
    if (newRequestId != null && !newRequestId.equals(oldRequestId)) {
      // Re-service with new request
      adapter.get().forwarding(serviceInfo, oldRequestId, newRequestId);
      request.getRequestDispatcher(newRequestId).forward(request, serviceInfo.getResponse());
    } else {
      // Writing result
      serviceInfo.setResultObject(resultObject);
      getResultWriter(resultInfo).write(serviceInfo);
    }
  }

  private void initCharset(HttpServletRequest request) throws UnsupportedEncodingException {
    String contentType = request.getContentType();
    // Only an exact ";charset=" is found, and 9 is its length. "text/plain;charset=UTF-8" yields
    // "UTF-8", while "text/plain; charset=UTF-8" (with a space) falls back to the configured map.
    int index = contentType == null ? -1 : contentType.lastIndexOf(";charset=");
    String charset;
    if (index > -1) {
      // Content-Type is defined in MIME header.
      charset = contentType.substring(index + 9);
    } else {
      // Content-Type is defined in servlet init-param.
      Locale locale = UserLocale.getLocale();
      // Matching uses the whole locale string, so the key "en_US" is looked up and an "en" entry
      // does not match it.
      charset = locale == null ? null : charsetMap.get(locale.toString());
      if (charset == null) {
        charset = charsetMap.get(null);
        if (charset == null)
          charset = systemEncoding;
      }
    }
    request.setCharacterEncoding(charset);
  }

  private RequestInfo getRequestInfo(String path) throws ServletException {
    int index = path.lastIndexOf('/');
    // For "/mod/req", the last slash is at 4, giving module "/mod" and request id "req".
    String moduleName = path.substring(0, index);
    String requestId = path.substring(index + 1);

    ModuleInfo moduleInfo;
    // Loading happens inside the lock, so two first requests never both build the same module, but
    // requests for other modules wait meanwhile.
    synchronized (moduleInfoMap) {
      // Moduleが未初期化ならば初期化する
      moduleInfo = moduleInfoMap.get(moduleName);
      if (moduleInfo == null) {
        moduleInfo = new RequestConfigInitializer().getModuleInfo(moduleName, getServletConfig(), getServletContext());
        moduleInfoMap.put(moduleName, moduleInfo);
      }
    }

    return moduleInfo.getRequestInfo(requestId);
  }

  private Resource getResource(RequestInfo requestInfo) {
    Locale locale = UserLocale.getLocale();
    String resourceName = requestInfo.getResourceName();
    return factory.getResource(locale, resourceName);
  }

  public static ServiceInfo getServiceInfo(HttpServletRequest request) {
    return (ServiceInfo) request.getAttribute(SERVICE_INFO);
  }

  private static String getPageKey(HttpServletRequest request, String pageId, String moduleName) {
    String windowId = request.getParameter(WINDOW_ID);
    // A missing window id becomes the empty string, so all requests without one share a single key
    // per page.
    if (windowId == null)
      windowId = "";
    return moduleName + "/" + pageId + "@" + windowId;
  }

  public static String getWindowId() {
    // The id comes from the current millisecond, so two calls within the same millisecond return
    // the same id.
    return "w" + System.currentTimeMillis();
  }

  private Object getPageObject(HttpServletRequest request, RequestInfo requestInfo, String key)
      throws InstantiationException, IllegalAccessException {
    String pageId = requestInfo.getPageId();
    Class pageClass = null;
    try {
      pageClass = requestInfo.getPageClass();
      if (pageClass == null)
        return null;
    } catch (ClassNotFoundException e) {
      throw new ConfigurationException(resource.message("m_class_not_found", requestInfo.getPage()), e);
    }

    // With a page id, the object is kept in the session under the page key and reused by later
    // requests from the same window; without one, each request gets a new instance.
    if (pageId != null) {
      // Page is bind to scope.
      Object pageObject = request.getSession().getAttribute(key);
      if (pageObject == null) {
        pageObject = pageClass.newInstance();
        request.getSession().setAttribute(key, pageObject);
      }
      return pageObject;
    } else {
      // Page is disposable.
      return pageClass.newInstance();
    }
  }

  private ParameterParser getParameterParser(ParameterInfo parameterInfo) throws InstantiationException,
      IllegalAccessException {
    Class<ParameterParser> parserClass = parameterInfo.getParser();
    // The empty name is the cache key for the factory's default parser, used when the
    // configuration names no class.
    String parserClassName = "";
    if (parserClass != null)
      parserClassName = parserClass.getName();

    // The cache is per thread, so one parser instance never serves two threads at once.
    ParameterParser parser = parserMap.get().get(parserClassName);
    if (parser == null) {
      if ("".equals(parserClassName))
        parser = factory.createParameterParser();
      else
        parser = parserClass.newInstance();
      parserMap.get().put(parserClassName, parser);
    }

    return parser;
  }

  private Object execController(ServiceInfo serviceInfo, RequestInfo requestInfo, Object valueObject, String pageKey)
      throws Throwable {
    // Controllers are stored in the session per page key, so each window's page keeps its own
    // instances. State in controller fields therefore persists across requests.
    String attrName = "controllerMap@" + pageKey;

    // Controllerをセッションに退避する
    Map<Class, Object> controllerMap = (Map<Class, Object>) serviceInfo.getSession().getAttribute(attrName);
    if (controllerMap == null) {
      controllerMap = new HashMap<Class, Object>();
      serviceInfo.getSession().setAttribute(attrName, controllerMap);
    }

    Class c = requestInfo.getControllerClass();
    Object controller = controllerMap.get(c);
    if (controller == null) {
      controller = c.newInstance();
      controllerMap.put(c, controller);
    }

    Method method = requestInfo.getControllerMethod();

    // 引数を設定する
    Class[] paramClass = method.getParameterTypes();
    Object[] param = new Object[paramClass.length];
    // Each parameter receives the first assignable value in this order: ServiceInfo, request,
    // response, page object; otherwise it stays null. Because of isAssignableFrom, a parameter
    // typed Object receives the ServiceInfo.
    for (int i = 0; i < param.length; i++) {
      if (paramClass[i].isAssignableFrom(ServiceInfo.class))
        param[i] = serviceInfo;
      else if (paramClass[i].isAssignableFrom(HttpServletRequest.class))
        param[i] = serviceInfo.getRequest();
      else if (paramClass[i].isAssignableFrom(HttpServletResponse.class))
        param[i] = serviceInfo.getResponse();
      else if (valueObject != null && paramClass[i].isAssignableFrom(valueObject.getClass()))
        param[i] = valueObject;
    }

    Object resultObject = null;

    // Invoke
    if (adapter.get().checkParameter(serviceInfo, controller, method, param)) {
      try {
        resultObject = method.invoke(controller, param);
      } catch (InvocationTargetException e) {
        // The controller's own exception is unwrapped, so abort sees it rather than the reflection
        // wrapper.
        throw e.getCause();
      }
      adapter.get().editResult(serviceInfo, controller, method, resultObject);
    }

    return resultObject;
  }

  private ResultWriter getResultWriter(ResultInfo resultInfo) throws InstantiationException, IllegalAccessException {
    Class<ResultWriter> writerClass = resultInfo.getWriter();
    String writerClassName = "";
    if (writerClass != null)
      writerClassName = writerClass.getName();

    // Uses the same per-thread, per-class-name cache as the parsers, with the empty name meaning
    // the factory default.
    ResultWriter writer = writerMap.get().get(writerClassName);
    if (writer == null) {
      if ("".equals(writerClassName))
        writer = factory.createResultWriter();
      else
        writer = writerClass.newInstance();
      writerMap.get().put(writerClassName, writer);
    }

    return writer;
  }

  /**
   * Terminate servlet.
   */
  @Override
  public void destroy() {
    try {
      // If the destroying thread has no adapter yet, get() first creates and initialises one.
      adapter.get().destroy(this);
    } finally {
      super.destroy();
    }
  }
}
