package net.zalsarex.mihomo_vpn;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ErrorReporter;

public final class AppUpdatePolicyKt {
    public static final void validateUpdateIdentity(UpdateApkIdentity updateApkIdentity, UpdateApkIdentity updateApkIdentity2, long j, int i) {
        boolean z = false;
        // An installed app with no signer digests never passes, whatever the archive carries.
        boolean z2 = Intrinsics.areEqual(updateApkIdentity2.getPackageName(), updateApkIdentity.getPackageName()) && !updateApkIdentity.getSignatures().isEmpty() && Intrinsics.areEqual(updateApkIdentity.getSignatures(), updateApkIdentity2.getSignatures());
        if (!z2) {
            ErrorReporter.error("update_identity");
            return;
        }
        // Example: installed build 41 and expected j 42. Archive build 42 passes; 41 or 43 fails,
        // as does a minSdk above i.
        if (updateApkIdentity2.getBuild() == j && updateApkIdentity2.getBuild() > updateApkIdentity.getBuild() && updateApkIdentity2.getMinSdk() <= i) {
            z = true;
        }
        if (!z) {
            ErrorReporter.error("update_version");
        }
    }
}
