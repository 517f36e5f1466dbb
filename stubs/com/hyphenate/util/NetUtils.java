// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here):
// network check, asked of the system's ConnectivityManager.
package com.hyphenate.util;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetUtils {

	/** Whether the device has an active network. */
	public static boolean hasNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}
}
