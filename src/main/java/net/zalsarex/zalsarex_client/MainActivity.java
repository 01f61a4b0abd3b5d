package net.zalsarex.zalsarex_client;

import unnamed.HostActivity;

public final class MainActivity extends HostActivity {
}
