// Stand-in for Flutter's PluginRegistry: not Flutter's code, only the listener this project uses.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
