package com.quatanix.sqld;

import com.quatanix.sqld.db.Curser;
import com.quatanix.sqld.db.DBException;
import com.quatanix.sqld.db.Database;
import com.quatanix.sqld.db.SQLCriteria;
import com.quatanix.sqld.db.SQLExpression;
import com.quatanix.sqld.db.SQLOrderComparator;
import com.quatanix.sqld.db.Table;
import com.quatanix.sqld.db.UpdateCurser;
import com.quatanix.sqld.db.UserContext;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses one command and runs it on the context's current database, writing the answer to the
 * context's output. Every answer line ends with "\n".
 * <p>
 * Connection (sqld): the server sends <code>Authentication</code>; the client sends
 * <code>&lt;user&gt;;</code> then <code>&lt;password&gt;;</code>; the server answers
 * <code>OK</code> or closes the socket. Then each command is the text up to and including
 * <code>;</code> (a <code>;</code> inside a quoted literal does not end it).
 * <ul>
 * <li><code>USE &lt;db&gt;;</code> gives <code>OK 0</code>, or an error if the database is unknown
 * or the user may not open it.
 * <li><code>INSERT INTO t [(c1, ...)] VALUES (v1, ...);</code>, <code>UPDATE t SET c = e, ...
 * [WHERE ...];</code> and <code>DELETE FROM t [WHERE ...];</code> give <code>OK &lt;n&gt;</code>, n
 * being the count the database reports. UPDATE and DELETE work only where the tables give
 * UpdateCursers (xml databases); elsewhere they answer an error. <code>CREATE TABLE t (c TYPE [NOT
 * NULL], ...);</code> (types INT, FLOAT, TEXT, BOOLEAN) and <code>DROP TABLE t;</code> give
 * <code>OK 0</code>.
 * <li><code>SELECT e [AS x], ... | * [FROM t1, ...] [WHERE ...] [ORDER BY c [ASC|DESC], ...];</code>
 * gives <code>RESULTS &lt;id&gt;</code> at once; the select runs on the context's thread pool.
 * ORDER BY names columns of the select list.
 * <li><code>FETCH &lt;id&gt;;</code> gives the result block of that select, or its error.
 * <li><code>SHOW TABLES;</code> gives a result block with one TEXT column TABLE_NAME (the current
 * database's tables); <code>SHOW DATABASES;</code> one with a TEXT column DATABASE_NAME (the
 * databases this user may open).
 * <li><code>QUIT;</code> ends the session; the server closes the connection.
 * </ul>
 * Result block: <code>COLUMNS &lt;n&gt;</code>; n lines <code>&lt;name&gt;\t&lt;type&gt;</code>
 * (INT, FLOAT, TEXT or BOOLEAN; a column's type as declared, a computed expression's from its
 * value); for each row the line <code>ROW</code> and n lines, each <code>N</code> for NULL or
 * <code>V</code> followed by the value with <code>\</code> written <code>\\</code>, newline
 * <code>\n</code> and carriage return <code>\r</code>; then <code>END</code>. For <code>*</code> the
 * columns are every column of every FROM table as <code>table.column</code>; a named column keeps
 * its name as written, <code>e AS x</code> is named x.
 * <p>
 * Any failure is thrown with its message; sqld answers <code>ERROR</code>, the message, an empty
 * line and <code>~~~END-OF-ERROR-MESSAGE~~~</code>, and the connection goes on.
 * <p>
 * NULL is stored as the empty string, so an empty value goes on the wire as <code>N</code>. Text
 * literals are quoted with ', a doubled '' standing for one quote.
 */
public class SQLParser {
   private UserContext _ctx;
   private String _text;
   private Vector _tokens = new Vector();
   private Vector _starts = new Vector();
   private Vector _ends = new Vector();
   private int _pos = 0;
   private Stack _operands;
   private Stack _operators;
   private Vector _columns = new Vector();

   private SQLParser(String statement, UserContext ctx) throws DBException {
      _ctx = ctx;
      _text = statement;
      _tokenize();
   }

   public static void parseStatement(String statement, UserContext ctx) throws Exception {
      // sqld cuts commands at every ';', so a literal holding one arrives in pieces
      int quotes = 0;
      for (int i = 0; i < statement.length(); i++) if (statement.charAt(i) == '\'') quotes++;
      while (quotes % 2 != 0) {
         String more = ctx.readLine();
         if (more == null) throw new DBException("Unterminated string literal!");
         for (int i = 0; i < more.length(); i++) if (more.charAt(i) == '\'') quotes++;
         statement += more;
      }
      new SQLParser(statement, ctx)._run();
   }

   // Tokens: Integer, Double, 'text' (quotes kept), names (with dots) and operators.
   private void _tokenize() throws DBException {
      int i = 0;
      int n = _text.length();
      while (i < n) {
         char ch = _text.charAt(i);
         int start = i;
         Object token;
         if (Character.isWhitespace(ch) || ch == ';') {
            i++;
            continue;
         } else if (ch == '\'') {
            StringBuffer buf = new StringBuffer("'");
            for (i++; ; i++) {
               if (i >= n) throw new DBException("Unterminated string literal!");
               if (_text.charAt(i) == '\'') {
                  if (i + 1 < n && _text.charAt(i + 1) == '\'') i++;
                  else break;
               }
               buf.append(_text.charAt(i));
            }
            i++;
            token = buf.append('\'').toString();
         } else if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(_text.charAt(i + 1)))) {
            while (i < n && (Character.isDigit(_text.charAt(i)) || _text.charAt(i) == '.')) i++;
            String num = _text.substring(start, i);
            try {
               token = (num.indexOf('.') >= 0) ? (Object) Double.valueOf(num) : (Object) Integer.valueOf(num);
            } catch (NumberFormatException nfe) {
               throw new DBException("Bad number: " + num);
            }
         } else if (Character.isLetter(ch) || ch == '_') {
            while (i < n && (Character.isLetterOrDigit(_text.charAt(i)) || "_.$".indexOf(_text.charAt(i)) >= 0)) i++;
            token = _text.substring(start, i);
         } else if (i + 1 < n && (_text.startsWith("<>", i) || _text.startsWith("<=", i) || _text.startsWith(">=", i) || _text.startsWith("!=", i))) {
            i += 2;
            token = _text.startsWith("!=", start) ? "<>" : _text.substring(start, i);
         } else if ("=<>+-*/(),".indexOf(ch) >= 0) {
            i++;
            token = String.valueOf(ch);
         } else {
            throw new DBException("Unexpected character '" + ch + "' at " + i + "!");
         }
         _tokens.add(token);
         _starts.add(new Integer(start));
         _ends.add(new Integer(i));
      }
   }

   private Object _peek() {
      return (_pos < _tokens.size()) ? _tokens.get(_pos) : null;
   }

   private Object _next() throws DBException {
      Object token = _peek();
      if (token == null) throw new DBException("Unexpected end of statement!");
      _pos++;
      return token;
   }

   private boolean _is(String word) {
      Object token = _peek();
      return (token instanceof String) && ((String)token).equalsIgnoreCase(word);
   }

   private boolean _accept(String word) {
      if (!_is(word)) return false;
      _pos++;
      return true;
   }

   private void _expect(String word) throws DBException {
      if (!_accept(word)) throw new DBException("Expected " + word + " " + _near());
   }

   private String _near() {
      Object token = _peek();
      return (token == null) ? "at end of statement!" : "near \"" + token + "\"!";
   }

   private static boolean _isName(Object token) {
      return (token instanceof String) && (Character.isLetter(((String)token).charAt(0)) || ((String)token).charAt(0) == '_');
   }

   private String _name() throws DBException {
      if (!_isName(_peek())) throw new DBException("Expected a name " + _near());
      return (String)_next();
   }

   private void _end() throws DBException {
      if (_peek() != null) throw new DBException("Unexpected \"" + _peek() + "\"!");
   }

   // Parses one expression into new operand and operator stacks, tokens pushed in order of
   // appearance, as SQLExpression evaluates them.
   private Stack[] _parse() throws DBException {
      Stack operands = _operands;
      Stack operators = _operators;
      _operands = new Stack();
      _operators = new Stack();
      _or();
      Stack[] ret = { _operands, _operators };
      _operands = operands;
      _operators = operators;
      return ret;
   }

   private SQLExpression _expression() throws DBException {
      Stack[] stacks = _parse();
      return new SQLExpression(stacks[0], stacks[1]);
   }

   private void _or() throws DBException {
      _and();
      while (_accept("OR")) {
         _operators.push("OR");
         _and();
      }
   }

   private void _and() throws DBException {
      _not();
      while (_accept("AND")) {
         _operators.push("AND");
         _not();
      }
   }

   private void _not() throws DBException {
      if (_accept("NOT")) _operators.push("NOT");
      _chain(true);
      String[] ops = { "=", "<>", "<", "<=", ">", ">=", "LIKE" };
      for (int i = 0; i < ops.length; i++) {
         if (_accept(ops[i])) {
            _operators.push(ops[i]);
            _chain(true);
            return;
         }
      }
   }

   // A sum of products (sum true) or a product of unary terms. SQLExpression takes operators from
   // the right, so each left operand of a chain is wrapped in parentheses to keep a - b - c as
   // (a - b) - c.
   private void _chain(boolean sum) throws DBException {
      int start = _operators.size();
      if (sum) _chain(false); else _unary();
      for (int n = 0; sum ? (_is("+") || _is("-")) : (_is("*") || _is("/")); n++) {
         if (n > 0) {
            _operators.insertElementAt("(", start);
            _operators.push(")");
         }
         _operators.push(_next());
         if (sum) _chain(false); else _unary();
      }
   }

   private void _unary() throws DBException {
      if (_accept("-")) {
         Object token = _peek();
         if (token instanceof Integer) {
            _operands.push(new Integer(-((Integer)_next()).intValue()));
            return;
         }
         if (token instanceof Double) {
            _operands.push(new Double(-((Double)_next()).doubleValue()));
            return;
         }
         // SQLExpression looks for u- above the term it negates
         _term();
         _operators.push("u-");
         return;
      }
      _accept("+");
      _term();
   }

   private void _term() throws DBException {
      Object token = _next();
      if ("(".equals(token)) {
         _operators.push("(");
         _or();
         _expect(")");
         _operators.push(")");
      } else if (_isName(token) && ((String)token).equalsIgnoreCase("JCALL")) {
         _expect("(");
         LinkedList args = new LinkedList();
         do {
            args.add(_expression());
         } while (_accept(","));
         _expect(")");
         _operands.push(args);
         _operators.push("JCALL");
      } else if (_isName(token) && ((String)token).equalsIgnoreCase("NULL")) {
         _operands.push("''");
      } else if (_isName(token)) {
         if (!((String)token).equalsIgnoreCase("true") && !((String)token).equalsIgnoreCase("false")) {
            _columns.add(token);
         }
         _operands.push(token);
      } else if (token instanceof Number || ((String)token).startsWith("'")) {
         _operands.push(token);
      } else {
         throw new DBException("Unexpected \"" + token + "\"!");
      }
   }

   // Every column name the statement used must be in one of the tables (names as in FROM).
   private void _checkColumns(Table[] tables, String[] names) throws DBException {
      for (int i = 0; i < _columns.size(); i++) {
         if (_type((String)_columns.get(i), tables, names) == null) {
            throw new DBException("Column name " + _columns.get(i) + " was not found!");
         }
      }
   }

   private static String _type(String column, Table[] tables, String[] names) {
      for (int t = 0; t < tables.length; t++) {
         String col = column;
         int dot = column.indexOf('.');
         if (dot >= 0) {
            if (!column.substring(0, dot).equalsIgnoreCase(names[t])) continue;
            col = column.substring(dot + 1);
         }
         String[][] cols = tables[t].cols();
         for (int i = 0; i < cols.length; i++) {
            if (cols[i][0].equalsIgnoreCase(col)) return cols[i][1];
         }
      }
      return null;
   }

   private Database _database(boolean write) throws DBException {
      Database db = _ctx.currentDatabase();
      if (db == null) throw new DBException("No database selected!");
      if (write ? !_ctx.writeAccess() : !_ctx.readAccess()) {
         throw new DBException("User " + _ctx.username() + " has no " + (write ? "write" : "read") + " access to " + db.name() + "!");
      }
      return db;
   }

   private static Table _table(Database db, String name) throws DBException {
      Table table = db.getTable(name);
      if (table == null) throw new DBException("Table \"" + name + "\" was not found!");
      return table;
   }

   private void _ok(int n) {
      _ctx.out().print("OK " + n + "\n");
      _ctx.out().flush();
   }

   private void _run() throws Exception {
      String verb = _name().toUpperCase();
      if (verb.equals("SELECT")) _select();
      else if (verb.equals("FETCH")) _fetch();
      else if (verb.equals("INSERT")) _insert();
      else if (verb.equals("UPDATE") || verb.equals("DELETE")) _change(verb.equals("DELETE"));
      else if (verb.equals("CREATE")) _create();
      else if (verb.equals("DROP")) {
         _expect("TABLE");
         String name = _name();
         _end();
         if (!_database(true).dropTable(name)) throw new DBException("Unable to drop table \"" + name + "\"!");
         _ok(0);
      } else if (verb.equals("USE")) {
         String name = _name();
         _end();
         Database old = _ctx.currentDatabase();
         if (!_ctx.changeCurrentDatabase(name)) throw new DBException("Unable to use database " + name + "!");
         // sqld saves only the database current at the end of the session
         if (old != null && old != _ctx.currentDatabase()) {
            old.sync();
            if (old.modified()) old.save();
         }
         _ok(0);
      } else if (verb.equals("SHOW")) {
         if (_accept("TABLES")) {
            _end();
            _names("TABLE_NAME", _database(false).tableNames());
         } else {
            _expect("DATABASES");
            _end();
            _names("DATABASE_NAME", _ctx.databaseNames());
         }
      } else if (verb.equals("QUIT")) {
         _end();
         _ctx.exit();
      } else {
         throw new DBException("Unknown statement \"" + verb + "\"!");
      }
   }

   private void _select() throws Exception {
      // Items: null for *, else {expression, name, the column it names alone or null}
      Vector items = new Vector();
      do {
         if (_accept("*")) {
            items.add(null);
         } else {
            int start = _pos;
            SQLExpression expr = _expression();
            Object column = (_pos - start == 1 && _isName(_tokens.get(start))) ? _tokens.get(start) : null;
            String name = _accept("AS") ? _name() : _text.substring(((Integer)_starts.get(start)).intValue(), ((Integer)_ends.get(_pos - 1)).intValue());
            items.add(new Object[] { expr, name, column });
         }
      } while (_accept(","));
      Vector from = new Vector();
      if (_accept("FROM")) {
         do {
            from.add(_name());
         } while (_accept(","));
      }
      Stack[] where = _accept("WHERE") ? _parse() : null;
      final Vector keys = new Vector();
      Vector descending = new Vector();
      if (_accept("ORDER")) {
         _expect("BY");
         do {
            keys.add(_name());
            boolean desc = _accept("DESC");
            if (!desc) _accept("ASC");
            descending.add(Boolean.valueOf(desc));
         } while (_accept(","));
      }
      _end();

      final Database db = _database(false);
      final String[] tableNames = (String[])from.toArray(new String[0]);
      final Table[] tables = new Table[tableNames.length];
      for (int i = 0; i < tables.length; i++) tables[i] = _table(db, tableNames[i]);
      _checkColumns(tables, tableNames);

      // The select list with * spelt out, and the declared types of the plain columns
      final LinkedList colList = new LinkedList();
      final Vector colNames = new Vector();
      final Vector types = new Vector();
      for (int i = 0; i < items.size(); i++) {
         Object[] item = (Object[])items.get(i);
         if (item != null) {
            colList.add(item[0]);
            colNames.add(item[1]);
            types.add((item[2] == null) ? null : _type((String)item[2], tables, tableNames));
            continue;
         }
         for (int t = 0; t < tables.length; t++) {
            String[][] cols = tables[t].cols();
            for (int c = 0; c < cols.length; c++) {
               String name = tableNames[t] + "." + cols[c][0];
               Stack operand = new Stack();
               operand.push(name);
               colList.add(new SQLExpression(operand, new Stack(), name));
               colNames.add(name);
               types.add(cols[c][1]);
            }
         }
      }
      final boolean[] desc = new boolean[keys.size()];
      for (int k = 0; k < keys.size(); k++) {
         String key = (String)keys.get(k);
         int c = 0;
         while (c < colNames.size() && !_sameColumn((String)colNames.get(c), key)) c++;
         if (c >= colNames.size()) throw new DBException("ORDER BY column " + key + " is not in the select list!");
         keys.set(k, colNames.get(c));
         desc[k] = ((Boolean)descending.get(k)).booleanValue();
      }
      final SQLCriteria criteria = (where == null) ? null : new SQLCriteria(where[0], where[1]);

      final String id = _ctx.getNextResultSetID();
      final UserContext ctx = _ctx;
      _ctx.threadPool().postTaskForExecution(new Runnable() {
         public void run() {
            Object results;
            Curser[] cursers = new Curser[tables.length];
            try {
               for (int i = 0; i < tables.length; i++) cursers[i] = tables[i].getNewCurser();
               Curser c = db.select(cursers, criteria, colList);
               // Names and types as the client sees them, also when no row set them
               String[][] cols = c.cols();
               for (int i = 0; i < cols.length; i++) {
                  cols[i][0] = (String)colNames.get(i);
                  if (types.get(i) != null) cols[i][1] = (String)types.get(i);
                  else if (cols[i][1].equals("")) cols[i][1] = "TEXT";
               }
               if (keys.size() > 0) {
                  c = db.getNewSorter().sort(c, new SQLOrderComparator((String[])keys.toArray(new String[0]), desc));
                  if (c == null) throw new DBException("Unable to sort the results!");
               }
               results = c;
            } catch (Exception e) {
               results = e;
            } finally {
               for (int i = 0; i < cursers.length; i++) if (cursers[i] != null) cursers[i].close();
            }
            ctx.registerResults(id, results);
         }
      });
      _ctx.out().print("RESULTS " + id + "\n");
      _ctx.out().flush();
   }

   // An ORDER BY key matches a select column by name, with or without its table
   private static boolean _sameColumn(String column, String key) {
      String c = column.toLowerCase();
      String k = key.toLowerCase();
      return c.equals(k) || c.endsWith("." + k) || k.endsWith("." + c);
   }

   private void _fetch() throws Exception {
      String id = _name();
      _end();
      Object results = _ctx.acquireResults(id);
      if (results == null) throw new DBException("No results " + id + " to fetch!");
      if (results instanceof Exception) throw (Exception)results;
      Curser c = (Curser)results;
      try {
         PrintStream out = _ctx.out();
         String[][] cols = c.cols();
         out.print("COLUMNS " + cols.length + "\n");
         for (int i = 0; i < cols.length; i++) out.print(cols[i][0] + "\t" + cols[i][1] + "\n");
         while (c.next()) {
            out.print("ROW\n");
            for (int i = 0; i < cols.length; i++) _value(c.getValue(i));
         }
         out.print("END\n");
         out.flush();
      } finally {
         c.close();
      }
   }

   private void _names(String column, String[] values) {
      PrintStream out = _ctx.out();
      out.print("COLUMNS 1\n" + column + "\tTEXT\n");
      for (int i = 0; i < values.length; i++) {
         out.print("ROW\n");
         _value(values[i]);
      }
      out.print("END\n");
      out.flush();
   }

   private void _value(String value) {
      if (value == null || value.equals("")) {
         _ctx.out().print("N\n");
         return;
      }
      StringBuffer buf = new StringBuffer("V");
      for (int i = 0; i < value.length(); i++) {
         char ch = value.charAt(i);
         if (ch == '\\') buf.append("\\\\");
         else if (ch == '\n') buf.append("\\n");
         else if (ch == '\r') buf.append("\\r");
         else buf.append(ch);
      }
      _ctx.out().print(buf.append('\n').toString());
   }

   private void _insert() throws Exception {
      _expect("INTO");
      LinkedList tableList = new LinkedList();
      tableList.add(_name());
      LinkedList colList = new LinkedList();
      if (_accept("(")) {
         do {
            colList.add(_name());
         } while (_accept(","));
         _expect(")");
      }
      _expect("VALUES");
      _expect("(");
      LinkedList valueList = new LinkedList();
      do {
         valueList.add(_expression());
      } while (_accept(","));
      _expect(")");
      _end();
      Database db = _database(true);
      _checkColumns(new Table[0], new String[0]);
      _ok(db.insert(colList, valueList, tableList));
   }

   // UPDATE t SET c = e, ... [WHERE ...] or DELETE FROM t [WHERE ...]
   private void _change(boolean delete) throws Exception {
      if (delete) _expect("FROM");
      String name = _name();
      LinkedList setList = new LinkedList();
      if (!delete) {
         _expect("SET");
         do {
            String column = _name();
            _expect("=");
            setList.add(new Object[] { column, _expression() });
            _columns.add(column);
         } while (_accept(","));
      }
      Stack[] where = _accept("WHERE") ? _parse() : null;
      _end();
      Database db = _database(true);
      Table table = _table(db, name);
      _checkColumns(new Table[] { table }, new String[] { name });
      Curser c = table.getNewCurser();
      if (!(c instanceof UpdateCurser)) {
         c.close();
         throw new DBException("Database " + db.name() + " does not support UPDATE or DELETE!");
      }
      UpdateCurser[] cursers = { (UpdateCurser)c };
      SQLCriteria criteria = (where == null) ? null : new SQLCriteria(where[0], where[1]);
      try {
         _ok(delete ? db.delete(cursers, criteria) : db.update(cursers, setList, criteria));
      } finally {
         c.close();
      }
   }

   private void _create() throws Exception {
      _expect("TABLE");
      String name = _name();
      _expect("(");
      Vector cols = new Vector();
      do {
         String column = _name();
         String type = _name().toUpperCase();
         if (!type.equals("INT") && !type.equals("FLOAT") && !type.equals("TEXT") && !type.equals("BOOLEAN")) {
            throw new DBException("Unknown type " + type + " for column " + column + "!");
         }
         boolean notNull = _accept("NOT");
         if (notNull) _expect("NULL");
         cols.add(new String[] { column, type, String.valueOf(notNull) });
      } while (_accept(","));
      _expect(")");
      _end();
      if (_database(true).createTable(name, (String[][])cols.toArray(new String[0][])) == null) {
         throw new DBException("Unable to create table \"" + name + "\"!");
      }
      _ok(0);
   }
}
