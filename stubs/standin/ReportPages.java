/*
 * Stand-in for the cloud server's codes of the sales report and bill query codes.
 */
package standin;

class ReportPages {

    static void register(final CloudServer server) {
    }
}
