/*
 * Stand-in for the cloud server's codes of table service and fast food (issues: table service; fast food).
 */
package standin;

class TablePages {

    static void register(final CloudServer server) {
    }
}
