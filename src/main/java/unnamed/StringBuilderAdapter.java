package unnamed;

import java.io.IOException;

public class StringBuilderAdapter extends TypeAdapter {
   @Override
   public final Object read(JsonReader reader) {
      // a JSON null is consumed and read as null
      if (reader.x() == 9) {
         reader.t();
         return null;
      } else {
         // Any other token is read with v() and wrapped in a new StringBuilder.
         return new StringBuilder(reader.v());
      }
   }

   @Override
   public final void write(JsonWriter writer, Object value) throws IOException {
      StringBuilder builder = (StringBuilder)value;
      Object text;
      // A null builder is written through r as a null string.
      if (builder == null) {
         text = null;
      } else {
         text = builder.toString();
      }

      writer.r((String)text);
   }
}
