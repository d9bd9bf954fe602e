package unnamed;

import java.io.IOException;

/**
 * Converts one type to and from JSON over Gson's streams.
 */
public abstract class TypeAdapter {
   public abstract Object read(JsonReader reader) throws IOException;

   public abstract void write(JsonWriter writer, Object value) throws IOException;
}
