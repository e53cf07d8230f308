// Stand-in for the host platform's API: the file service; a url here is a local file path.
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class FileService {
    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
