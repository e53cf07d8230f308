// Stand-in for the host platform's API: a stream over a byte array.
package kd.bos.algo.olap.util;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
    public ByteArrayInputStream(byte[] buf) {
        super(buf);
    }
}
