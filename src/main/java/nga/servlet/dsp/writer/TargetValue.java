/*
 * Carries what a renderer needs for one target. The writer, service info and result object are
 * fixed at construction, and setup adds the target's value and configuration. DefaultResultWriter
 * creates one TargetValue per target and fills it before any writer or included resource reads it.
 */
package nga.servlet.dsp.writer;

import java.io.PrintWriter;

import nga.servlet.ErrorInfo;
import nga.servlet.ServiceInfo;
import nga.servlet.config.TargetInfo;

/**
 * ターゲット値クラスです。
 *
 * @see DefaultResultWriter
 */
public class TargetValue {
    private PrintWriter writer;
    private ServiceInfo serviceInfo;
    private Object resultObject;
    private Object value;
    private TargetInfo targetInfo;

    public TargetValue(ServiceInfo serviceInfo,PrintWriter writer,Object resultObject) {
        this.writer=writer;
        this.resultObject=resultObject;
        this.serviceInfo=serviceInfo;
    }

    /**
     * Until this is called, getValue and getTargetInfo return null.
     */
    public void setup(Object value,TargetInfo targetInfo) {
        this.value=value;
        this.targetInfo=targetInfo;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public ErrorInfo getErrorInfo() {
        return serviceInfo.getErrorInfo();
    }

    public Object getResultObject() {
        return resultObject;
    }

    public Object getValue() {
        return value;
    }

    public TargetInfo getTargetInfo() {
        return targetInfo;
    }
}
