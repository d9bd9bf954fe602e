package unnamed;

public interface TypeAdapterFactory {
   /**
    * An adapter for the type, or null to let other factories try.
    */
   TypeAdapter create(Gson gson, TypeToken typeToken);
}
