package unnamed;

import android.hardware.camera2.CaptureFailure;

public final class CaptureFailureInfo implements CaptureResultInfo {
   public final boolean imageCaptured;
   public final int reason;
   public final CaptureFailure captureFailure;

   public CaptureFailureInfo(CaptureRequestHolder requestHolder, CaptureFailure captureFailure) {
      this.captureFailure = captureFailure;
      captureFailure.getFrameNumber();
      this.reason = captureFailure.getReason();
      this.imageCaptured = captureFailure.wasImageCaptured();
   }

   @Override
   public final boolean wasImageCaptured() {
      return this.imageCaptured;
   }

   @Override
   public final int getReason() {
      return this.reason;
   }

   @Override
   public final Object unwrap(ClassKey type) {
      return type.equals(ClassRef.forClass(CaptureFailure.class))?this.captureFailure:null;
   }
}
