package demo;

import nga.servlet.dsp.DefaultCongaServletFactory;

/**
 * The example's factory: its messages, demo.Message, come before nga.servlet.dsp.Message.
 */
public class DemoFactory extends DefaultCongaServletFactory {
  protected String getDefaultResourceName() {
    return "demo.Message";
  }
}
