package unnamed;

public final class TypeToken {
   public final Class a;

   public TypeToken(Class a) {
      this.a = a;
   }
}
