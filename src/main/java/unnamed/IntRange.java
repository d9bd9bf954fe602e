/*
 * An inclusive integer range that can be iterated.
 */
package unnamed;

import java.util.Iterator;

/**
 * The integers from first to last, both included; empty when last is below first.
 */
public final class IntRange implements Iterable<Integer> {
   public final int first;
   public final int last;

   public IntRange(int first, int last) {
      this.first = first;
      this.last = last;
   }

   @Override
   public Iterator<Integer> iterator() {
      // With first 3 and last 2, the iterator starts with hasNext false.
      return new IntProgressionIterator(first, last);
   }
}
