// Stand-in for the host platform API (kd.bos): the rows shown in a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    DynamicObject getRowData(int index);
}
