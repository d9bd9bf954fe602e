package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Gson's JsonWriter with the short name the adapters call.
 */
public class JsonWriter extends com.google.gson.stream.JsonWriter {
   public JsonWriter(Writer out) {
      super(out);
   }

   /**
    * Writes the string, or a JSON null for null.
    */
   public void r(String value) throws IOException {
      value(value);
   }
}
