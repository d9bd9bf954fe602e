package unnamed;

import java.io.IOException;

/**
 * Hands adapters on to Gson's own.
 */
public final class Gson {
   public final com.google.gson.Gson gson = new com.google.gson.Gson();

   public TypeAdapter getAdapter(TypeToken typeToken) {
      com.google.gson.TypeAdapter<Object> adapter = gson.getAdapter(typeToken.a);
      return new TypeAdapter() {
         @Override
         public Object read(JsonReader reader) throws IOException {
            return adapter.read(reader);
         }

         @Override
         public void write(JsonWriter writer, Object value) throws IOException {
            adapter.write(writer, value);
         }
      };
   }
}
