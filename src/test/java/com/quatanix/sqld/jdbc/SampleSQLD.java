/*
 * Starts sqld for tests on a private copy of the sample settings and data, and runs console
 * programs with captured input and output. The constructor reads sqld/sqld.properties relative to
 * the working folder, points the port and each database folder at the test's own values and
 * copies, writes the changed properties to the temp folder and runs the server from that file on a
 * daemon thread. stop ends the server. console swaps System.in and System.out for the whole JVM,
 * so two calls must not overlap.
 */
package com.quatanix.sqld.jdbc;

import com.quatanix.sqld.server.sqld;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/** sqld on a copy of the sample settings and data in a temp folder, listening on a given port. */
public class SampleSQLD
{
   private sqld _server;

   public SampleSQLD(int port) throws Exception
   {
      File dir = Files.createTempDirectory("sqld").toFile();
      Properties props = new Properties();
      try(InputStream in = new FileInputStream("sqld/sqld.properties"))
      { props.load(in); }
      props.setProperty("server.port", "" + port);
      // database.n holds the count; database entries are numbered from 1 to n inclusive.
      for(int i = 1; i <= Integer.parseInt(props.getProperty("database.n")); i++)
      {
         String key = "database." + i + ".dir";
         Path from = new File(props.getProperty(key)).toPath();
         Path to = new File(dir, "db" + i).toPath();
         // Files.walk lists a folder before its contents, starting with from itself, which
         // relativizes to the empty path and so copies to the db folder first; copying a folder
         // only creates it empty.
         List<Path> files = Files.walk(from).collect(Collectors.toList());
         for(Path file : files)
            Files.copy(file, to.resolve(from.relativize(file)));
         // The server then reads and writes the copy, so the sample data stays as it was between
         // runs.
         props.setProperty(key, to.toString());
      }
      File propsFile = new File(dir, "sqld.properties");
      try(OutputStream out = new FileOutputStream(propsFile))
      { props.store(out, null); }
      _server = new sqld(propsFile.getPath());
      Thread thread = new Thread(_server);
      // As a daemon the server thread does not keep the JVM running if stop is never called.
      thread.setDaemon(true);
      thread.start();
   }

   public void stop()
   { _server.stop(); }

   /**
    * Runs a program's main with input as standard input and returns what it printed, less the
    * lines that sqld's thread pool prints meanwhile.
    */
   public static String console(String input, Class program, String... args) throws Exception
   {
      InputStream in = System.in;
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      System.setOut(new PrintStream(printed, true));
      try
      { program.getMethod("main", String[].class).invoke(null, (Object)args); }
      finally
      {
         // The real streams come back in finally even when main throws.
         System.setIn(in);
         System.setOut(out);
      }
      // Drops each line starting with [Thread- and digits], and each block made of a min= and
      // digits line, any word=word lines and a blank line.
      return printed.toString().replaceAll("\\[Thread-\\d+\\][^\n]*\n|min=\\d+\n(\\w+=\\w+\n)*\n", "");
   }
}
