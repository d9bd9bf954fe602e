/*
 * Declares a single run method that may throw any exception.
 */
package unnamed;

/**
 * One unit of LocalAiBridge work, run on its executor. The value it returns is the channel reply.
 */
@FunctionalInterface
public interface BridgeTask {
   Object run() throws Exception;
}
