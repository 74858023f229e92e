// Stand-in for the host platform API (kd.bos): the filter panel of a report; search() runs the query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {

    public ReportFilter(String key) {
        super(key);
    }

    public void search() {
        throw new UnsupportedOperationException("the report runtime runs the query");
    }
}
