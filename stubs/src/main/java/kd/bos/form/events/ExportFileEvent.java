// Stand-in for the host platform's API: the export file the host wrote.
package kd.bos.form.events;

import java.io.File;

public class ExportFileEvent {
    private final File file;

    public ExportFileEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
