// Stand-in for the host platform API (kd.bos): the filter panel of a report; search() runs the query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {

    private final Runnable query;

    /** The query is the report runtime's: it builds the query parameter, runs the data plug-in and fills the list. */
    public ReportFilter(String key, Runnable query) {
        super(key);
        this.query = query;
    }

    public void search() {
        this.query.run();
    }
}
