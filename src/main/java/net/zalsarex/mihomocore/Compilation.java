/*
 * Java proxy for a native compilation result holding a working string, a node count, a simplified
 * flag and a changes string. Every accessor is native, so the object keeps only a reference
 * number, and equals, hashCode and toString read each field through that reference. Instances come
 * from compileSource or are created here, and both constructors register the reference with Seq.
 */
package net.zalsarex.mihomocore;

import go.Seq;

import java.util.Arrays;

public final class Compilation implements Seq.Proxy {
   private final int refnum;

   static {
      // Forces Mihomocore's static initialiser to run, so the bindings are loaded before any
      // native method here is called.
      Mihomocore.touch();
   }

   public final native String getChanges();

   public final native long getNodes();

   public final native boolean getSimplified();

   public final native String getWorking();

   public final native void setChanges(String changes);

   public final native void setNodes(long nodes);

   public final native void setSimplified(boolean simplified);

   public final native void setWorking(String working);

   private static native int __New();

   public Compilation() {
      this.refnum = __New();
      Seq.trackGoRef(this.refnum, this);
   }

   /**
    * Wraps an existing reference number instead of allocating a new native value.
    */
   public Compilation(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
   }

   /**
    * A null string counts as equal only to another null, and the other fields are compared by
    * value. Two separate proxies with the same contents are therefore equal.
    */
   @Override
   public boolean equals(Object another) {
      if (another != null && another instanceof Compilation) {
         Compilation that = (Compilation)another;
         String thisWorking = this.getWorking();
         String thatWorking = that.getWorking();
         if(thisWorking == null) {
            if(thatWorking != null) {
               return false;
            }
         } else if(!thisWorking.equals(thatWorking)) {
            return false;
         }

         if(this.getNodes() != that.getNodes()) {
            return false;
         } else if(this.getSimplified() != that.getSimplified()) {
            return false;
         } else {
            String thisChanges = this.getChanges();
            String thatChanges = that.getChanges();
            if(thisChanges == null) {
               if(thatChanges != null) {
                  return false;
               }
            } else if(!thisChanges.equals(thatChanges)) {
               return false;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(new Object[]{this.getWorking(), Long.valueOf(this.getNodes()), Boolean.valueOf(this.getSimplified()), this.getChanges()});
   }

   @Override
   public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("Compilation").append("{");
      b.append("Working:").append(this.getWorking()).append(",");
      b.append("Nodes:").append(this.getNodes()).append(",");
      b.append("Simplified:").append(this.getSimplified()).append(",");
      b.append("Changes:").append(this.getChanges()).append(",");
      return b.append("}").toString();
   }

   /**
    * Registers one more Java-side reference on the native value and returns the number that
    * identifies it.
    */
   @Override
   public final int incRefnum() {
      Seq.incGoRef(this.refnum, this);
      return this.refnum;
   }
}
