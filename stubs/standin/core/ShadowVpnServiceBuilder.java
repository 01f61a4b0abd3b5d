// Stand-in for the TUN device: Robolectric cannot run VpnService.Builder (addAddress needs libcore)
// nor establish a tunnel. This shadow keeps what the service configures, readable by tests, and
// establish() hands out a descriptor of a temporary file instead of a TUN interface.
package standin.core;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder established;

    @RealObject private VpnService.Builder real;
    private String session;
    private int mtu;
    private boolean blocking = true;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    /** The configuration of the last builder that established a tunnel, or null. */
    public static ShadowVpnServiceBuilder established() {
        return established;
    }

    @Resetter
    public static void reset() {
        established = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String value) {
        session = value;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean value) {
        blocking = value;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        established = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public String session() {
        return session;
    }

    public int mtu() {
        return mtu;
    }

    public boolean blocking() {
        return blocking;
    }

    public List<String> addresses() {
        return addresses;
    }

    public List<String> routes() {
        return routes;
    }

    public List<String> dnsServers() {
        return dnsServers;
    }

    public List<String> allowedApplications() {
        return allowed;
    }

    public List<String> disallowedApplications() {
        return disallowed;
    }
}
