/*
 * Accepts a staged APK only if its package name and signer set match the installed app's, and its
 * build is exactly the expected one, newer than the installed build and supported by the device
 * API level.
 */
package net.zalsarex.mihomo_vpn;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ErrorReporter;

public final class AppUpdatePolicyKt {
    public static final void validateUpdateIdentity(UpdateApkIdentity installed, UpdateApkIdentity archive, long expectedBuild, int apiLevel) {
        // An empty installed signer set is rejected outright, so two unsigned identities can never
        // count as a match.
        boolean sameIdentity = Intrinsics.areEqual(archive.getPackageName(), installed.getPackageName()) && !installed.getSignatures().isEmpty() && Intrinsics.areEqual(installed.getSignatures(), archive.getSignatures());
        if (!sameIdentity) {
            ErrorReporter.error("update_identity");
            return;
        }
        // Example: installed build 41 and expected build 42. Archive build 42 passes; 41 or 43
        // fails, as does a minSdk above apiLevel.
        boolean buildAccepted = archive.getBuild() == expectedBuild && archive.getBuild() > installed.getBuild() && archive.getMinSdk() <= apiLevel;
        if (!buildAccepted) {
            ErrorReporter.error("update_version");
        }
    }
}
