// Stand-in for the host platform's API: a log that writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(Object message) {
        System.err.println("[ERROR] " + name + ": " + message);
    }

    public void info(Object message) {
        System.err.println("[INFO] " + name + ": " + message);
    }
}
