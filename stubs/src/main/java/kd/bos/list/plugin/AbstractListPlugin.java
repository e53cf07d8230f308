// Stand-in for the host platform's API: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin {
    private ListView view;
    private IDataModel model;
    private IPageCache pageCache;

    /** The host's part: the page the plug-in is on. */
    public void initialize(ListView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    public ListView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }
}
