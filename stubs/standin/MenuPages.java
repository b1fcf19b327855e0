/*
 * Stand-in for the cloud server's codes of the back office's menu and seat codes.
 */
package standin;

class MenuPages {

    static void register(final CloudServer server) {
    }
}
