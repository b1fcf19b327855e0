/*
 * Stand-in for the cloud server's codes of the mini-program orders and the push messages.
 */
package standin;

class PushPages {

    static void register(final CloudServer server) {
    }
}
