/*
 * Gson factory that handles only java.sql.Timestamp. For that exact raw type it wraps Gson's Date
 * adapter in a TimestampAdapter, and for every other type, subclasses included, it returns null so
 * that Gson tries other factories.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.sql.Timestamp;
import java.util.Date;

public class TimestampAdapterFactory implements TypeAdapterFactory {
   @Override
   public final TypeAdapter create(Gson gson, TypeToken typeToken) {
      if (typeToken.getRawType() == Timestamp.class) {
         TypeAdapter dateAdapter = gson.getAdapter(TypeToken.get(Date.class));
         return new TimestampAdapter(dateAdapter);
      } else {
         return null;
      }
   }
}
