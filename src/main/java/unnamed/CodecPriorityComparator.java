package unnamed;

import android.media.MediaCodec;

import java.util.Comparator;

public final class CodecPriorityComparator implements Comparator {
   public final CodecHolder sorter;

   public CodecPriorityComparator(CodecHolder sorter) {
      this.sorter = sorter;
   }

   // Orders CodecStub and CodecProxy first, MediaCodec last, everything else in between.
   @Override
   public final int compare(Object o1, Object o2) {
      CodecInfo a = (CodecInfo)o1;
      CodecInfo b = (CodecInfo)o2;
      this.sorter.getClass();
      Class<?> firstType = a.descriptor.codecClass;
      int firstPriority = (firstType == MediaCodec.class)? 2 : ((firstType == CodecStub.class || firstType == CodecProxy.class)? 0 : 1);
      Class<?> secondType = b.descriptor.codecClass;
      int secondPriority = (secondType == MediaCodec.class)? 2 : ((secondType == CodecStub.class || secondType == CodecProxy.class)? 0 : 1);
      return firstPriority - secondPriority;
   }
}
