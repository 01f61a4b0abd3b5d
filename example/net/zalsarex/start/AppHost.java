package net.zalsarex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import net.zalsarex.mihomo_vpn.ConfigValidationService;
import net.zalsarex.mihomo_vpn.MihomoVpnService;
import net.zalsarex.zalsarex_client.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import standin.panel.PanelServer;

/**
 * The hosts' part for tests and the start: runs MainActivity under Robolectric and plays what
 * Android does outside the app (services, networks, VPN consent, document picker, installed apps,
 * the "install unknown apps" setting, WorkManager's runs) and Dart's side of the plugin's channels.
 */
public final class AppHost {
    static final long TIMEOUT_MS = 60_000;

    /** A call answered with an error: its code and details. */
    public static final class CallError extends RuntimeException {
        public final String code;
        public final Object details;

        CallError(String code, Object details) {
            super(code + " " + details);
            this.code = code;
            this.details = details;
        }
    }

    /** Sees every event of the channels listened to (channel without the prefix, event). */
    public BiConsumer<String, Object> onEvent;

    public final Application app = RuntimeEnvironment.getApplication();
    /** The activities that the app opened, but for the "install unknown apps" settings screen. */
    public final List<Intent> opened = new ArrayList<>();
    private final Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private final Network wifi = ShadowNetwork.newInstance(101);
    private final Network vpn = ShadowNetwork.newInstance(102);
    private final Network cellular = ShadowNetwork.newInstance(103);
    private Network network = wifi; // the default network; null: none
    private final Set<ConnectivityManager.NetworkCallback> reported = new HashSet<>();
    private ActivityController<MainActivity> activity;
    private ServiceController<MihomoVpnService> service;
    private BinaryMessenger messenger;
    private boolean deny;
    private File pick;
    private int startId;
    private long clock = System.nanoTime();

    private AppHost() {
    }

    public static AppHost launch() throws Exception {
        AppHost host = new AppHost();
        WorkManagerTestInitHelper.initializeTestWorkManager(host.app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PanelServer.trust();
        Intent bind = new Intent(host.app, ConfigValidationService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, ConfigValidationService.class),
                Robolectric.buildService(ConfigValidationService.class, bind).create().get().onBind(bind));
        ShadowVpnService.setPrepareResult(host.consent);
        Robolectric.buildContentProvider(Documents.class).create(Documents.AUTHORITY);
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        host.messenger = host.activity.get().getFlutterEngine().getDartExecutor();
        host.idle();
        return host;
    }

    public MainActivity activity() {
        return activity.get();
    }

    /** Dart's call on channel mihomo_vpn: plays the system until the reply comes. */
    public Object call(String method, Map<String, Object> args) {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        messenger.invokeMethod("mihomo_vpn", method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.complete(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.completeExceptionally(new CallError(code, details));
            }

            @Override
            public void notImplemented() {
                reply.completeExceptionally(new CallError("not_implemented", method));
            }
        });
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!reply.isDone()) {
            if (System.currentTimeMillis() > deadline) throw new CallError("timeout", method);
            round();
        }
        try {
            return reply.getNow(null);
        } catch (CompletionException e) {
            throw (CallError) e.getCause();
        }
    }

    /** Listens to mihomo_vpn/channel; the list fills as events come (errors as {error, details}). */
    public List<Object> listen(String channel) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        messenger.listen("mihomo_vpn/" + channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
                if (onEvent != null) onEvent.accept(channel, event);
            }

            @Override
            public void error(String code, String message, Object details) {
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("error", code);
                event.put("details", details);
                success(event);
            }

            @Override
            public void endOfStream() {
            }
        });
        return events;
    }

    public void cancel(String channel) {
        messenger.cancel("mihomo_vpn/" + channel, null);
    }

    /** Answers the VPN consent with cancel (true) or OK (false, the default). */
    public void denyConsent(boolean deny) {
        this.deny = deny;
    }

    /** The file that the next document picker answers with; null: the pick is cancelled. */
    public void pick(File file) {
        pick = file;
    }

    /** The device gets an installed app with this label. */
    public void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The default network becomes "wifi", "cellular" or "none": the new one is reported, then the old one lost. */
    public void network(String transport) {
        Network old = network;
        network = transport.equals("wifi") ? wifi : transport.equals("cellular") ? cellular : null;
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        if (network != null) report(cm);
        if (old != null && old != network) cm.setNetworkCapabilities(old, ShadowNetworkCapabilities.newInstance());
        idle();
    }

    /** Runs the periodic work "zalsarex-resources" once (its period and network met). */
    public void runWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalsarex-resources").get();
        if (infos.isEmpty()) throw new IllegalStateException("zalsarex-resources is not scheduled");
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // The worker runs on the thread that meets its conditions: not the main one, whose looper
        // carries the validator's replies.
        CompletableFuture<Void> run = CompletableFuture.runAsync(() -> {
            driver.setPeriodDelayMet(infos.get(0).getId());
            driver.setAllConstraintsMet(infos.get(0).getId());
        });
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!run.isDone()) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("work timed out");
            round();
        }
        run.get();
    }

    /** Plays the system for ms of real time (at least one round). */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do round(); while (System.currentTimeMillis() < end);
    }

    public void idle() {
        idle(0);
    }

    /** Destroys the activity (the engine detaches the plugin) and the VPN service if it runs. */
    public void finish() {
        activity.pause().stop().destroy();
        if (service != null) service.destroy();
        service = null;
        idle();
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** One round: the main looper's due tasks (its clock follows real time), then the system's part. */
    private void round() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        boolean acted = services() | networks() | results() | activities();
        if (!acted) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Creates MihomoVpnService on its start, delivers start commands, destroys it once it stopped itself. */
    private boolean services() {
        boolean acted = false;
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            acted = true;
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null
                    || !started.getComponent().getClassName().equals(MihomoVpnService.class.getName())) continue;
            if (service == null) {
                service = Robolectric.buildService(MihomoVpnService.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
            acted = true;
        }
        return acted;
    }

    /** Reports the default network, and the VPN network while the service lives, to callbacks registered since. */
    private boolean networks() {
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        Set<ConnectivityManager.NetworkCallback> now;
        try {
            now = new HashSet<>(cm.getNetworkCallbacks());
            if (reported.containsAll(now)) {
                reported.retainAll(now);
                return false;
            }
            if (network != null) report(cm);
            if (service != null) cm.setNetworkCapabilities(vpn, capabilities(NetworkCapabilities.TRANSPORT_VPN));
        } catch (ConcurrentModificationException e) {
            return true; // a callback was being registered meanwhile: the next round reports
        }
        reported.clear();
        reported.addAll(now);
        return true;
    }

    private void report(ShadowConnectivityManager cm) {
        cm.setNetworkCapabilities(network, capabilities(network == wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR));
    }

    private static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = shadowOf(caps);
        shadow.addTransportType(transport);
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_FOREGROUND}) {
            shadow.addCapability(capability);
        }
        if (transport == NetworkCapabilities.TRANSPORT_VPN) shadow.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        else shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        return caps;
    }

    /** Answers the activities started for a result: the VPN consent and the document picker. */
    private boolean results() {
        ShadowActivity shadow = shadowOf((Activity) activity.get());
        ShadowActivity.IntentForResult started;
        boolean acted = false;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            int code = Activity.RESULT_CANCELED;
            Intent data = null;
            if (consent.filterEquals(started.intent) && !deny) {
                code = Activity.RESULT_OK;
                ShadowVpnService.setPrepareResult(null); // consent given: prepare answers null from now on
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction()) && pick != null) {
                code = Activity.RESULT_OK;
                data = new Intent().setData(DocumentsContract.buildDocumentUri(Documents.AUTHORITY, pick.getAbsolutePath()));
                pick = null;
            }
            shadow.callOnActivityResult(started.requestCode, code, data);
            acted = true;
        }
        return acted;
    }

    /** Plays the user allowing "install unknown apps" on its settings screen; keeps the other activities in opened. */
    private boolean activities() {
        Intent started;
        boolean acted = false;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            } else {
                opened.add(started);
            }
            acted = true;
        }
        return acted;
    }

    /** The documents provider behind the picker's answer: a picked file's bytes and display name. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {file(uri).getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        private static File file(Uri uri) {
            return new File(DocumentsContract.getDocumentId(uri));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
