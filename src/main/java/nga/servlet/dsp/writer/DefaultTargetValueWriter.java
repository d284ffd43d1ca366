/*
 * Prints a target's value formatted with its format attribute. If the error info holds a value for
 * that target, that value is printed instead.
 */
package nga.servlet.dsp.writer;

import java.io.IOException;

import nga.servlet.WriterUtil;

/**
 * デフォルトのリソース出力クラスです。
 *
 * @see TargetValueWriter
 * @see DefaultResultWriter
 */
public class DefaultTargetValueWriter extends TargetValueWriter {

    public void write(TargetValue resultValue) throws IOException {
        if (printErrorValue(resultValue)) {
            return;
        }
        resultValue.getWriter().print(WriterUtil.format(resultValue.getValue(),getFormat(resultValue.getTargetInfo())));
    }
}
