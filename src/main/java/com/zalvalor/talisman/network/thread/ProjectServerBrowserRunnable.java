/*
 * Finds servers advertised over mDNS on the Wi-Fi network and keeps one connection thread per
 * server IPv4 address. run creates JmDNS on the device's Wi-Fi address and listens for the service
 * type. serviceResolved or refresh then starts connections through connectToServer. A failed
 * connection comes back through onConnectionFail, which drops its thread and refreshes. The
 * constructor starts the pipeline thread that refresh posts to, and stop closes JmDNS, every
 * connection thread and that thread's looper.
 */
package com.zalvalor.talisman.network.thread;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.JmdnsRefreshCompletedEvent;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.util.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ProjectServerBrowserRunnable implements Runnable, ServiceListener,
    ProjectServerConnectionRunnable.OnServerConnectionEventListener
{
  private static final String TAG = ProjectServerBrowserRunnable.class.getSimpleName();

  private static final String SERVICE_TYPE = "_polyworks-tps._tcp.local.";

  private final Context context;
  private final ProjectServerBrowserEventListener listener;
  /**
   * Keyed by server IP address, so a second connection to an address replaces and halts the first;
   * concurrent because JmDNS callbacks, the pipeline thread and stop all use it.
   */
  private final Map<String, ProjectServerConnectionThread> connectionThreads = new ConcurrentHashMap<>();

  private JmDNS jmDNS;
  private WifiManager.MulticastLock multicastLock;
  /**
   * Assigned on the looper thread the constructor starts, not in the constructor itself; refresh
   * posts its listing here so it runs off the caller's thread.
   */
  private Handler pipelineHandler;

  public ProjectServerBrowserRunnable(Context context, ProjectServerBrowserEventListener listener)
  {
    this.context = context;
    this.listener = listener;

    createPipelineThread();
  }

  @Override
  public void run()
  {
    Log.i(TAG, "Running " + TAG);
    buildJmDNSFromDeviceIP();

    if(jmDNS != null)
    {
      jmDNS.addServiceListener(SERVICE_TYPE, this);
    }
  }

  public void refresh()
  {
    pipelineHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        // The TAG string is the lock shared with buildJmDNSFromDeviceIP and closeJmDNS, so jmDNS
        // is not created or set to null in the middle of a listing.
        synchronized (TAG)
        {
          int refreshed = 0;
          if (jmDNS != null)
          {
            ServiceInfo[] infos = jmDNS.list(SERVICE_TYPE);
            if(infos != null)
            {
              for(ServiceInfo info : infos)
              {
                if(info.getInet4Addresses().length > 0)
                {
                  ProjectServer server = ProjectServer.valueOf(info);
                  // Addresses that already have a thread are skipped; refreshed still counts every
                  // listed service, including skipped ones and ones without an IPv4 address.
                  if(connectionThreads.get(server.getIpAddress()) == null)
                  {
                    connectToServer(server);
                  }
                }
              }
              refreshed = infos.length;
            }
            Log.i(TAG, "refreshed count: " + refreshed);
          }
          else
          {
            Log.i(TAG, "refreshed count error: jmDNS null");
          }

          // Posted on every refresh, also when jmDNS is null, so bus subscribers learn that the
          // refresh ended either way.
          TalismanBusProvider.INSTANCE.BUS.post(new JmdnsRefreshCompletedEvent());
        }
      }
    });
  }

  public void stop()
  {
    Log.i(TAG, "Stopping " + TAG);

    // JmDNS closes on its own thread and may still be closing after stop returns, while the
    // multicast lock is released right away.
    closeJmDNS();
    closeConnectionThreads();
    pipelineHandler.getLooper().quit();
  }

  private void closeConnectionThreads()
  {
    Log.i(TAG, "connectionThreads count : " + connectionThreads.size());
    for(ProjectServerConnectionThread thread : connectionThreads.values())
    {
      closeProjectServerThread(thread);
    }

    connectionThreads.clear();
  }

  private void closeProjectServerThread(ProjectServerConnectionThread projectServerThread)
  {
    Log.i(TAG, "Interrupting thread : " + projectServerThread.getName());
    projectServerThread.halt();
    // halt runs disconnect on a new thread, so this returns without waiting for the connection to
    // close.
    projectServerThread.interrupt();
  }

  private void closeJmDNS()
  {
    if(jmDNS != null)
    {
      new Thread(new Runnable()
      {
        public void run()
        {
          synchronized (TAG)
          {
            Log.i(TAG, "Stopping jmDNS");
            try
            {
              jmDNS.unregisterAllServices();
              jmDNS.close();
            }
            catch (Exception e)
            {
              Log.e(TAG, "Error while closing jmDNS: " + e.getMessage());
            }

            jmDNS = null;
          }
        }
      }).start();
    }

    if(multicastLock != null)
    {
      multicastLock.release();
      multicastLock = null;
    }
  }

  private void buildJmDNSFromDeviceIP()
  {
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifi.getConnectionInfo();
    try
    {
      synchronized (TAG)
      {
        // The Wi-Fi address arrives as an int and is turned into the byte array getByAddress
        // takes; if this throws, the outer catch logs it and no lock is taken.
        InetAddress deviceIpAddress = InetAddress.getByAddress(NetworkUtil.convertToLittleEndian(wifiInfo.getIpAddress()));
        Log.i(TAG, "Setting and acquiring mutlicast lock...");
        multicastLock = wifi.createMulticastLock(TAG);
        // Reference counted, so the one acquire here is matched by the one release in closeJmDNS.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        try
        {
          Log.i(TAG, "Creating jmDNS with " + deviceIpAddress.getHostAddress() + " and " + deviceIpAddress.getHostName());
          jmDNS = JmDNS.create(deviceIpAddress, deviceIpAddress.getHostName());
        }
        catch (UnknownHostException e)
        {
          Log.e(TAG, "Creating jmDNS with default address");
          jmDNS = JmDNS.create();
        }
      }
    }
    catch (IOException e)
    {
      Log.e(TAG, "Cannot create jmDNS : " + e.getMessage());
    }
  }

  private void createPipelineThread()
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        Looper.prepare();
        pipelineHandler = new Handler();
        Looper.loop();
      }
    }).start();
  }

  @Override
  public void serviceAdded(ServiceEvent event)
  {
    Log.i(TAG, "serviceAdded :" + event.getName());
    // Only asks JmDNS to resolve the service; the connection starts later in serviceResolved, once
    // addresses are known.
    jmDNS.requestServiceInfo(event.getType(), event.getName());
  }

  @Override
  public void serviceRemoved(ServiceEvent se)
  {
    Log.i(TAG, "serviceRemoved :" + se.getName());
    ServiceInfo info = se.getInfo();
    // Reports the server as gone but leaves its thread in the map; the thread is removed only when
    // its connection fails or stop runs.
    listener.onProjectServerDisconnected(ProjectServer.valueOf(info));
  }

  @Override
  public void serviceResolved(ServiceEvent se)
  {
    Log.i(TAG, "serviceResolved :" + se.getName());
    ServiceInfo info = se.getInfo();
    if(info.getInet4Addresses().length > 0)
    {
      connectToServer(ProjectServer.valueOf(info));
    }
  }

  private void connectToServer(ProjectServer server)
  {
    ProjectServerConnectionRunnable projectServerConnectionRunnable = new ProjectServerConnectionRunnable(server, this);
    ProjectServerConnectionThread connectionThread = new ProjectServerConnectionThread(projectServerConnectionRunnable);
    connectionThread.setName("ProjectServerConnection - " + server.getName());
    Log.i(TAG, "Creating connection thread " + connectionThread.getName());

    // The new thread enters the map before the old one is halted, so this address always has an
    // entry; the listener is told right after the thread starts, before any data arrives.
    ProjectServerConnectionThread oldConnectionThread = connectionThreads.put(server.getIpAddress(), connectionThread);
    if(oldConnectionThread != null)
    {
      closeProjectServerThread(oldConnectionThread);
    }

    connectionThread.start();
    listener.onProjectServerConnected(server);
  }

  @Override
  public void onProjectServerChange(ProjectServer projectServer)
  {
    Log.i(TAG, "onProjectServerChange :" + projectServer.getName());
    listener.onProjectServerChange(projectServer);
  }

  @Override
  public void onConnectionFail(ProjectServer projectServer)
  {
    // Removes the failed thread, reports the server as gone, then refreshes, so a server that is
    // still advertised gets a new connection.
    ProjectServerConnectionThread connectionThread = connectionThreads.get(projectServer.getIpAddress());
    if(connectionThread != null)
    {
      closeProjectServerThread(connectionThread);
      connectionThreads.remove(projectServer.getIpAddress());
    }
    
    listener.onProjectServerDisconnected(projectServer);
    refresh();
  }
  
  private class ProjectServerConnectionThread extends Thread
  {
    private final ProjectServerConnectionRunnable runnable;
    
    public ProjectServerConnectionThread(ProjectServerConnectionRunnable runnable)
    {
      super(runnable);
      
      this.runnable = runnable;
    }
    
    public void halt()
    {
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          Log.i(TAG, "disconnecting.");
          runnable.disconnect();
        }
      }).start();
    }
  }
  
  /**
   * These callbacks come from JmDNS, pipeline and connection threads, not from one fixed thread.
   */
  public interface ProjectServerBrowserEventListener
  {
    void onProjectServerConnected(ProjectServer server);
    
    void onProjectServerChange(ProjectServer server);

    void onProjectServerDisconnected(ProjectServer server);
  }
}
