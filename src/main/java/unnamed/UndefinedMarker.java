package unnamed;

/**
 * A named marker value, compared by identity.
 */
public final class UndefinedMarker {
   public final String symbol;

   public UndefinedMarker(String symbol) {
      this.symbol = symbol;
   }

   @Override
   public String toString() {
      return "<" + symbol + ">";
   }
}
