/*
 * Stand-in for the cloud server's codes of the back office's staff, shop, settings, scan-to-order and renewal codes.
 */
package standin;

class OfficePages {

    static void register(final CloudServer server) {
    }
}
