// Stand-in for the host's validation library (dec): the host's log, here standard error.
package dec;

public class LogTrace {
    public static void log(String text, int level) {
        System.err.println("[" + level + "] " + text);
    }
}
