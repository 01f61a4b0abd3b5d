package unnamed;

public final class ThrowingEncoder implements Encoder {
   public static final ThrowingEncoder INSTANCE = new ThrowingEncoder();

   // Field descriptors for tags 3, 4 and 5.
   static {
      Encoding.describe(Encoding.annotated(ProtobufField.class, new ProtobufFieldImpl(3, TagEncoding.DEFAULT)));
      Encoding.describe(Encoding.annotated(ProtobufField.class, new ProtobufFieldImpl(4, TagEncoding.DEFAULT)));
      Encoding.describe(Encoding.annotated(ProtobufField.class, new ProtobufFieldImpl(5, TagEncoding.DEFAULT)));
   }

   @Override
   public final void encode(Object value, Object context) {
      throw Encoding.unsupported(value);
   }
}
