/*
 * Java proxy for a native connectivity-check result with a success flag, a delay in milliseconds,
 * failure text and a status number, as returned by checkConnectivity. The fields live on the
 * native side behind a reference number, and each getter or setter crosses into native code.
 */
package net.zalsarex.mihomocore;

import go.Seq;

import java.util.Arrays;

public final class ConnectivityResult implements Seq.Proxy {
   private final int refnum;

   static {
      Mihomocore.touch();
   }

   public final native long getDelayMs();

   public final native String getFailure();

   public final native long getStatus();

   public final native boolean getSuccess();

   public final native void setDelayMs(long delayMs);

   public final native void setFailure(String failure);

   public final native void setStatus(long status);

   public final native void setSuccess(boolean success);

   private static native int __New();

   public ConnectivityResult() {
      // Allocates a fresh native value through __New and registers the returned reference with
      // Seq.
      this.refnum = __New();
      Seq.trackGoRef(this.refnum, this);
   }

   public ConnectivityResult(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
   }

   @Override
   public boolean equals(Object another) {
      if (another != null && another instanceof ConnectivityResult) {
         ConnectivityResult that = (ConnectivityResult)another;
         if(this.getSuccess() != that.getSuccess()) {
            return false;
         } else if(this.getDelayMs() != that.getDelayMs()) {
            return false;
         } else {
            String thisFailure = this.getFailure();
            String thatFailure = that.getFailure();
            // Failure texts match when both are null or when they are equal. Status is read only
            // after success, delay and failure already agree.
            return (thisFailure == null?thatFailure == null:thisFailure.equals(thatFailure)) && this.getStatus() == that.getStatus();
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Hashes the same four fields that equals compares, so equal results share a hash.
      return Arrays.hashCode(new Object[]{Boolean.valueOf(this.getSuccess()), Long.valueOf(this.getDelayMs()), this.getFailure(), Long.valueOf(this.getStatus())});
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("ConnectivityResult").append("{");
      b.append("Success:").append(this.getSuccess()).append(",");
      b.append("DelayMs:").append(this.getDelayMs()).append(",");
      b.append("Failure:").append(this.getFailure()).append(",");
      b.append("Status:").append(this.getStatus()).append(",");
      // Every field, including the last, is followed by a comma before the closing brace.
      return b.append("}").toString();
   }

   @Override
   public final int incRefnum() {
      Seq.incGoRef(this.refnum, this);
      return this.refnum;
   }
}
