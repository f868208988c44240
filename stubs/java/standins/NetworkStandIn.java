/*
 * Stand-in for Android's network stack under Robolectric: Network.openConnection fails there, so
 * this shadow opens the URL on the host's own stack. Listed with shadows= in robolectric.properties.
 */
package standins;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkStandIn extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}
