// Stand-in for the host platform API (kd.bos): the parameter of a report query: the filter and the custom parameters.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam;

    public ReportQueryParam() {
        this(new HashMap<>());
    }

    /** A query of a form whose custom parameters persist between its queries. */
    public ReportQueryParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public FilterInfo getFilter() {
        return this.filter;
    }

    public Map<String, Object> getCustomParam() {
        return this.customParam;
    }
}
