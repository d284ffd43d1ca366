/*
 * Renders a service result as XML. A root c element carries the overall error state, followed by
 * one e element per configured target. For each target, the value is read through the result
 * object's getter and wrapped with the writer in a TargetValue, which is stored as a request
 * attribute. The value is then rendered either by an included resource or by a TargetValueWriter
 * chosen from the target's writer attribute.
 */
package nga.servlet.dsp.writer;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nga.servlet.ErrorInfo;
import nga.servlet.ServiceInfo;
import nga.servlet.WriterUtil;
import nga.servlet.config.TargetInfo;
import nga.servlet.config.TargetInfoList;
import nga.util.ConfigurationException;
import nga.util.MethodOperator;
import nga.util.Resource;

/**
 * デフォルトの結果出力です。
 * 出力内容は独自形式のXMLです。
 */
public class DefaultResultWriter extends AbstractResultWriter {
    /** 規定のリソース出力クラスです */
    public static final TargetValueWriter DEFAULT=new DefaultTargetValueWriter();

    /** ターゲット値のリクエスト変数名（{@value}）*/
    private static final String TARGET_VALUE="nga.dsp.target.value";

    /**
     * Filled lazily by getWriter(String); the one instance created for each writer class is reused
     * for later targets.
     */
    private Map<Class,TargetValueWriter> valueWriterMap=new HashMap<Class, TargetValueWriter>();


    protected void handleWrite(ServiceInfo serviceInfo) throws IOException,ServletException {
        Object resultObject=serviceInfo.getResultObject();
        HttpServletResponse response=serviceInfo.getResponse();
        response.setHeader("Cache-Control","no-cache");
        response.setHeader("Pragma","no-cache");
        response.setDateHeader ("Expires", 0);
        response.setContentType("text/xml; charset=UTF-8");
        PrintWriter writer=response.getWriter();
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.print("<c");
        ErrorInfo errorInfo=serviceInfo.getErrorInfo();
        // An exception takes precedence over a plain error message. Its message, or its class name
        // when the message is null, becomes the root's message attribute. The attribute has to be
        // printed before the start tag is closed.
        if (errorInfo.getException()!=null) {
            errorInfo.getException().printStackTrace();
            String s=errorInfo.getException().getMessage();
            if (s==null) {
                s=errorInfo.getException().getClass().getName();
            }
            printMessage(writer,s);
        }
        else if (errorInfo.getErrorMessage()!=null) {
            System.err.println(errorInfo.getErrorMessage());
            printMessage(writer,errorInfo.getErrorMessage());
        }
        if (errorInfo.hasError()) {
            writer.print(" is-error=\"true\"");
        }
        writer.println(">");
        // A null result has no getters, so its targets have no value.
        Map<String,Method> methodMap=new HashMap<String,Method>();
        if (resultObject!=null) {
            methodMap=MethodOperator.getGetterMethods(resultObject.getClass());
        }
        TargetInfoList targetInfoList=serviceInfo.getTargetInfoList();
        for (int i=0;i<targetInfoList.size();i++) {
            TargetInfo ti=targetInfoList.get(i);
            writer.print("<e");
            // Field errors are keyed by the target's value name, so a target with no matching
            // entry gets no error attributes.
            ErrorInfo.Item item=errorInfo.get(ti.getValue());
            if (item!=null) {
                writer.print(" is-error=\"true\"");
                String message=item.getMessage();
                if (message!=null) {
                    printMessage(writer,message);
                }
            }
            String cdata=ti.get("cdata");
            String include=ti.getInclude();
            TargetValueWriter valueWriter=null;
            // An included target needs no writer, so valueWriter stays null. The type check below
            // tests include first, so that null is never dereferenced.
            if (include==null) {
                valueWriter=getWriter(ti);
            }
            String type=ti.getType();
            // The type defaults to "inner" for included targets and for writers that generate
            // inner HTML. Any type turns CDATA on unless cdata is set explicitly; for example,
            // cdata="false" together with an include gives no CDATA.
            if (type==null && (include!=null || valueWriter.isGenerateInnerHTML())) {
                type="inner";
            }
            if (cdata==null && type!=null) {
                cdata="true";
            }
            if (type!=null) {
                writer.print(" type=\"");
                writer.print(type);
                writer.print("\"");
            }
            TargetValue targetValue=new TargetValue(serviceInfo,writer,resultObject);
            // Every other target attribute is copied onto the element, so a label entry becomes
            // label="...". The keys value, cdata, type, page and writer are used only for
            // configuration.
            for (Map.Entry<String,String> property:ti.entrySet()) {
                String s=property.getKey();
                if (!"value".equals(s) && !"cdata".equals(s) && !"type".equals(s) && !"page".equals(s) && !"writer".equals(s)) {
                    writer.print(" ");
                    writer.print(s);
                    writer.print("=\"");
                    writer.print(property.getValue());
                    writer.print("\"");
                }
            }
            if ("true".equals(cdata)) {
                writer.println("><![CDATA[");
            }
            else {
                writer.print(">");
            }
            Object o=null;
            try {
                String valueName=ti.getValue();
                if (valueName!=null) {
                    o=MethodOperator.get(methodMap.get(valueName),resultObject);
                }
            }
            catch (IllegalAccessException e) {
                throw new ServletException(e);
            }
            catch (InvocationTargetException e) {
                throw new ServletException(e.getCause());
            }
            // The TargetValue is stored in the request before rendering, so an included resource
            // can fetch it with getTargetValue. Each later target overwrites the attribute.
            targetValue.setup(o,ti);
            HttpServletRequest request=serviceInfo.getRequest();
            request.setAttribute(TARGET_VALUE,targetValue);
            if (include!=null) {
                request.getRequestDispatcher(include).include(request,response);
            }
            else {
                valueWriter.write(targetValue);
            }
            if ("true".equals(cdata)) {
                writer.println("]]>");
            }
            writer.println("</e>");
        }
        writer.println("</c>");
    }

    private void printMessage(PrintWriter writer,String message) {
        writer.print(" message=\"");
        writer.print(WriterUtil.format(message));
        writer.print("\"");
    }

    private TargetValueWriter getWriter(TargetInfo ti) {
        String writerName=ti.get("writer");
        if (writerName!=null) {
            return getWriter(writerName);
        }
        return DEFAULT;
    }

    /**
     * Any failure here becomes a ConfigurationException naming the class. This covers an unknown
     * class, a class without a usable no-argument constructor, and a class that is not a
     * TargetValueWriter.
     */
    private TargetValueWriter getWriter(String writerName) {
        TargetValueWriter writer;
        try {
            Class c=Class.forName(writerName);
            writer=valueWriterMap.get(c);
            if (writer==null) {
                writer=(TargetValueWriter)c.newInstance();
                valueWriterMap.put(c,writer);
            }
        }
        catch (Exception e) {
            throw new ConfigurationException(Resource.getMessage("nga.servlet.dsp.Message","m_invalid_writer_class",writerName),e);
        }
        return writer;
    }


    /**
     * Lets an included resource read the TargetValue of the target currently being rendered.
     */
    public static TargetValue getTargetValue(HttpServletRequest request) {
        return (TargetValue)request.getAttribute(TARGET_VALUE);
    }

}
