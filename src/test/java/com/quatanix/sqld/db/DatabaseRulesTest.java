/*
 * Drives sqld's database classes directly, without a server. Each test copies one sample database
 * folder into a fresh temporary folder and opens it as a TextDatabase, XMLDatabase or
 * BerkeleyDatabase. expr builds SQLCriteria from a token list. insert adds rows to a pets table
 * through Database.insert, and select reads id:name pairs back through Database.select, closing
 * both cursers.
 */
package com.quatanix.sqld.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under sqld's databases, on a copy of the sample data. */
public class DatabaseRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String copy(String db) throws Exception {
    Path from = new File("sqld/data/" + db).toPath();
    Path to = tmp.getRoot().toPath().resolve(db);
    try (Stream<Path> files = Files.walk(from)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // Files.walk gives each folder before its contents, and copying a folder makes an empty
        // one, so every folder exists before its files are copied.
        Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return to.toString();
  }

  /** Tokens in order of appearance; those starting with @ are operators. */
  private static SQLCriteria expr(Object... tokens) {
    // Operands and operators go to separate stacks in the order given: ("id", 1, "@=", "@OR",
    // "id", 3, "@>") gives operands id, 1, id, 3 and operators =, OR, >. Quoted strings such as
    // "'Rex'" stay as written.
    Stack operands = new Stack();
    Stack operators = new Stack();
    for (Object t : tokens) {
      if (t instanceof String && ((String) t).startsWith("@")) {
        operators.push(((String) t).substring(1));
      } else {
        operands.push(t);
      }
    }
    return new SQLCriteria(operands, operators);
  }

  private static LinkedList list(Object... items) {
    return new LinkedList(Arrays.asList(items));
  }

  /**
   * Each column spec is name, type and a flag; id's true goes with its refusing NULL, as the NULL
   * test checks.
   */
  private static final String[][] PETS = {{"id", "INT", "true"}, {"name", "TEXT", "false"}};

  /**
   * Each value becomes a single-operand expression; the tests pass an empty cols list to give
   * values for every column in order.
   */
  private static void insert(Database db, LinkedList cols, Object... values) throws DBException {
    LinkedList exprs = new LinkedList();
    for (Object v : values) {
      exprs.add(expr(v));
    }
    db.insert(cols, exprs, list("pets"));
  }

  /** Selects id and name of pets where c holds, rows as "id:name". */
  private static List<String> select(Database db, Criteria c) throws DBException {
    // The table curser is closed once select has built its result; the result is read to the end
    // and then closed too.
    Curser t = db.getTable("pets").getNewCurser();
    Curser r = db.select(new Curser[] {t}, c, list(expr("id"), expr("name")));
    t.close();
    List<String> rows = new ArrayList<>();
    while (r.next()) {
      rows.add(r.getValue("id") + ":" + r.getValue("name"));
    }
    r.close();
    return rows;
  }

  @Test
  public void mergeSortKeepsEveryRowOfSeveralRunsWithEqualKeys() throws Exception {
    Database db = new TextDatabase("TestDB", copy("TestDB"));
    int[] keys = {5, 3, 3, 9, 1, 3, 5, 0, 9, 1, 3};
    File f = db.getTempFile();
    try (FileWriter w = new FileWriter(f)) {
      w.write("\"\",\"\"\n");
      for (int i = 0; i < keys.length; i++) {
        w.write("\"" + keys[i] + "\",\"r" + i + "\"\n");
      }
    }
    Curser c = new CSVCurser(f, new String[][] {{"k", "INT"}, {"row", "TEXT"}}, keys.length);
    c = db.getNewSorter().sort(c,
        new SQLOrderComparator(new String[] {"k", "row"}, new boolean[] {true, false}));
    assertEquals(keys.length, c.recCount());
    List<String> rows = new ArrayList<>();
    while (c.next()) {
      rows.add(c.getValue("k") + c.getValue("row"));
    }
    c.close();
    assertEquals(Arrays.asList("9r3", "9r8", "5r0", "5r6", "3r1", "3r10", "3r2", "3r5", "1r4",
        "1r9", "0r7"), rows);
  }

  @Test
  public void anEmptyMasterFileHoldsNoTables() throws Exception {
    // An empty data.dat gives no columns for any table name.
    assertEquals(0, new MasterTable(tmp.newFile("data.dat")).loadCols("zipcodes").length);
  }

  @Test
  public void masterTableKeepsTablesAndColumnsAcrossARestart() throws Exception {
    String dir = copy("TestDB");
    Database db = new TextDatabase("TestDB", dir);
    db.createTable("pets", new String[][] {{"id", "INT", "true"}, {"weight", "FLOAT", "false"},
        {"tame", "BOOLEAN", "false"}});
    assertTrue(db.save());
    MasterTable master = new MasterTable(new File(dir, "data.dat"));
    assertEquals("[[id, INT, true], [weight, FLOAT, false], [tame, BOOLEAN, false]]",
        Arrays.deepToString(master.loadCols("PETS")));
    assertEquals(31, master.loadCols("zipcodes").length);
    // A fresh TextDatabase on the same folder lists both tables, so save wrote them.
    List<String> names = Arrays.asList(new TextDatabase("TestDB", dir).tableNames());
    assertTrue(names.contains("pets") && names.contains("zipcodes"));
  }

  @Test
  public void textTableReadsBackCommasQuotesAndNewlines() throws Exception {
    Database db = new TextDatabase("TestDB", copy("TestDB"));
    db.createTable("pets", PETS);
    String odd = "a, \"quoted\" name\nover two lines,";
    // Commas, double quotes and a newline inside a value must come back unchanged from the CSV
    // file; null criteria select every row.
    insert(db, list(), 1, "'" + odd + "'");
    insert(db, list(), 2, "'plain'");
    assertEquals(Arrays.asList("1:" + odd, "2:plain"), select(db, null));
  }

  @Test
  public void nullIsTheEmptyStringAndNotNullColumnsRefuseIt() throws Exception {
    Database db = new XMLDatabase("Test2DB", copy("Test2DB"));
    db.createTable("pets", PETS);
    // An omitted column and the literal NULL both store the empty string, which reads back as
    // nothing after the colon.
    insert(db, list("id"), 1);
    insert(db, list(), 2, "NULL");
    assertEquals(Arrays.asList("1:", "2:"), select(db, null));
    try {
      insert(db, list("name"), "'Rex'");
      fail("NULL id inserted");
    } catch (DBException e) {
      assertEquals("Column \"id\" does not allow NULL!", e.getMessage());
    }
    try {
      insert(db, list(), "'one'", "'Rex'");
      fail("text inserted in an INT column");
    } catch (DBException e) {
      assertEquals("Expected type \"INT\" for column \"id\"!", e.getMessage());
    }
    UpdateCurser u = (UpdateCurser) db.getTable("pets").getNewCurser();
    try {
      // Each update entry pairs a column name with an expression. '' is the empty string, the same
      // as NULL, so id refuses it. The curser is closed whether or not update threw.
      db.update(new UpdateCurser[] {u}, list((Object) new Object[] {"id", expr("''")}), null);
      fail("id set to NULL");
    } catch (DBException e) {
      assertEquals("Column \"id\" does not allow NULL!", e.getMessage());
    } finally {
      u.close();
    }
  }

  @Test
  public void berkeleyIndexGivesEachMatchingRowOnce() throws Exception {
    Database db = new BerkeleyDatabase("BerkeleyDB", copy("BerkeleyDB"));
    db.createTable("pets", PETS);
    for (int i = 1; i <= 4; i++) {
      // i % 2 names pets 1 and 3 Pet1, and pets 2 and 4 Pet0.
      insert(db, list(), i, "'Pet" + (i % 2) + "'");
    }
    assertEquals(Arrays.asList("1:Pet1"), select(db, expr("id", 1, "@=")));
    // Text matching ignores case, so 'pet1' finds ids 1 and 3.
    assertEquals(Arrays.asList("1:Pet1", "3:Pet1"), select(db, expr("name", "'pet1'", "@=")));
    // id = 1 OR id > 3 must give rows 1 and 4, each exactly once.
    assertEquals(Arrays.asList("1:Pet1", "4:Pet0"),
        select(db, expr("id", 1, "@=", "@OR", "id", 3, "@>")));
    assertEquals(Arrays.asList("3:Pet1"),
        select(db, expr("name", "'PET1'", "@=", "@AND", "id", 3, "@=")));
    db.close();
  }

  @Test
  public void berkeleyJoinFindsTheMatchesOfEveryOuterRow() throws Exception {
    Database db = new BerkeleyDatabase("BerkeleyDB", copy("BerkeleyDB"));
    db.createTable("pets", PETS);
    db.createTable("owners", new String[][] {{"pet", "INT", "true"}, {"owner", "TEXT", "false"}});
    for (int i = 1; i <= 3; i++) {
      insert(db, list(), i, "'Pet" + i + "'");
      db.insert(list(), list(expr(i), expr("'Owner" + i + "'")), list("owners"));
    }
    Curser p = db.getTable("pets").getNewCurser();
    Curser o = db.getTable("owners").getNewCurser();
    // Joining pets.id to owners.pet must pair every pet with its one owner, in id order.
    Curser r = db.select(new Curser[] {p, o}, expr("pets.id", "owners.pet", "@="),
        list(expr("name"), expr("owner")));
    List<String> rows = new ArrayList<>();
    while (r.next()) {
      rows.add(r.getValue("name") + ":" + r.getValue("owner"));
    }
    r.close();
    assertEquals(Arrays.asList("Pet1:Owner1", "Pet2:Owner2", "Pet3:Owner3"), rows);
    db.close();
  }

  @Test
  public void newDatabaseKeepsItsTablesAfterSave() throws Exception {
    // A new empty folder with no copied data still keeps its tables once saved and reopened.
    String dir = tmp.newFolder("NewDB").getPath();
    Database db = new XMLDatabase("NewDB", dir);
    db.createTable("pets", PETS);
    insert(db, list(), 1, "'Rex'");
    assertTrue(db.save());
    assertEquals(Arrays.asList("1:Rex"), select(new XMLDatabase("NewDB", dir), null));
  }

  @Test
  public void xmlTableThatCouldNotBeWrittenIsWrittenAtTheNextSync() throws Exception {
    String dir = copy("Test2DB");
    Database db = new XMLDatabase("Test2DB", dir);
    db.createTable("pets", PETS);
    assertTrue(db.save());
    insert(db, list(), 1, "'Rex'");
    File file = new File(dir, "pets.xml");
    // Replacing pets.xml with a folder makes the first sync fail to write it; once the folder is
    // removed, the next sync must write the pending row.
    assertTrue(file.delete() && file.mkdir());
    db.sync();
    assertTrue(file.delete());
    db.sync();
    assertEquals(Arrays.asList("1:Rex"), select(new XMLDatabase("Test2DB", dir), null));
  }

  @Test
  public void textTableWhoseFileCannotBeOpenedStaysWritable() throws Exception {
    String dir = copy("TestDB");
    Database db = new TextDatabase("TestDB", dir);
    db.createTable("pets", PETS);
    File file = new File(dir, "pets.csv");
    assertTrue(file.delete());
    // With pets.csv deleted no curser opens, and getNewCurser gives null.
    assertEquals(null, db.getTable("pets").getNewCurser());
    // The insert runs on a daemon thread, so if it blocks, the join times out after 5 seconds and
    // the test fails without hanging the JVM.
    Thread t = new Thread(() -> db.getTable("pets").insert(list("1", "Rex")));
    t.setDaemon(true);
    t.start();
    t.join(5000);
    assertTrue("insert blocked by the failed curser's read lock", !t.isAlive());
  }
}
