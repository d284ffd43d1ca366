package nga.servlet.dsp.writer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import nga.servlet.ServiceInfo;
import nga.servlet.config.ResultInfo;

/**
 * A result writer for a file that the browser downloads. The result's content-type attribute gives
 * the content type, and its file-name attribute the name of the attachment.
 */
public abstract class Downloader extends AbstractResultWriter {

  protected void handleWrite(ServiceInfo serviceInfo) throws IOException, ServletException {
    ResultInfo resultInfo = serviceInfo.getResultInfo();
    HttpServletResponse response = serviceInfo.getResponse();
    response.setContentType(resultInfo.get("content-type", "application/octet-stream"));
    String fileName = resultInfo.get("file-name", null);
    if (fileName != null)
      response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    write(resultInfo, response.getOutputStream(), serviceInfo.getResultObject());
  }

  /**
   * Write the result object to the output stream.
   */
  protected abstract void write(ResultInfo resultInfo, ServletOutputStream outputStream, Object resultObject)
      throws IOException, ServletException;
}
