package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class StringBuilderAdapter extends TypeAdapter {
   @Override
   public final Object read(JsonReader reader) throws IOException {
      // a JSON null is consumed and read as null
      if (reader.peek() == JsonToken.NULL) {
         reader.nextNull();
         return null;
      } else {
         // Any other token is read with nextString() and wrapped in a new StringBuilder.
         return new StringBuilder(reader.nextString());
      }
   }

   @Override
   public final void write(JsonWriter writer, Object value) throws IOException {
      StringBuilder builder = (StringBuilder)value;
      Object text;
      // A null builder is written through value as a null string.
      if (builder == null) {
         text = null;
      } else {
         text = builder.toString();
      }

      writer.value((String)text);
   }
}
