/*
 * Reads a character stream to its end into one string.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class ReaderUtils {
   private ReaderUtils() {
   }

   /**
    * Reads the rest of the reader; the caller closes it.
    */
   public static String readText(Reader reader) throws IOException {
      StringBuilder text = new StringBuilder();
      char[] buffer = new char[8192];
      // Reads 8192-character chunks until read returns -1; an empty reader gives an empty string.
      for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
         text.append(buffer, 0, read);
      }
      return text.toString();
   }
}
