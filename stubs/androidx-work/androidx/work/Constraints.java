/*
 * Stand-in for androidx.work.Constraints: the network a run waits for.
 */
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class Constraints {
    private final NetworkType network;

    private Constraints(NetworkType network) { this.network = network; }

    /** CONNECTED asks for an active network that the system has validated, as WorkManager does. */
    boolean met(Context context) {
        if (network == null) return true;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public static final class Builder {
        private NetworkType network;

        public Builder setRequiredNetworkType(NetworkType network) { this.network = network; return this; }

        public Constraints build() { return new Constraints(network); }
    }
}
