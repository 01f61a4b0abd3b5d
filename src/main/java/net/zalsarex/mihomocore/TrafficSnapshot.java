/*
 * Java proxy for a native pair of uploaded and downloaded counters, as returned by sessionTraffic.
 * Both values live behind a reference number, so equals, hashCode and toString each read them
 * through native getters.
 */
package net.zalsarex.mihomocore;

import go.Seq;

import java.util.Arrays;

public final class TrafficSnapshot implements Seq.Proxy {
   private final int refnum;

   static {
      // Ensures the Mihomocore bindings are loaded before any native accessor here runs.
      Mihomocore.touch();
   }

   public final native long getDownloaded();

   public final native long getUploaded();

   public final native void setDownloaded(long downloaded);

   public final native void setUploaded(long uploaded);

   private static native int __New();

   public TrafficSnapshot() {
      this.refnum = __New();
      Seq.trackGoRef(this.refnum, this);
   }

   public TrafficSnapshot(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
   }

   @Override
   public boolean equals(Object another) {
      // Two snapshots are equal when both counters match, whichever proxy instance holds them.
      if (another != null && another instanceof TrafficSnapshot) {
         TrafficSnapshot that = (TrafficSnapshot)another;
         if(this.getUploaded() != that.getUploaded()) {
            return false;
         } else if(this.getDownloaded() != that.getDownloaded()) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(new Object[]{Long.valueOf(this.getUploaded()), Long.valueOf(this.getDownloaded())});
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("TrafficSnapshot").append("{");
      b.append("Uploaded:").append(this.getUploaded()).append(",");
      b.append("Downloaded:").append(this.getDownloaded()).append(",");
      return b.append("}").toString();
   }

   /**
    * Adds a reference on the native value for this proxy and returns the number that identifies
    * it.
    */
   @Override
   public final int incRefnum() {
      Seq.incGoRef(this.refnum, this);
      return this.refnum;
   }
}
