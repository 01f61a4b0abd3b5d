package unnamed;

public final class ActiveState implements StateMarker {
   public static final ActiveState ACTIVE = new ActiveState();

   @Override
   public final String toString() {
      return "Active";
   }
}
