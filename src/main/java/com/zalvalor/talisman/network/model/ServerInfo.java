/*
 * Immutable snapshot of a server's name, workspace and extra2 texts, which ServerData reads in
 * through updateInfo and builds through getServerInfo.
 */
package com.zalvalor.talisman.network.model;

public class ServerInfo
{
  public static final String INFO_TAG = "serverinfo";
  public static final String SERVER_TAG = "server";
  public static final String WORKSPACE_TAG = "extra1";
  public static final String EXTRA_2_TAG = "extra2";

  private final String name;
  private final String workspace;
  private final String extra2;

  public ServerInfo(String name, String workspace, String extra2)
  {
    // Null becomes "", so the getters never return null.
    this.name = name == null ? "" : name;
    this.workspace = workspace == null ? "" : workspace;
    this.extra2 = extra2 == null ? "" : extra2;
  }

  public String getExtra2()
  {
    return extra2;
  }

  public String getName()
  {
    return name;
  }

  public String getWorkspace()
  {
    return workspace;
  }
}
