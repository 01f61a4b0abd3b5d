/*
 * Stages an update APK in the app cache, checks it, and builds the intent that installs it. Every
 * method finds the file through apk(), at cache/app-updates/update.apk. environment reports the
 * app's version, build, package name, API level, supported ABIs and that path. verify checks the
 * file's size, its SHA-256 against the given hex, and its package name, signer digests, build and
 * minSdk against the installed app through AppUpdatePolicyKt. installIntent returns either a view
 * intent for the file's content URI or a settings intent for the unknown-sources permission.
 * Failures go to ErrorReporter.error, and checked exceptions are rethrown unchecked.
 */
package net.zalsarex.mihomo_vpn;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ByteHexTransform;
import unnamed.ErrorReporter;
import unnamed.ContentFileProvider;
import unnamed.ArrayUtils;
import unnamed.KeyValuePair;
import unnamed.Closeables;
import unnamed.MapUtils;
import unnamed.FileUtils;
import unnamed.CollectionConversions;

public final class AppUpdateInstaller {
    public static final AppUpdateInstaller INSTANCE = new AppUpdateInstaller();
    /**
     * Upper bound on the staged APK size in verify: 209715200 = 200 × 1024 × 1024 bytes.
     */
    private static final long MAX_BYTES = 209715200L;

    private AppUpdateInstaller() {
    }

    /**
     * %02x on a Byte adds 256 to negative values, so -1 becomes "ff" and 10 becomes "0a".
     */
    public static CharSequence hexByte(byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    private static CharSequence verifyHex(byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
    }

    private final File apk(Context context) {
        File directory = FileUtils.resolve(context.getCacheDir(), "app-updates");
        // mkdirs() returns false when the directory already exists, so isDirectory() is what lets
        // an existing folder through; if neither holds, storage_error is reported and null is
        // returned.
        if (directory.mkdirs() || directory.isDirectory()) {
            return FileUtils.resolve(directory, "update.apk");
        }
        ErrorReporter.error("storage_error");
        return null;
    }

    /**
     * API 28+ gives the full long version code; older releases only have the int versionCode.
     */
    private final long version(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Each signer certificate becomes a SHA-256 hex string, and these are collected into a set, so
     * order and duplicates don't matter when two identities are compared. With no signers the set
     * is empty. With no ApplicationInfo, minSdk is Integer.MAX_VALUE, which can never be at or
     * below a real API level.
     */
    private final UpdateApkIdentity identity(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
        Signature[] apkContentsSigners;
        if (Build.VERSION.SDK_INT < 28) {
            apkContentsSigners = packageInfo.signatures;
        } else {
            SigningInfo signingInfo = packageInfo.signingInfo;
            apkContentsSigners = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
        }
        Signature[] apkContentsSigners2 = apkContentsSigners;
        if (apkContentsSigners2 == null) {
            apkContentsSigners2 = new Signature[0];
        }
        ArrayList arrayList = new ArrayList(apkContentsSigners2.length);
        int i = 0;
        int length = apkContentsSigners2.length;
        while (i < length) {
            Signature signature = apkContentsSigners2[i];
            i++;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(signature.toByteArray());
            arrayList.add(ArrayUtils.joinToString(digest, new ByteHexTransform(0)));
        }
        Set signatures = CollectionConversions.toSet(arrayList);
        String str = packageInfo.packageName;
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        return new UpdateApkIdentity(str, version(packageInfo), signatures, applicationInfo != null ? applicationInfo.minSdkVersion : Integer.MAX_VALUE);
    }

    public final Map<String, Object> environment(Context context) {
        try {
            File apk;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String str = packageInfo.versionName;
            if (str == null) {
                str = "";
            }
            KeyValuePair ok = new KeyValuePair("version", str);
            KeyValuePair ok2 = new KeyValuePair("build", Long.valueOf(version(packageInfo)));
            KeyValuePair ok3 = new KeyValuePair("packageName", context.getPackageName());
            KeyValuePair ok4 = new KeyValuePair("androidApi", Integer.valueOf(Build.VERSION.SDK_INT));
            String[] strArr = Build.SUPPORTED_ABIS;
            ArrayList arrayList = new ArrayList();
            for (String abi : strArr) {
                // Only arm64-v8a and x86_64 are reported, in SUPPORTED_ABIS order; any other ABI
                // is dropped, so the list can be empty.
                if (Intrinsics.areEqual(abi, "arm64-v8a") || Intrinsics.areEqual(abi, "x86_64")) {
                    arrayList.add(abi);
                }
            }
            KeyValuePair ok5 = new KeyValuePair("abis", arrayList);
            apk = INSTANCE.apk(context);
            return MapUtils.fromPairs(ok, ok2, ok3, ok4, ok5, new KeyValuePair("apkPath", apk.getAbsolutePath()));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The checks run from cheapest to costliest: hash format, file size, full-file digest, then
     * package parsing. The hash must be exactly 64 hex characters, in either case, since it is
     * later compared with equalsIgnoreCase.
     */
    public final void verify(Context context, long build, String sha256) {
        try {
            if (!Pattern.compile("[a-fA-F0-9]{64}").matcher(sha256).matches()) {
                ErrorReporter.error("update_hash");
                return;
            }
            File apk = apk(context);
            long length;
            // An empty file (length 0) or one over MAX_BYTES counts as missing, so it is never
            // hashed.
            if (!apk.isFile() || 1 > (length = apk.length()) || length > MAX_BYTES) {
                ErrorReporter.error("update_missing");
                return;
            }
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            FileInputStream fileInputStream = new FileInputStream(apk);
            try {
                // The file is read in 64 KiB chunks until read() returns -1, so memory use stays
                // flat up to the 200 MiB limit.
                byte[] bArr = new byte[65536];
                int read = fileInputStream.read(bArr);
                while (read >= 0) {
                    messageDigest.update(bArr, 0, read);
                    read = fileInputStream.read(bArr);
                }
            } catch (Throwable readError) {
                // On a read failure the stream is closed with the error attached and the error is
                // rethrown; on success it is closed just below.
                Closeables.closeFinally(fileInputStream, readError);
                throw readError;
            }
            fileInputStream.close();
            byte[] digest = messageDigest.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(verifyHex(b));
            }
            if (!hex.toString().equalsIgnoreCase(sha256)) {
                ErrorReporter.error("update_hash");
                return;
            }
            // On API 28+ GET_SIGNING_CERTIFICATES fills signingInfo, which identity() reads there;
            // older releases read the signatures field that GET_SIGNATURES fills.
            int flags = PackageManager.GET_SIGNATURES;
            if (Build.VERSION.SDK_INT >= 28) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            // Parses the staged file as a package. A null result means the file could not be read
            // as an APK.
            PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (packageArchiveInfo == null) {
                ErrorReporter.error("update_identity");
                return;
            }
            // The policy reports its own update_identity or update_version error; reaching the end
            // with no report means the APK passed.
            AppUpdatePolicyKt.validateUpdateIdentity(identity(packageInfo), identity(packageArchiveInfo), build, Build.VERSION.SDK_INT);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the intent paired with a status string. "opened" is an install intent for the staged
     * file, offered below API 26 or when the app may install packages. "permissionRequired" is a
     * settings intent to grant that permission.
     */
    public final KeyValuePair installIntent(Context context) {
        if (Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls()) {
            Uri uriForFile = ContentFileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk(context));
            // The read-permission flag, together with the ClipData holding the same URI, lets the
            // receiving installer open the content URI it is handed.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uriForFile, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Acmevpn update", uriForFile));
            return new KeyValuePair(intent, "opened");
        }
        Uri uri = Uri.parse("package:" + context.getPackageName());
        return new KeyValuePair(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri), "permissionRequired");
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
