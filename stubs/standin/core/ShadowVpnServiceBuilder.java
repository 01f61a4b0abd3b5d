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
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder established;

    @RealObject private VpnService.Builder real;
    public String session;
    public int mtu;
    public boolean blocking = true;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();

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
        return new Tun(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE));
    }

    // Robolectric reads a descriptor's number by reflection into java.io, which Java 17 refuses
    // without --add-opens: the temporary file's descriptor goes out under a number of its own.
    private static final class Tun extends ParcelFileDescriptor {
        private static final AtomicInteger NUMBERS = new AtomicInteger();
        private final int number = NUMBERS.incrementAndGet();

        Tun(ParcelFileDescriptor file) {
            super(file);
        }

        @Override
        public int getFd() {
            return number;
        }
    }
}
