/*
 * A Gson adapter for Timestamp that delegates to a Date adapter in both directions.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Reads and writes java.sql.Timestamp through the Date adapter.
 */
public final class TimestampAdapter extends TypeAdapter {
   public final TypeAdapter dateAdapter;

   public TimestampAdapter(TypeAdapter dateAdapter) {
      this.dateAdapter = dateAdapter;
   }

   @Override
   public Object read(JsonReader reader) throws IOException {
      Date date = (Date) dateAdapter.read(reader);
      // A null date stays null; otherwise only millisecond precision is kept.
      return date != null ? new Timestamp(date.getTime()) : null;
   }

   @Override
   public void write(JsonWriter writer, Object value) throws IOException {
      // A Timestamp is a Date, so the date adapter writes it as it writes any date.
      dateAdapter.write(writer, value);
   }
}
