/*
 * Declares a callback that receives a single reply object.
 */
package unnamed;

public interface ReplyCallback {
   void handleReply(Object reply);
}
