/*
 * Exercises utility classes through their public calls only. The two CList types are walked with
 * iterators from begin forward and from rbegin backward, so every link in both directions is
 * checked. TemplateWebPage is loaded from a temp file and copied, and the three encoders are
 * compared with fixed strings.
 */
package com.quatanix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;

/** CList editing at both ends, template expansion and the encoders' escaping. */
public class UtilTest {

  /**
   * Joins each element with a space and trims the last one; an empty list gives an empty string.
   */
  static String forward(CListString list) {
    StringBuffer buffer = new StringBuffer();
    for (CListString.Iterator it = list.begin(); it.notEnd(); it.next()) buffer.append(it.data()).append(' ');
    return buffer.toString().trim();
  }

  static String backward(CListString list) {
    StringBuffer buffer = new StringBuffer();
    // The same notEnd test ends the walk, here moving with prev from the last element.
    for (CListString.Iterator it = list.rbegin(); it.notEnd(); it.prev()) buffer.append(it.data()).append(' ');
    return buffer.toString().trim();
  }

  @Test
  public void clistInsertsAndRemovesAtBothEnds() {
    CListString list = new CListString();
    list.pushBack("b");
    // Inserting before begin puts a in front, and inserting after rbegin appends c, giving a b c.
    list.insertBefore(list.begin(), "a");
    list.insertAfter(list.rbegin(), "c");
    assertEquals("a b c", forward(list));
    assertEquals("c b a", backward(list));
    CListString.Iterator it = list.begin();
    // Removing the first and then the last element must relink both directions around b.
    it.remove();
    it = list.rbegin();
    it.remove();
    assertEquals("b", forward(list));
    assertEquals("b", backward(list));
    assertEquals(1, list.size());
  }

  @Test
  public void clistOneElementListEmptiesAndRefills() {
    CListint list = new CListint();
    list.pushFront(7);
    CListint.Iterator it = list.begin();
    // Removing the only element must leave begin at the end, and a later pushBack must become both
    // first and last.
    it.remove();
    assertEquals(0, list.size());
    assertEquals(true, list.begin().isEnd());
    list.pushBack(8);
    assertEquals(8, list.begin().data());
    assertEquals(8, list.rbegin().data());
  }

  @Test
  public void templateExpandsEveryOccurrenceAndCopiesStayApart() throws Exception {
    File file = File.createTempFile("page", ".html");
    // #code# appears twice, so the result shows whether every occurrence is replaced.
    Files.writeString(file.toPath(), "#code# #msg# (#code#)");
    TemplateWebPage model = new TemplateWebPage();
    model.loadTemplate(file.getPath());
    // The page is built from the model; the second check shows expanding the page leaves the
    // model's text untouched.
    TemplateWebPage page = new TemplateWebPage(model);
    page.expandTemplate("#code#", "404");
    page.expandTemplate("#msg#", "Not Found");
    StringWriter text = new StringWriter();
    page.sendTo(new PrintWriter(text));
    assertEquals("404 Not Found (404)", text.toString());
    text = new StringWriter();
    new TemplateWebPage(model).sendTo(new PrintWriter(text));
    assertEquals("#code# #msg# (#code#)", text.toString());
  }

  @Test
  public void encodersEscapeOnlyWhatTheirQuotingNeeds() {
    // Only < > & and both quotes become entities; letters, digits, spaces and hyphens pass
    // through.
    assertEquals("&lt;b&gt; &amp; &quot;x&quot; &#39;y&#39; plain 1-2", FormEncoder.encode("<b> & \"x\" 'y' plain 1-2"));
    // Only the single quote is doubled; double quote, backslash and semicolon stay as they are.
    assertEquals("O''Brien \"q\" \\ ;", SQLEncoder.encode("O'Brien \"q\" \\ ;"));
    // Only double quotes are doubled; apostrophes and commas stay, and no enclosing quotes are
    // added.
    assertEquals("say \"\"hi\"\", it's, ok", CSVEncoder.encode("say \"hi\", it's, ok"));
  }
}
