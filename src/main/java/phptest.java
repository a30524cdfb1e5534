/*
 * Starts a PHP interpreter as a CGI process with a fixed environment describing a GET request,
 * then reads its standard output the way a CGI gateway would. Lines up to the first blank line are
 * echoed as headers, and everything after is copied to the console. The process is destroyed only
 * when reading fails.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;

/**
 * Runs a PHP CGI script and echoes its headers and content.
 */
public class phptest {

public static void main(String[] args) throws Throwable {
	String cmd[] = {
		 "C:\\PHP4.2.2\\php.exe"
		,"cgi-bin\\hello.php"
	};
	// Each entry is NAME=value; variables such as REQUEST_METHOD, QUERY_STRING and SCRIPT_NAME
	// tell the script which request it is answering, and the others mirror a desktop environment.
	String env[] = {
		 "ALLUSERSPROFILE=C:\\Documents and Settings\\All Users"
		,"ANT_HOME=C:\\Ant\\"
		,"CLASSPATH=.\\"
		,"CommonProgramFiles=C:\\Program Files\\Common Files"
		,"COMPUTERNAME=DEVBOX"
		,"ComSpec=C:\\WINNT\\system32\\cmd.exe"
		,"CONTENT_LENGTH=0"
		,"GATEWAY_INTERFACE=CGI/1.1"
		,"HTTPS=off"
		,"HTTP_ACCEPT=*/*"
		,"HTTP_ACCEPT_LANGUAGE=en-us"
		,"HTTP_CONNECTION=Keep-Alive"
		,"HTTP_HOST=127.0.0.1"
		,"HTTP_USER_AGENT=Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 1.0.3705)"
		,"HTTP_ACCEPT_ENCODING=gzip, deflate"
		,"QUERY_STRING=name=Alex+Q.+Sample"
		,"INSTANCE_ID=1"
		,"JAVA_HOME=C:\\jdk1.3.1_01\\"
		,"LOCAL_ADDR=127.0.0.1"
		,"NUMBER_OF_PROCESSORS=1"
		,"Os2LibPath=C:\\WINNT\\system32\\os2\\dll;"
		,"OS=Windows_NT"
		,"Path=C:\\JavaCC2.1\\bin;C:\\Ant\\bin;C:\\jdk1.3.1_01\\bin;C:\\WINNT\\system32;C:\\WINNT;C:\\WINNT\\System32\\Wbem;C:\\Program Files\\Symantec\\pcAnywhere\\;C:\\Program Files\\Common Files\\Adaptec Shared\\System;C:\\MSSQL7\\BINN"
		,"PATHEXT=.COM;.EXE;.BAT;.CMD;.VBS;.VBE;.JS;.JSE;.WSF;.WSH"
		,"PATH_TRANSLATED=C:\\Development\\httpd\\cgi-bin"
		,"PROCESSOR_ARCHITECTURE=x86"
		,"PROCESSOR_IDENTIFIER=x86 Family 6 Model 8 Stepping 3, GenuineIntel"
		,"PROCESSOR_LEVEL=6"
		,"PROCESSOR_REVISION=0803"
		,"ProgramFiles=C:\\Program Files"
		,"REMOTE_ADDR=127.0.0.1"
		,"REMOTE_HOST=127.0.0.1"
		,"REQUEST_METHOD=GET"
		,"SCRIPT_NAME=/cgi-bin/hello.php"
		,"SERVER_NAME=127.0.0.1"
		,"SERVER_PORT=80"
		,"SERVER_PORT_SECURE=0"
		,"SERVER_PROTOCOL=HTTP/1.1"
		,"SERVER_SOFTWARE=Microsoft-IIS/5.0"
		,"SystemDrive=C:"
		,"SystemRoot=C:\\WINNT"
		,"TEMP=C:\\WINNT\\TEMP"
		,"TMP=C:\\WINNT\\TEMP"
		,"USERPROFILE=C:\\Documents and Settings\\Administrator"
		,"windir=C:\\WINNT"
	};

	// The interpreter gets the script as its argument and the CGI variables as its environment.
	Process p = Runtime.getRuntime().exec(cmd, env);

	BufferedReader br = null;
	String line = null;

	try {
		br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		LinkedList headers = new LinkedList();

		// CGI output starts with header lines closed by one empty line; the loop stops at that
		// line or at end of stream.
		while ((line=br.readLine())!=null) {
			System.out.println("HEADER("+line+")");
			// The blank separator is printed before the break but never added to headers.
			if (line.compareTo("")==0) break;
			headers.add(line);
		}

		PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
		// The body is copied in chunks of 7*1024 = 7168 chars; read returns -1 at end of stream,
		// which ends the loop.
		char[] buf = new char[7*1024];
		int read;

		// Read data.

		System.out.println("WRITE CONTENT NEXT!");

		while ((read=br.read(buf))>-1) {
			// Send echo of data written.
			pw.write(buf,0,read);
			// Flushing each chunk shows output as it arrives instead of when the writer's buffer
			// fills.
			pw.flush();
		}

		br.close();
		System.out.println("DONE!");
		return;
	} catch(IOException ex) {
		// On a read failure the child process is killed so it does not keep running.
		p.destroy();
	}

	return;
}

}
