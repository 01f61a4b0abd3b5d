package unnamed;

import android.hardware.display.DisplayManager;

import io.flutter.embedding.engine.FlutterJNI;

public final class DisplayRefreshRateListener implements DisplayManager.DisplayListener
{
    public final DisplayManager displayManager;
    public final x00 target;
    
    public DisplayRefreshRateListener(final x00 target, final DisplayManager displayManager) {
        this.target = target;
        this.displayManager = displayManager;
    }
    
    @Override
    public void onDisplayAdded(final int displayId) {
    }
    
    @Override
    public void onDisplayChanged(final int displayId) {
        // Only display 0, the default display, drives the frame timing.
        if (displayId == 0) {
            final float refreshRate = this.displayManager.getDisplay(0).getRefreshRate();
            // Frame period in nanoseconds: 60 Hz gives 16,666,666 ns, 120 Hz gives 8,333,333 ns.
            this.target.a = (long)(1.0E9 / refreshRate);
            ((FlutterJNI)this.target.b).setRefreshRateFPS(refreshRate);
        }
    }
    
    @Override
    public void onDisplayRemoved(final int displayId) {
    }
}
