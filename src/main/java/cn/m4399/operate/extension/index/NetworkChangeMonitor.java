/*
 * Keeps one application-wide connectivity receiver and one listener in static fields. register
 * replaces the listener and registers the receiver on the application context. Each connectivity
 * broadcast is passed on to the listener only when the network type differs from the last type
 * reported.
 */
package cn.m4399.operate.extension.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.m4399.operate.BuildInfo;

public class NetworkChangeMonitor {

  public interface NetworkChangeListener {
    void onNetworkChanged(String networkType);
  }

  /**
   * Record last network type.
   */
  private static String lastNetworkState;
  private static boolean registered;
  private static NetworkChangeListener listener;
  private static final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        return;
      }

      // Intercept which has not changed network type.
      if (lastNetworkState != null &&
          lastNetworkState.equals(BuildInfo.getNetworkType())) {
        return;
      }

      if (listener != null) {
        listener.onNetworkChanged(BuildInfo.getNetworkType());
        // The type is recorded only after a listener has received it, so with no listener set the
        // next change is still reported later.
        lastNetworkState = BuildInfo.getNetworkType();
      }
    }
  };


  public static void unregister(Context host) {
    try {
      if (registered) {
        // Exceptions, such as those from unregistering a receiver that is no longer registered,
        // are swallowed.
        host.getApplicationContext().unregisterReceiver(networkReceiver);
      }
    } catch (Exception ignored) {
    }
  }

  public static void register(Context host, NetworkChangeListener listener) {
    NetworkChangeMonitor.listener = listener;
    registerForNetworkChanged(host);
  }

  private static void registerForNetworkChanged(Context context) {
    // Just listen to Connectivity Change.
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    context.getApplicationContext().registerReceiver(networkReceiver, filter);
    registered = true;
  }
}
