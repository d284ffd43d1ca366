/*
 * Streams a list or array result as delimited text, with one line per element and one field per
 * configured target. write is the entry point. It reads the delimiter and quote mode, stores the
 * output stream and target list in fields, and may narrow both to a child target. It then prints
 * an optional header and the detail rows. The print methods depend on those fields, so they work
 * only after write has set them. Every field is followed by the delimiter, including the last
 * field on a line.
 */
package nga.servlet.dsp.writer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

import nga.servlet.config.ResultInfo;
import nga.servlet.config.TargetInfo;
import nga.servlet.config.TargetInfoList;
import nga.util.ConfigurationException;
import nga.util.FormatUtil;
import nga.util.MethodOperator;
import nga.util.Resource;

/**
 * CSVファイルのダウンローダーです。
 */
public class CSVDownloader extends Downloader {

    /**
     * AUTO quotes a field only when it contains the delimiter. STRING always quotes text and date
     * fields and treats every other field as AUTO does. NO never quotes.
     */
    public static enum QuoteType {AUTO,STRING,NO};

    private QuoteType quoteType = QuoteType.NO;
    private String delimiter = ",";
    private ServletOutputStream outputStream;
    private TargetInfoList targetInfoList;

    /**
     * Matching is exact and case-sensitive, so "auto", a missing value or any unknown text all
     * select NO.
     */
    private void setQuoteType(String type) {
        if ("AUTO".equals(type)) {
            quoteType = QuoteType.AUTO;
        }
        else if ("STRING".equals(type)) {
            quoteType = QuoteType.STRING;
        }
        else {
            quoteType = QuoteType.NO;
        }
    }

    protected void println() throws IOException {
        outputStream.println();
    }

    private void print(String text,boolean quote) throws IOException {
        outputStream.print(convert(text,quote));
        if (getDelimiter()!=null) {
            outputStream.print(getDelimiter());
        }
    }

    /**
     * With a null delimiter, the AUTO path quotes nothing. Quoting doubles any inner quotes, so He
     * said "hi" becomes "He said ""hi""". In STRING mode with quote false, the number 1.5 with
     * delimiter "." still ends up quoted, because it contains the delimiter.
     */
    private String convert(String text,boolean quote) {
        if (text==null) {
            text="";
        }
        boolean qt=false;
        if (quoteType==QuoteType.STRING && quote) {
            qt=true;
        }
        else if (quoteType==QuoteType.NO) {
            qt=false;
        }
        else {
            if (getDelimiter()!=null) {
                qt=text.indexOf(getDelimiter())>=0;
            }
        }
        if (qt) {
            return "\""+text.replace("\"","\"\"")+"\"";
        }
        return text;
    }

    public void print(String value) throws IOException {
        print(value,true);
    }

    public void print(long value) throws IOException {
        print(String.valueOf(value),false);
    }

    public void print(double value) throws IOException {
        print(String.valueOf(value),false);
    }

    public void print(BigDecimal value) throws IOException {
        if (value==null) {
            print("",false);
        }
        else {
            print(value.toString(),false);
        }
    }

    /**
     * A null value prints as zero at the given scale, so scale 2 gives 0.00, whereas
     * print(BigDecimal) leaves the field empty. ROUND_DOWN truncates toward zero: 1.239 and -1.239
     * at scale 2 give 1.23 and -1.23.
     */
    public void print(BigDecimal value,int scale) throws IOException {
        if (value==null) {
            value=new BigDecimal("0");
        }
        print(value.setScale(scale,BigDecimal.ROUND_DOWN).toString(),false);
    }

    /**
     * Dates count as text for quoting, so in STRING mode even a null date prints as a quoted empty
     * field.
     */
    public void print(Date value,String fmt) throws IOException {
        if (value==null) {
            print("",true);
        }
        else {
            print(FormatUtil.format(value,fmt),true);
        }
    }

    public QuoteType getQuoteType() {
        return quoteType;
    }

    /**
     * A header row is written only if at least one target has a label. Any target without a label
     * then gets an empty header field.
     */
    protected boolean hasHeader() {
        for (TargetInfo targetInfo:targetInfoList) {
            if (TargetValueWriter.getLabel(targetInfo)!=null) {
                return true;
            }
        }
        return false;
    }

    protected void write(ResultInfo resultInfo,ServletOutputStream outputStream,Object resultObject) throws IOException,ServletException {
        // Defaults apply on each call, so a delimiter set earlier with setDelimiter is replaced by
        // the configured value or ",".
        setDelimiter(resultInfo.get("delimiter",","));
        setQuoteType(resultInfo.get("quote-type","NO"));
        this.outputStream=outputStream;
        targetInfoList=resultInfo.getTargetInfoList();
        String target=resultInfo.get("target",null);
        if (target!=null) {
            resultObject=getResultObject(target,resultObject);
        }
        print(resultObject);
    }

    /**
     * On a matching id, the column list switches to that target's children, and the result becomes
     * the property named by the target's value. With no match, both stay unchanged. The getter's
     * own exception is unwrapped before being rethrown.
     */
    private Object getResultObject(String target,Object resultObject) throws ServletException {
        for (TargetInfo info:targetInfoList) {
            if (target.equals(info.getId())) {
                try {
                    targetInfoList=info.getChildren();
                    return MethodOperator.get(info.getValue(),resultObject);
                }
                catch (IllegalAccessException e) {
                    throw new ServletException(e);
                }
                catch (InvocationTargetException e) {
                    throw new ServletException(e.getCause());
                }
            }
        }
        return resultObject;
    }

    protected void print(Object resultObject) throws IOException,ServletException {
        if (hasHeader()) {
            printHeader();
        }
        printDetail(resultObject);
    }

    protected void printHeader() throws IOException,ServletException {
        for (TargetInfo targetInfo:targetInfoList) {
            print(TargetValueWriter.getLabel(targetInfo));
        }
        println();
    }

    /**
     * A null result prints no rows, though a header may already have been written. Only arrays and
     * Lists are accepted; any other object fails with a configuration error.
     */
    protected void printDetail(Object resultObject) throws IOException,ServletException {
        if (resultObject==null) {
            return;
        }
        if (resultObject.getClass().isArray()) {
            printArray(resultObject);
        }
        else if (resultObject instanceof List) {
            printList((List)resultObject);
        }
        else {
            throw new ConfigurationException(Resource.getMessage("nga.servlet.dsp.Message","m_invalid_list_type","Object",resultObject.getClass().getName()));
        }
    }

    private void printArray(Object resultObject) throws IOException,ServletException {
        // Getters are looked up once, from the array's component type, and reused for every
        // element.
        Map<String,Method> methodMap =MethodOperator.getGetterMethods(resultObject.getClass().getComponentType());
        int len =Array.getLength(resultObject);
        for (int i = 0; i< len; i++) {
           printLine(methodMap,Array.get(resultObject,i));
           println();
        }
    }

    private void printList(List resultObject) throws IOException,ServletException {
        for (int i=0;i<resultObject.size();i++) {
            Object line=resultObject.get(i);
            // A null element still ends its line, which gives an empty row. Each element's own
            // class supplies its getters.
            if (line!=null) {
                printLine(MethodOperator.getGetterMethods(line.getClass()),line);
            }
            println();
        }
    }

    private void printLine(Map<String,Method> methodMap,Object line) throws IOException,ServletException {
        // Columns follow the order of the target list. A target without a value name gives an
        // empty field. Dates default to the yyyy/MM/dd format, and a scale of -1 means none was
        // configured. Any other type is written with String.valueOf and the quote flag off.
        for (int i=0;i<targetInfoList.size();i++) {
            TargetInfo ti=targetInfoList.get(i);
            Object o=null;
            try {
                String valueName=ti.getValue();
                if (valueName!=null) {
                    o=MethodOperator.get(methodMap.get(valueName),line);
                }
                if (o==null) {
                    print("");
                }
                else if (o instanceof String) {
                    print((String)o);
                }
                else if (o instanceof Date) {
                    print((Date)o,TargetValueWriter.getFormat(ti,"yyyy/MM/dd"));
                }
                else if (o instanceof BigDecimal) {
                    int scale=TargetValueWriter.getScale(ti);
                    if (scale==-1) {
                        print((BigDecimal)o);
                    }
                    else {
                        print((BigDecimal)o,scale);
                    }
                }
                else {
                    print(String.valueOf(o),false);
                }
            }
            catch (IllegalAccessException e) {
                throw new ServletException(e);
            }
            catch (InvocationTargetException e) {
                throw new ServletException(e.getCause());
            }
        }
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDelimiter() {
        return delimiter;
    }
}
