package unnamed;

public final class CaptureTimingMessage extends ProtoMessage implements ProtoMessageAccess {
   private static final CaptureTimingMessage DEFAULT_INSTANCE = new CaptureTimingMessage();
   private long durationNanos;
   private long startNanos;
   private long endNanos;
   private String label = "";
   private int presenceBits;

   static {
      registerDefault(CaptureTimingMessage.class, DEFAULT_INSTANCE);
   }

   // Message hook: initialization state, schema, new instance, builder or default instance.
   @Override
   public final Object dispatch(int method, ProtoMessage other) {
      switch(method - 1) {
      case 0:
         return Byte.valueOf((byte)1);
      case 1:
      default:
         return null;
      case 2:
         return new ProtoSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
      case 3:
         return new CaptureTimingMessage();
      case 4:
         return new ProtoMessageBuilder(DEFAULT_INSTANCE);
      case 5:
         return DEFAULT_INSTANCE;
      }
   }
}
