/*
 * Per-request bundle handed to service classes. It holds the servlet, request, response, session
 * and system encoding fixed at construction, plus request info, error info, resource, page object
 * and result object set later. Those later values have package-private setters, so only
 * nga.servlet code changes them; requestId alone has a public setter. The config getters reach
 * through requestInfo.
 */
package nga.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nga.servlet.config.ParameterInfo;
import nga.servlet.config.PropertyInfoMap;
import nga.servlet.config.RequestInfo;
import nga.servlet.config.ResultInfo;
import nga.servlet.config.TargetInfoList;
import nga.util.Resource;

/**
 * サービスクラスにパラメータとして渡される情報のカプセルです。
 */
public class ServiceInfo {
	
    /** サーブレット **/
    private CongaServlet servlet;
	
	/** リクエスト **/
	private HttpServletRequest request;

	/** レスポンス **/
	private HttpServletResponse response;
	
	/** セッション **/
	private HttpSession session;
	
	/** システムエンコーディング **/
	private String systemEncoding;
	
	/** エラー情報 **/
	private ErrorInfo errorInfo;

	/** 要求情報 **/
	private RequestInfo requestInfo;

    /** 要求ID **/
    private String requestId;
	
	/** リソース **/
	private Resource resource;


	/** ページオブジェクト **/
	private Object pageObject;
	
	/** 成功リザルトオブジェクト **/
	private Object resultObject;
	
	
	/**
	 * コンストラクタです。<br>
	 * @param servlet サーブレット
	 * @param request リクエスト
	 * @param response レスポンス
	 * @param systemEncoding システムエンコーディング
	 */
	ServiceInfo(CongaServlet servlet,
				HttpServletRequest request,
				HttpServletResponse response,
                String systemEncoding) {
        this.servlet = servlet;
		this.request = request;
		this.response = response;
		// HttpServletRequest.getSession() creates a session when none exists, so building this
		// object always leaves the request with a session.
		session = request.getSession();
		this.systemEncoding = systemEncoding;
	}
	
	public CongaServlet getServlet() {
		return servlet;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public HttpServletResponse getResponse() {
		return response;
	}
	
	public HttpSession getSession() {
		return session;
	}

	public String getSystemEncoding() {
		return systemEncoding;
	}
	
	public ErrorInfo getErrorInfo() {
		return errorInfo;
	}
	
	void setErrorInfo(ErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}
	
	public RequestInfo getRequestInfo() {
		return requestInfo;
	}
	
	void setRequestInfo(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}
	
	public String getRequestId() {
		return requestId;
	}
	
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    void setResource(Resource resource) {
        this.resource = resource;
    }
    
    public Resource getResource() {
        return resource;
    }
    	
    /**
     * Fails with NullPointerException if setRequestInfo has not been called yet. The target,
     * parameter and property getters below depend on this same chain.
     */
    public ResultInfo getResultInfo() {
    	return requestInfo.getResultInfo();
    }

    public TargetInfoList getTargetInfoList() {
    	return getResultInfo().getTargetInfoList();
    }
    	
    public ParameterInfo getParameterInfo() {
    	return requestInfo.getParameterInfo();
    }
    	
    public PropertyInfoMap getPropertyInfoMap() {
    	// Also fails with NullPointerException when the request defines no parameter info.
    	return requestInfo.getParameterInfo().getPropertyInfoMap();
    }

	public Object getPageObject() {
		return pageObject;
	}
		
	void setPageObject(Object pageObject) {
		this.pageObject = pageObject;
	}
	
	public Object getResultObject() {
		return resultObject;
	}
	
	void setResultObject(Object resultObject) {
		this.resultObject = resultObject;
	}
}
