/*
 * Serves update files read-only: only mode "r" is passed on to the base provider, and any other
 * mode reports an error and returns null.
 */
package net.zalsarex.mihomo_vpn;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import unnamed.ErrorReporter;
import unnamed.ContentFileProvider;

public final class AppUpdateProvider extends ContentFileProvider {
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String str) throws FileNotFoundException {
        if (str.equals("r")) {
            return super.openFile(uri, "r");
        }
        ErrorReporter.error("Read-only update");
        return null;
    }
}
