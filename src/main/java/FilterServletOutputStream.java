/*
 * Adapts any OutputStream to the ServletOutputStream type by passing each write overload to a
 * DataOutputStream wrapped around it, so bytes go through unchanged.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class FilterServletOutputStream extends ServletOutputStream {

	private DataOutputStream stream;

  public FilterServletOutputStream(OutputStream stream) {
    this.stream = new DataOutputStream(stream);
  }
  public void write(int b) throws IOException {
    stream.write(b);
  }
  public void write(byte[] b) throws IOException {
    stream.write(b);
  }
  public void write(byte[] b,int off,int len) throws IOException {
    stream.write(b,off,len);
  }
}
