/*
 * Runs the rest of the filter chain against a GenericResponseWrapper that captures the body, then
 * writes that captured body to the real response. The body is gzip-compressed only when the client
 * accepts gzip, the body is non-empty and the request is not an include. Compression happens fully
 * in memory, so the compressed length is known before anything is sent.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Contains a filter capable of GZIPing a response for a request.
 */
public class GZIPFilter extends GenericFilter {

	/**
	 * Splits Accept-Encoding on commas and spaces and compares tokens ignoring case; for "gzip,
	 * deflate" the first token matches, while null or running out of tokens returns false.
	 */
	private boolean _findGZIP(String s) {
		if (s==null) return false;
		StringTokenizer tkn = new StringTokenizer(s,", ");
		do {
			if (!tkn.hasMoreTokens()) return false;
		} while (!"gzip".equalsIgnoreCase(tkn.nextToken()));
		return true;
	}

public void doFilter(ServletRequest req,ServletResponse res,FilterChain chain)
throws IOException, ServletException {

	GenericResponseWrapper wrap = new GenericResponseWrapper((HttpServletResponse)res);

	chain.doFilter(req,wrap);

	// Once the chain has committed the real response its headers can no longer change, so nothing
	// more is written.
	if (res.isCommitted()) return;

	OutputStream out = res.getOutputStream();
	String gzipstr = ((HttpServletRequest)req).getHeader("Accept-Encoding");

	if (_findGZIP(gzipstr) && notCached(wrap) && notInclude(req)) {
		ByteArrayOutputStream gzbo = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(gzbo);

		gzout.write(wrap.getData());
		// Closing the GZIP stream writes its trailer, so the buffer size is only complete after
		// this call.
		gzout.close();

		((HttpServletResponse)res).setHeader("Content-Encoding","gzip");
		// Content-Length must give the compressed size, not the original body length.
		res.setContentLength(gzbo.size());
		out.write(gzbo.toByteArray());
	} else {
		out.write(wrap.getData());
	}
}

protected boolean notInclude(ServletRequest req) {
	String incuri = (String)req.getAttribute("javax.servlet.include.request_uri");
	if (incuri==null) return true;
	return false;
}

protected boolean notCached(GenericResponseWrapper wrap) {
	byte[] data = wrap.getData();
	if (data.length>0) return true;
	return false;
}

}
