/*
 * Flutter host activity whose behaviour all comes from FlutterActivity.
 */
package net.zalsarex.zalsarex_client;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
}
