import java.util.Iterator;
import java.util.LinkedList;

/** 
 * A Web service which provides a simple form of chat service. 
 */
public class ChatService {

	/** Maximum number of messages. */
	public static final int MAX_MSG = 25;
	/**
	 * Static, so every instance shares one history; each access locks this list.
	 */
	private static LinkedList _msgList = new LinkedList();

/** 
 * WebMethod: Post a message to the chat service. 
 */
public String post(String msg) {
	synchronized(_msgList) {
		// Drops the oldest before adding, so the list never holds more than MAX_MSG (25) messages.
		if (_msgList.size()>=MAX_MSG) { _msgList.remove(0); }
		_msgList.add(msg);
	} 
	// Runs after the lock is released, so another post may land before this read.
	return read();
}

/** 
 * WebMethod: Read messages from the chat service. 
 */
public String read() {
	synchronized(_msgList) {
		Iterator it = _msgList.iterator();
		StringBuffer buf = new StringBuffer();
		while (it.hasNext()) {
			// Messages are joined with no separator.
			buf.append(it.next().toString());
		}
		return buf.toString();
	}
}

}
