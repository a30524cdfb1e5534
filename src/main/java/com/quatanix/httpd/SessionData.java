package com.quatanix.httpd;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * The state of one session as httpd saves it to, and reads it back from, a file in the session
 * save folder when sessions are kept in files.
 */
public class SessionData implements Serializable {
  public boolean isNew;
  public Hashtable attrs;
  public Date creationDate;
  public String id;
  public Date lastAccessedDate;
  public int maxInactiveInterval;
  public boolean valid;
}
