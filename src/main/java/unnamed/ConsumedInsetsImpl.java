package unnamed;

import android.view.WindowInsets;

public final class ConsumedInsetsImpl extends p81
{
    public static final v81 consumedInsets;
    
    static {
        // One shared instance built from WindowInsets.CONSUMED, with no view.
        consumedInsets = v81.a(null, WindowInsets.CONSUMED);
    }
    
    public ConsumedInsetsImpl(final v81 compat, final WindowInsets windowInsets) {
        super(compat, windowInsets);
    }
    
    @Override
    public boolean m(final int typeMask) {
        return this.c.isVisible(u81.a(typeMask));
    }
}
