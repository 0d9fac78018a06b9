/*
 * Answers whether the device's active network is connected, and whether it is Wi-Fi, mobile or
 * fast, from the NetworkInfo that ConnectivityManager reports. Each public check fetches that info
 * afresh through getNetworkInfo and treats a null result, meaning no active network, as not
 * connected. isConnectedFast then hands the type and subtype to isConnectionFast.
 */
package com.alrelio.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the state of the active network: whether it is Wi-Fi or mobile, and whether it is fast.
 */
public class Connectivity {

	private static NetworkInfo getNetworkInfo(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isConnectedWifi(Context context){
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isConnectedMobile(Context context){
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Fast means Wi-Fi, or a mobile subtype of 3G or faster.
	 */
	public static boolean isConnectedFast(Context context){
		NetworkInfo info = getNetworkInfo(context);
		return (info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype()));
	}

	/**
	 * Any type other than Wi-Fi and mobile, Ethernet for one, counts as slow. Among mobile
	 * subtypes only the listed 2G ones and NETWORK_TYPE_UNKNOWN are slow, so any other subtype
	 * falls to default and counts as fast. For example TYPE_MOBILE with NETWORK_TYPE_EDGE gives
	 * false, and with NETWORK_TYPE_LTE gives true.
	 */
	private static boolean isConnectionFast(int type, int subType){
		if (type == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		if (type != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return false;
		default:
			return true;
		}
	}
}
