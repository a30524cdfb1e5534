import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Holds the body written through it in memory, so a filter can change it before it is sent;
 * getData returns it. Flushing only flushes the writer into memory: the wrapped response is not
 * committed.
 */
public class GenericResponseWrapper extends HttpServletResponseWrapper {
  private ByteArrayOutputStream output = new ByteArrayOutputStream();
  private PrintWriter writer;

  public GenericResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  public byte[] getData() {
    if (writer != null) writer.flush();
    return output.toByteArray();
  }

  public ServletOutputStream getOutputStream() {
    return new FilterServletOutputStream(output);
  }

  public PrintWriter getWriter() {
    if (writer == null) writer = new PrintWriter(getOutputStream());
    return writer;
  }

  public void flushBuffer() {
    if (writer != null) writer.flush();
  }
}
