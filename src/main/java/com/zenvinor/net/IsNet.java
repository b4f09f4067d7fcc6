/*
 * Reports whether the device has a connected mobile or Wi-Fi network, using the connectivity
 * service from the Context passed at construction.
 */
package com.zenvinor.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断是否有网络链接
 */
public class IsNet {
	private Context ctx;
	public IsNet(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * 
	 * @return true : 有网络连接
	 * 		   false : 无网络连接
	 */
	public boolean IsConnect() {
		 ConnectivityManager cwjManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
		 // Mobile is checked first and returns true at once if connected. A null NetworkInfo, or
		 // any state other than CONNECTED, falls through to the Wi-Fi check.
		 NetworkInfo info = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);   //MOBILE
		 NetworkInfo.State state = null;
	  	  if (info != null) {
	  		  state = info.getState();
	  		  if (state == NetworkInfo.State.CONNECTED)
	  			  return true;
	  	  }
	  	  info = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   //WIFI
	  	  if (info != null) {
	  		  state = info.getState();
	  		if (state == NetworkInfo.State.CONNECTED)
	  			  return true;
	  	  }
	  	  return false;
	}
}
