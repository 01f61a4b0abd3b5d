/*
 * Subclasses SharedFileProvider unchanged, giving diagnostic reports their own provider class.
 */
package net.zalsarex.mihomo_vpn;

import unnamed.SharedFileProvider;

public final class DiagnosticReportProvider
    extends SharedFileProvider {
}
