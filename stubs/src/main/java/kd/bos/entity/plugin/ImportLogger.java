// Stand-in for the host platform's API: the import log of one file.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final String srcFile;
    private final List<String> lines = new ArrayList<>();

    public ImportLogger(String srcFile) {
        this.srcFile = srcFile;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public void log(int rowIndex, String message) {
        lines.add(rowIndex + ": " + message);
    }

    public void log(int rowIndex, Throwable error) {
        lines.add(rowIndex + ": " + error);
    }

    public List<String> getLines() {
        return lines;
    }
}
