/*
 * Bundles package name, build, signatures and minimum SDK into one value with data-class equality.
 */
package net.zalsarex.mihomo_vpn

data class UpdateApkIdentity(
    val packageName: String,
    val build: Long,
    val signatures: Set<String>,
    val minSdk: Int
)
