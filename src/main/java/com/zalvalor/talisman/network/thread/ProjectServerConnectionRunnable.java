/*
 * Keeps one HTTP connection open to a project server and reads it line by line, with each line
 * holding a JSON array of projects. Each parsed list is filtered by this device's id, stored in
 * the ProjectServer and reported through onProjectServerChange. Any end of the connection other
 * than disconnect is reported through onConnectionFail, and the server's projects are cleared
 * whenever the read ends.
 */
package com.zalvalor.talisman.network.thread;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalvalor.talisman.TalismanApplication;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.util.UniqueDeviceIdentifier;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class ProjectServerConnectionRunnable implements Runnable
{
  private static final String TAG = ProjectServerConnectionRunnable.class.getSimpleName();
  
  private boolean manualDisconnect;
  private final ProjectServer projectServer;
  private final Gson gson;
  private final OnServerConnectionEventListener listener;
  private HttpURLConnection httpURLConnection;

  public ProjectServerConnectionRunnable(ProjectServer projectServer, OnServerConnectionEventListener listener)
  {
    this.projectServer = projectServer;
    this.listener = listener;
    this.gson = new Gson();

    manualDisconnect = false;
  }

  /**
   * Sets the flag before closing, so the exception this raises in the reading thread is not
   * reported as a failure.
   */
  public void disconnect()
  {
    manualDisconnect = true;
    if(httpURLConnection != null)
      httpURLConnection.disconnect();
  }
  
  @Override
  public void run()
  {
    try
    {
      httpURLConnection = (HttpURLConnection) projectServer.getUrl().openConnection();
      httpURLConnection.setConnectTimeout(10000);
      // If the server sends no line for 45 seconds, the read times out, and that counts as a
      // failed connection.
      httpURLConnection.setReadTimeout(45000);
      BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

      Type projectsType = new TypeToken<ArrayList<Project>>() {
      }.getType();
      String line;
      Log.i(TAG, "Start reading on server " + projectServer.getName());
      while ((line = reader.readLine()) != null)
      {
        Log.i(TAG, "Read line on server " + projectServer.getName() + " line: " + line);
        try
        {
          List<Project> projects = gson.fromJson(line, projectsType);
          // A null parse result is ignored, so the stored projects stay as they were.
          if(projects != null)
          {
            projects = filterProjectsByWhiteList(projects);
            projectServer.setProjects(projects);
            listener.onProjectServerChange(projectServer);
          }
        }
        catch (JsonSyntaxException e)
        {
          Log.e(TAG, "JsonSyntaxException : " + e.getMessage());
        }
      }
      // A stream that the server ends is a lost server as much as a failed read.
      throw new EOFException("Server " + projectServer.getName() + " closed the stream");

    }
    catch (Throwable e)
    {
      Log.e(TAG, "Throwable : " + e.getMessage());
      // This also catches the EOFException above, so a closed stream leads to onConnectionFail
      // unless disconnect was called.
      if(!manualDisconnect)
      {
        projectServer.clearProjects();
        listener.onConnectionFail(projectServer);
      }
    }
    finally
    {
      if(httpURLConnection != null)
      {
        Log.e(TAG, "Disconnecting from server " + projectServer.getName());
        projectServer.clearProjects();
        httpURLConnection.disconnect();
      }
    }
  }

  /**
   * Keeps projects with an empty whitelist and those whose whitelist holds this device's id; with
   * whitelist ["a", "b"] and device id "c", the project is dropped.
   */
  private List<Project> filterProjectsByWhiteList(List<Project> inputProjects)
  {
    List<Project> outputProjects = new ArrayList<>();
    String deviceUUID = UniqueDeviceIdentifier.getUniqueDeviceIDString(TalismanApplication.getInstance().getApplicationContext());

    for(Project project : inputProjects)
    {
      List<String> whiteList = project.getWhiteList();
      if(whiteList.isEmpty())
      {
        outputProjects.add(project);
      }
      else
      {
        if(whiteList.contains(deviceUUID))
        {
          outputProjects.add(project);
        }
      }
    }

    return outputProjects;
  }

  public interface OnServerConnectionEventListener
  {
    void onProjectServerChange(ProjectServer server);
    
    void onConnectionFail(ProjectServer server);
  }
}
