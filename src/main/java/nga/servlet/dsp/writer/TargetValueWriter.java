/*
 * Base class for rendering one target's value. DefaultResultWriter picks a subclass for each
 * target and calls write. The static helpers read a target's label, format and scale attributes,
 * which CSVDownloader also uses.
 */
package nga.servlet.dsp.writer;

import java.io.IOException;

import nga.servlet.WriterUtil;
import nga.servlet.config.TargetInfo;

/**
 * リソース出力用の抽象クラスです。
 * デフォルトの結果出力クラスである、{@linkplain nga.servlet.dsp.writer.DefaultResultWriter}で利用されます。
 *
 * @see DefaultResultWriter
 */
public abstract class TargetValueWriter {
    /**
     * リソース出力を行います。
     *
     * @param resultValue 出力対象のリソース値
     * @throws IOException 出力で発生した場合
     */
    public abstract void write(TargetValue resultValue) throws IOException;

    public boolean isGenerateInnerHTML() {
        return false;
    }

    /**
     * Prints the error-info value stored under the target's value name. It returns true so that
     * write can skip printing the normal value.
     */
    protected boolean printErrorValue(TargetValue resultValue) {
        Object o = resultValue.getErrorInfo().getValue(resultValue.getTargetInfo().getValue());
        if (o != null) {
            resultValue.getWriter().print(WriterUtil.format(o));
            return true;
        }
        return false;
    }

    public static String getLabel(TargetInfo targetInfo) {
        return targetInfo.get("label");
    }

    public static String getFormat(TargetInfo targetInfo,String defaultFormat) {
        return targetInfo.get("format",defaultFormat);
    }

    public static String getFormat(TargetInfo targetInfo) {
        return getFormat(targetInfo,null);
    }

    /**
     * Returns -1 when no scale attribute is set, which CSVDownloader treats as printing the number
     * unscaled.
     */
    public static int getScale(TargetInfo targetInfo) {
        return targetInfo.get("scale",-1);
    }

}
