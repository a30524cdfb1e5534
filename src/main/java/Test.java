/**
 * Performs test of engine.
 */
public class Test {

   private static int _count = 0;

public Test() {
}
public String test() {
   // Static, so the count is shared by all instances; the first call reports 1.
   _count++;
   return "Test From Alex Q. Sample; count = " + _count;
}

}
