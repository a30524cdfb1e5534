package com.quatanix.util;

import java.io.IOException;

/**
 * Opens a URL in the user's browser: the command named by the system property browser.command,
 * else xdg-open (Unix) or the default handler (Windows).
 */
public class BrowserControl {
  public static void displayURL(String url) throws IOException {
    String command = System.getProperty("browser.command");
    if (command == null) {
      if (System.getProperty("os.name").startsWith("Windows")) {
        command = "rundll32 url.dll,FileProtocolHandler";
      } else {
        command = "xdg-open";
      }
    }
    Runtime.getRuntime().exec((command + " " + url).split(" "));
  }
}
