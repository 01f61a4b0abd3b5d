/*
 * Static wrappers that each apply one Android framework setting to a builder or decoder the caller
 * owns, or build a recents-screen task description; they share no state.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.graphics.ImageDecoder;
import android.net.NetworkRequest;

public abstract class FrameworkCompat
{
    public static void setImportantWhileForeground(final JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    public static void setJobNetworkRequirement(final JobInfo.Builder builder, final NetworkRequest networkRequest) {
        builder.setRequiredNetwork(networkRequest);
    }

    /**
     * Makes the same call as setJobNetworkRequirement.
     */
    public static void setJobRequiredNetwork(final JobInfo.Builder builder, final NetworkRequest networkRequest) {
        builder.setRequiredNetwork(networkRequest);
    }

    public static void useSoftwareAllocator(final ImageDecoder imageDecoder) {
        // Software allocation keeps decoded pixels in ordinary memory, so the bitmap can be read
        // or drawn in software.
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static ActivityManager.TaskDescription createTaskDescription(final int argb, final String label) {
        // Icon resource 0 means no icon; argb becomes the primary color.
        return new ActivityManager.TaskDescription(label, 0, argb);
    }
}
