/*
 * Holds one server's description: a fixed user name, type and ping settings, a changeable
 * language, and three texts (name, workspace, extra2) that updateInfo overwrites from a ServerInfo
 * and getServerInfo copies back out. The string constants are the keys for each field, and getTag
 * returns SERVER_TAG as this item's key. Ping carries the interval and count, plus a retry counter
 * that callers raise and reset.
 */
package com.zalvalor.talisman.network.model;

public class ServerData implements TalismanItem
{
  public static final String TYPE_TAG = "type";
  public static final String LANGUAGE_TAG = "language";
  public static final String SERVER_TAG = "server";
  public static final String INIT_TAG = "serverinit";
  public static final String USERNAME_TAG = "username";
  public static final String WORKSPACE_TAG = "extra1";
  public static final String EXTRA_2_TAG = "extra2";

  public final String userName;
  public final int type;
  public int language;
  public final Ping ping;

  /**
   * These three change only through updateInfo or direct assignment; since ServerInfo turns null
   * into "", the round trip updateInfo(getServerInfo()) turns a null name into "".
   */
  public String name;
  public String workspace;
  public String extra2;

  public ServerData(String name, String userName, String workspace, String extra2, int language, int type, Ping ping)
  {
    this.name = name;
    this.userName = userName;
    this.workspace = workspace;
    this.extra2 = extra2;
    this.language = language;
    this.type = type;
    this.ping = ping;
  }

  public String getUserName()
  {
    return userName;
  }

  public int getType()
  {
    return type;
  }

  public int getLanguage()
  {
    return language;
  }

  public Ping getPing()
  {
    return ping;
  }

  /**
   * Replaces name, workspace and extra2 together; userName, type, language and ping are left as
   * they are.
   */
  public void updateInfo(ServerInfo serverInfo)
  {
    name = serverInfo.getName();
    workspace = serverInfo.getWorkspace();
    extra2 = serverInfo.getExtra2();
  }

  public ServerInfo getServerInfo()
  {
    return new ServerInfo(name, workspace, extra2);
  }

  @Override
  public String getTag()
  {
    return SERVER_TAG;
  }

  public static class Ping implements TalismanItem
  {
    public static final String TAG = "ping";
    public static final String INTERVAL_TAG = "interval";
    public static final String COUNT_TAG = "count";

    public final int interval;
    public final int count;
    /**
     * Starts at zero and moves only through incrementRetriesCount and resetRetriesCount; no method
     * here compares it with count.
     */
    private int retries;

    public Ping(int interval, int count)
    {
      retries = 0;
      this.interval = interval;
      this.count = count;
    }

    public int getCount()
    {
      return count;
    }

    public int getInterval()
    {
      return interval;
    }

    public void incrementRetriesCount()
    {
      retries ++;
    }

    public void resetRetriesCount()
    {
      retries = 0;
    }

    public int getRetriesCount()
    {
      return retries;
    }

    @Override
    public String getTag()
    {
      return TAG;
    }
  }
}
