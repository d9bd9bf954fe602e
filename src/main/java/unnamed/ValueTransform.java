package unnamed;

import java.util.Locale;

/**
 * Formats one byte as lowercase two-digit hex.
 */
public final class ValueTransform {
   public String invoke(byte value) {
      return String.format(Locale.US, "%02x", value);
   }
}
