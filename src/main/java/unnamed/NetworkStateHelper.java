/*
 * Reads the active network from a ConnectivityManager and packs it into a NetworkState: connected,
 * validated, metered, not roaming, and the caller's flag passed through unchanged. A
 * SecurityException in the capability lookup only leaves validated false, while one anywhere else
 * returns a fixed fallback state.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public abstract class NetworkStateHelper {
    public static final String TAG = LogWriter.tagWithPrefix("NetworkStateTracker");

    public static final NetworkState getNetworkState(ConnectivityManager connectivityManager, boolean flag) {
        try {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            boolean isValidated = false;
            try {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            } catch (SecurityException e) {
                LogWriter.get().debug(TAG, "Unable to validate active network", e);
            }
            // Not-roaming is false when there is no active network info, so a missing network is
            // reported as roaming.
            return new NetworkState(isConnected, isValidated, connectivityManager.isActiveNetworkMetered(), activeNetworkInfo != null && !activeNetworkInfo.isRoaming(), flag);
        } catch (SecurityException e) {
            LogWriter.get().debug(TAG, "Unable to get active network state", e);
            // The fallback reports disconnected, unvalidated, unmetered and not roaming, and keeps
            // the caller's flag.
            return new NetworkState(false, false, false, true, flag);
        }
    }
}
