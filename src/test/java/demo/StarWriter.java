package demo;

import java.io.IOException;

import nga.servlet.WriterUtil;
import nga.servlet.dsp.writer.TargetValue;
import nga.servlet.dsp.writer.TargetValueWriter;

/**
 * A target writer of the example: the value between stars.
 */
public class StarWriter extends TargetValueWriter {
  public void write(TargetValue value) throws IOException {
    value.getWriter().print("*" + WriterUtil.format(value.getValue()) + "*");
  }
}
