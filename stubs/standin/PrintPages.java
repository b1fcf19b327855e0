/*
 * Stand-in for the cloud server's codes of the printer codes and the print relays.
 */
package standin;

class PrintPages {

    static void register(final CloudServer server) {
    }
}
