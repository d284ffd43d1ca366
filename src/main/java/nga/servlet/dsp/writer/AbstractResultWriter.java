package nga.servlet.dsp.writer;

import java.io.IOException;

import javax.servlet.ServletException;

import nga.servlet.ServiceInfo;
import nga.servlet.spi.ResultWriter;

/**
 * A result writer that hands the writing on to handleWrite.
 */
public abstract class AbstractResultWriter implements ResultWriter {

  public void write(ServiceInfo serviceInfo) throws IOException, ServletException {
    handleWrite(serviceInfo);
  }

  protected abstract void handleWrite(ServiceInfo serviceInfo) throws IOException, ServletException;
}
