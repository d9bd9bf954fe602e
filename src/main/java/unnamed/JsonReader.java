package unnamed;

import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.Reader;

/**
 * Gson's JsonReader with the short names the adapters call; I/O errors become JsonIOException.
 */
public class JsonReader extends com.google.gson.stream.JsonReader {
   public JsonReader(Reader in) {
      super(in);
   }

   /**
    * The next token's ordinal plus one, so a JSON null is 9.
    */
   public int x() {
      try {
         return peek().ordinal() + 1;
      } catch (IOException error) {
         throw new JsonIOException(error);
      }
   }

   public void t() {
      try {
         nextNull();
      } catch (IOException error) {
         throw new JsonIOException(error);
      }
   }

   public String v() {
      try {
         return nextString();
      } catch (IOException error) {
         throw new JsonIOException(error);
      }
   }
}
