/*
 * Runs the command-line programs and a few classes and checks what they print or write. Some run
 * in this JVM with System.out and System.in swapped for buffers; others run as child java
 * processes on the test class path, so their exit status can be read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The servlet and utility programs, run through their main methods as the README starts them. */
public class ProgramsTest {

  /**
   * Swaps stdin and stdout for in-memory streams around program.run() and restores both in
   * finally, even when the program throws. Carriage returns are stripped so the expected text can
   * use \n on every platform.
   */
  static String run(String input, Runnable program) {
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    try {
      program.run();
    } finally {
      System.setOut(out);
      System.setIn(in);
    }
    return buffer.toString().replace("\r", "");
  }

  @Test
  public void clistTestsPrintTheirLists() {
    // The expected text holds four items, an empty line, then the same four items in reverse
    // order.
    assertEquals("One\nTwo\n2.5\nThree\n\nThree\n2.5\nTwo\nOne\n", run("", () -> CListTest.main(null)));
    assertEquals("-3\n-2\n-1\n1\n2\n3\n", run("", () -> IntCListTest.main(null)));
  }

  @Test
  public void templateToolWritesTheExpandedSource() throws Exception {
    File dir = Files.createTempDirectory("jtt").toFile();
    File template = new File(dir, "Box.jt");
    File output = new File(dir, "BoxString.java");
    Files.writeString(template.toPath(), "class Box#T# { #T# value; Box#T#(#T# v) { value = v; } }\n");
    // Runnable cannot throw checked exceptions, so the lambda wraps anything main throws in a
    // RuntimeException.
    run("", () -> {
      try {
        com.quatanix.util.JavaTemplateTool.main(new String[] { template.getPath(), "T", "String", output.getPath() });
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    });
    // Every #T# marker is replaced by the third argument, even inside identifiers: Box#T# becomes
    // BoxString.
    assertEquals("class BoxString { String value; BoxString(String v) { value = v; } }\n", Files.readString(output.toPath()));
  }

  @Test
  public void templateToolRejectsAWrongArgumentCount() throws Exception {
    // A separate JVM lets the test read the exit status, 1 here, together with the usage text on
    // the merged output.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
        "com.quatanix.util.JavaTemplateTool", "only-one").redirectErrorStream(true).start();
    String text = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(text, text.startsWith("Usage: JavaTemplateTool"));
  }

  @Test
  public void phptestEchoesTheScriptsHeadersAndBody() throws Exception {
    ProcessBuilder pb = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "phptest");
    // Puts stubs/bin ahead of the inherited PATH, so any command the child process runs is looked
    // up there first.
    pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    Process p = pb.redirectErrorStream(true).start();
    String text = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor());
    assertTrue(text, text.startsWith("HEADER(Content-type: text/html"));
    assertTrue(text, text.contains("HEADER()\nWRITE CONTENT NEXT!\n<html><body><p>Hello Alex Q. Sample by GET from PHP "));
    assertTrue(text, text.endsWith("DONE!\n"));
  }

  @Test
  public void hostCallsChatServiceAndTest() {
    // Posts two messages, reads them back and calls test twice. lines[1] and lines[2] must both
    // end with the joined text ab.
    String text = run("post a\npost b\nread\ntest\ntest\n", () -> {
      try {
        WebMethodHost.main(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    String[] lines = text.split("\n");
    assertTrue(text, lines[1].endsWith("ab") && lines[2].equals(lines[1]));
    // Drops everything up to "count = " so only the number is left. For example, "count = 7" gives
    // 7, and the next line must then end with count = 8.
    int first = Integer.parseInt(lines[3].replaceAll(".*count = ", ""));
    assertEquals("Test From Alex Q. Sample; count = " + (first + 1), lines[4]);
  }

  @Test
  public void chatKeepsTheLastTwentyFiveMessages() {
    ChatService chat = new ChatService();
    StringBuffer expected = new StringBuffer();
    // Posts 30 messages, but only <5> through <29> are expected back, joined in order, so the five
    // oldest are gone.
    for (int i = 0; i < 30; i++) {
      chat.post("<" + i + ">");
      if (i >= 5) expected.append("<" + i + ">");
    }
    assertEquals(expected.toString(), chat.read());
  }
}
