/*
 * On each received broadcast, sends the current network availability as "true" or "false" to the
 * OnNetworkChange method of the Unity object GameController. Any failure, including the
 * null-context exception from isNetworkAvailable, is logged and ignored.
 */
package com.alnolia.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkChangedReceiver extends BroadcastReceiver
{
  private void onNetworkChange(Context ctx)
  {   
    Log.i("NetworkMonitor", " Forcefully sending this data to unity");
    try{
    	UnityPlayer.UnitySendMessage("GameController", "OnNetworkChange", String.valueOf(DeviceHelper.isNetworkAvailable(ctx)));
    } catch (Exception e){
    	Log.i("NetworkMonitor", "UnitySendMessage failed" + e.getMessage());
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    onNetworkChange(context);
  }
}
