/*
 * Robolectric tests that start MainActivity: one checks the content URI given for an update file
 * through the package's .updates authority, the other calls listProfiles on the mihomo_vpn channel
 * as Dart would and expects an empty list back.
 */
package net.zalsarex.zalsarex_client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;
import androidx.core.content.FileProvider;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.ContentFileProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** FileProvider keeps its roots per process; every Robolectric test has a new data directory. */
    @Before
    @After
    public void forgetProviderRoots() throws Exception {
        // Reaches the private static field by name; if it is absent, NoSuchFieldException fails
        // the hook.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void startsWithManifestAndServesUpdateFiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(activity.getCacheDir(), "app-updates/update.apk");
        Uri uri = ContentFileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
        // The file is never created; only the URI mapping of its cache path is checked.
        assertEquals("content://net.zalsarex.zalsarex_client.updates/app-updates/update.apk", uri.toString());
    }

    @Test
    public void engineRegistersThePlugin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().invokeMethod("mihomo_vpn", "listProfiles", null, new MethodChannel.Result() {
            public void success(Object result) { replies.add(result); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper each time so that a reply
        // posted there is delivered.
        for (int i = 0; i < 500 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one reply, an empty profile list; an error code or notImplemented would be
        // recorded instead and fail this.
        assertEquals(List.of(List.of()), replies);
    }
}
