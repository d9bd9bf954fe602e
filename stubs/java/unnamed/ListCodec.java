package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the shared_preferences plugin's list encoder: Base64 of the Java-serialized list,
 * which WhitelistObjectInputStream reads back.
 */
public final class ListCodec {
   public String encode(List list) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
         output.writeObject(new ArrayList<>(list));
      } catch (IOException error) {
         throw new UncheckedIOException(error);
      }
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
   }
}
