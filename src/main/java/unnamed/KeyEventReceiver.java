/*
 * Declares a callback told whether a key event was handled.
 */
package unnamed;

public interface KeyEventReceiver {
   void onHandled(boolean handled);
}
