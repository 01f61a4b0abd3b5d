package unnamed;

import java.util.HashMap;

public abstract class CameraTags {
   public static final TagKey BUNDLE_TAG;
   public static final TagKey CAMERA_STATE_TAG;

   static {
      HashMap registry = TagKey.registry;
      BUNDLE_TAG = TagFactory.create("camerax.tag_bundle", ClassRef.forClass(CameraTagBundle.class));
      CAMERA_STATE_TAG = TagFactory.create("use_case_camera_state.tag", ClassRef.forClass(Integer.class));
   }
}
