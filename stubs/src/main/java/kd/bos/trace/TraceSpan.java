// Stand-in for the host platform's API: a trace span; it only measures its own time.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final long start = System.nanoTime();

    public long elapsedNanos() {
        return System.nanoTime() - start;
    }

    @Override
    public void close() {
    }
}
