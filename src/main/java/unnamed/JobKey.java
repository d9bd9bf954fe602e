/*
 * The single shared key for looking up the job element.
 */
package unnamed;

public final class JobKey implements Key {
   public static final JobKey INSTANCE = new JobKey();

   private JobKey() {
   }
}
