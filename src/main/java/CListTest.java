import com.quatanix.util.CListString;

/**
 * Test harness for "CListString"
 */
public class CListTest {

/** Main method. */
public static void main(String[] args) {
	
	// Inserts and removes below run while walking the list, so cnt counts loop passes, not
	// positions in the list as first built.
	CListString lst = new CListString();
	lst.pushBack("One"); lst.pushBack("Two"); lst.pushBack("Three");
	lst.pushFront("-1");

	// Add one at beginning and one near end
	int cnt = 0;
	CListString.Iterator itr = lst.begin();
	while (itr.notEnd()) {
		if (cnt==0) { lst.insertAfter(itr, "-0.5"); }
		else if (cnt==4) { lst.insertBefore(itr, "2.5"); }
		cnt++;
		itr.next();
	}
	
	// Remove first and second item
	cnt = 0;
	itr = lst.begin();
	// This pass stops on hasNext(), while the other walks stop on notEnd().
	while (itr.hasNext()) { 
		if (cnt==1) { itr.remove(); }
		else if (cnt==0) { itr.remove(); }
		cnt++;
		itr.next();
	}

	// Display forward
	itr = lst.begin();
	while (itr.notEnd()) {
		System.out.println(itr.data());
		itr.next();
	}
	System.out.println();
	
	// Display backward
	itr = lst.rbegin();
	while (itr.notEnd()) {
		System.out.println(itr.data());
		itr.prev();
	}
} 

}
