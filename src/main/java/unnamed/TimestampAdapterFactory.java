package unnamed;

import java.sql.Timestamp;
import java.util.Date;

public class TimestampAdapterFactory implements TypeAdapterFactory {
   @Override
   public final TypeAdapter create(Gson gson, TypeToken typeToken) {
      // Only the exact Timestamp class matches, not subclasses. Returning null lets Gson try other
      // factories.
      if (typeToken.a == Timestamp.class) {
         // Timestamp conversion is built on the Date adapter of the same Gson instance.
         TypeAdapter dateAdapter = gson.getAdapter(new TypeToken(Date.class));
         return new TimestampAdapter(dateAdapter);
      } else {
         return null;
      }
   }
}
