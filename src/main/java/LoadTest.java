/*
 * Fetches one URL in an endless loop, keeps the first response as a baseline, and counts later
 * responses that match or differ.
 */
import java.io.InputStream;
import java.net.URL;

public class LoadTest {

	private static final String _url = "http://127.0.0.1:8066/";

public static void main(String[] args) throws Exception {
	
	long ok = 0l;
	long err = 0l;
	boolean first = true;
	String data = "";
	
	while (true) {
		StringBuffer buf = new StringBuffer();
		URL url = new URL(_url);
		InputStream in = url.openStream();

		long val;
		// Each byte becomes one char without charset decoding, so the comparison is byte for byte.
		while ((val = in.read())!=-1l) { buf.append((char)(val)); }
		in.close();
		if (first) { System.out.println(buf.toString()); first = false; data = new String(buf.toString()); }

		if (data.compareTo(buf.toString())==0) ok++; else err++;
		
		System.out.println("OK="+ok+", ERROR="+err);
		System.out.flush();
	}
}

}
