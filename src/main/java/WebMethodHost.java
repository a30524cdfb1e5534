import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Example host for the web methods of ChatService and Test: each line read is one call.
 * "post <message>" and "read" call ChatService, "test" calls Test.test(); the answer is printed.
 */
public class WebMethodHost {

public static void main(String[] args) throws IOException {
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	ChatService chat = new ChatService();
	Test test = new Test();
	String line;
	while ((line = in.readLine()) != null) {
		if (line.startsWith("post ")) System.out.println(chat.post(line.substring(5)));
		else if (line.equals("read")) System.out.println(chat.read());
		else if (line.equals("test")) System.out.println(test.test());
		else System.out.println("post <message> | read | test");
	}
}

}
