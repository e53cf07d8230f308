// Stand-in for the host platform's API: a list page; tips are kept and printed.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.BillList;

public class ListView {
    private final String billFormId;
    private final BillList billList = new BillList();
    private final List<String> tips = new ArrayList<>();

    public ListView(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Object getControl(String key) {
        return "billlistap".equals(key) ? billList : null;
    }

    /**
     * This stub only keeps and prints the tip, while the platform shows it on the user's page.
     */
    public void showTipNotification(String tip) {
        tips.add(tip);
        System.out.println("tip: " + tip);
    }

    public List<String> getTips() {
        return tips;
    }
}
