// Stand-in for the host platform API (kd.bos): the list control of a report: its live column list, its rows and hyperlink listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        this.hyperLinkClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return this.hyperLinkClickListeners;
    }

    public List<AbstractReportColumn> getColumns() {
        return this.columns;
    }

    /** The shown rows; the list model numbers the same rows from 1. */
    public List<DynamicObject> getRows() {
        return this.rows;
    }

    public IReportListModel getReportModel() {
        return index -> this.rows.get(index - 1);
    }

    public int getTotalRecords() {
        return this.rows.size();
    }
}
