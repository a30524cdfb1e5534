/*
 * Fills a CListint through pushBack and pushFront, then prints each element walking from begin
 * until notEnd fails.
 */
import com.quatanix.util.CListint;

public class IntCListTest {

public static void main(String[] args) {
	
	CListint lst = new CListint();
	lst.pushBack(1); lst.pushBack(2); lst.pushBack(3);
	lst.pushFront(-1); lst.pushFront(-2); lst.pushFront(-3);
	
	CListint.Iterator itr = lst.begin();
	while (itr.notEnd()) {
		System.out.println(itr.data());
		itr.next();
	}

} 

}
