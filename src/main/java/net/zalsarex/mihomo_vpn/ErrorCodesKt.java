/*
 * Reduces exceptions to short error codes. Messages on a fixed allow-list pass through unchanged
 * and every other message collapses to "core_error". failureCode() also pulls out a resource
 * detail, trying three sources in order: a ResourceException, then a "resource_missing:" message
 * prefix, then a "local_resource_not_supported:" prefix. Anything else falls back to safeCode()
 * with a null detail.
 */
package net.zalsarex.mihomo_vpn;

import unnamed.StringChecks;
import unnamed.StringOps;
import unnamed.ValuePair;

public final class ErrorCodesKt {
    /**
     * A ResourceException wins whatever its message. A message "resource_missing:x" yields
     * "resource_failed" with the text after the delimiter as detail.
     */
    public static final ValuePair failureCode(Exception e) {
        String message = e.getMessage();
        if (message == null) {
            // An empty message fails both prefix checks and ends in safeCode(), which returns
            // "core_error".
            message = "";
        }
        if (e instanceof ResourceException) {
            return new ValuePair("resource_failed", ((ResourceException) e).getResource());
        }

        if (StringChecks.startsWith(message, "resource_missing:", false)) {
            return new ValuePair("resource_failed", StringOps.afterDelimiter(message, ':'));
        }

        if (StringChecks.startsWith(message, "local_resource_not_supported:", false)) {
            return new ValuePair("local_resource_not_supported", StringOps.afterDelimiter(message, ':'));
        }

        return new ValuePair(safeCode(e), null);
    }

    /**
     * Only an exact match returns the message. "http_error" returns "http_error", while
     * "http_error: 404" or a null message returns "core_error", so free-form exception text never
     * leaves this method.
     */
    public static final String safeCode(Exception e) {
        String message = e.getMessage();
        if (message != null) switch (message) {
            case "download_too_large":
            case "download_failed":
            case "invalid_resource":
            case "http_error":
            case "asn_not_supported":
            case "geodata_not_supported":
            case "external_resources_not_supported":
            case "vpn_busy":
            case "activity_unavailable":
            case "cancelled":
            case "not_subscription":
            case "invalid_artifact":
            case "invalid_command":
            case "core_not_initialized":
            case "storage_error":
            case "vpn_not_active":
            case "invalid_user_rule":
            case "rule_target_missing":
            case "group_not_selectable":
            case "invalid_url":
            case "no_proxies":
            case "routing_requires_disconnect":
            case "invalid_dns_settings":
            case "dns_policy_not_supported":
            case "apply_timeout":
            case "validation_timeout":
                return e.getMessage();
            case "empty_application_selection":
            case "group_not_found":
            case "application_not_installed":
            case "proxy_not_found":
            case "invalid_config":
                return e.getMessage();
            case "validation_failed":
            case "rollback_failed":
            case "apply_failed":
                return e.getMessage();
            case "rule_preset_unavailable":
            case "diagnostic_storage_failed":
            case "diagnostic_export_failed":
            case "diagnostics_busy":
                return e.getMessage();
            default:
                return "core_error";
        }
        return "core_error";
    }
}
