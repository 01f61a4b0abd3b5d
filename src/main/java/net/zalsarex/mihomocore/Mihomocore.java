/*
 * Static entry points into the native proxy core, covering the lifecycle calls (initialize, start,
 * reload, stop), proxy selection and delay tests, traffic and connection queries, and helpers that
 * read or rewrite a config string. Loading the class runs Seq.touch and then _init. The proxy
 * classes call touch() to trigger that loading before they use their native methods. The start
 * call takes a tun file descriptor and a SocketProtector.
 */
package net.zalsarex.mihomocore;

import go.Seq;

public abstract class Mihomocore {
   /**
    * Has no body; calling it only makes the JVM run this class's static initialiser.
    */
   public static void touch() {
   }

   public static native String version();

   public static native void initialize(String homeDir);

   public static native void start(String config, String homeDir, String settings, long tunFd, SocketProtector protector);

   public static native void denySockets();

   public static native void stop();

   public static native String testDelay(String proxy, long timeoutMs);

   public static native void select(String group, String proxy);

   public static native String liveGroups();

   public static native void reload(String config, String homeDir, String settings, long tunFd);

   public static native String diagnosticView();

   public static native ConnectivityResult checkConnectivity(String proxy, String url);

   public static native void resetConnections();

   public static native TrafficSnapshot sessionTraffic();

   public static native void validate(String config, String homeDir);

   public static native String analyzeSource(String source);

   public static native Compilation compileSource(String source, String options);

   public static native String dnsView(String config);

   public static native String withDNS(String config, String dns);

   public static native String withRoutingRules(String config, String mode, String rules, String options);

   public static native String withRoutingMode(String config, String mode);

   public static native String withRoutingSettings(String config, String mode, String rules, String dns, String options);

   public static native String routingMode(String config);

   public static native String routingOptions(String config, String mode);

   public static native String appliedRoutingSettings(String config, String mode, String rules, String options);

   public static native String configGroups(String config, String state);

   public static native long verifyResource(String kind, String path, String digest, String source);

   private static native void _init();

   /**
    * The constructor is private so the class is never instantiated, and all of its members are
    * static.
    */
   private Mihomocore() {
   }

   static {
      Seq.touch();
      _init();
   }

   /**
    * Wraps a SocketProtector implemented on the native side and identified by refnum, so Java code
    * can hold it and call protect through native code.
    */
   public static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
      private final int refnum;

      @Override
      public native boolean protect(long fd);

      public proxySocketProtector(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }
   }
}
