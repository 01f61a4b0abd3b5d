package net.zalsarex.zalsarex_client;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.ContentFileProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithManifestAndServesUpdateFiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File apk = new File(activity.getCacheDir(), "app-updates/update.apk");
        Uri uri = ContentFileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
        assertEquals("content://net.zalsarex.zalsarex_client.updates/app-updates/update.apk", uri.toString());
    }
}
