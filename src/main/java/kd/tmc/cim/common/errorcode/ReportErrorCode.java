/*
 * Builds the report error for a custom date range that lacks its start or end date, with text
 * loaded from the tmc-cim-report resources.
 */
package kd.tmc.cim.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ReportErrorCode {

    public ErrorCode DEFINEDATE_NULL() {
        return new ErrorCode("DEFINEDATE_NULL", ResManager.loadKDString("自定义日期范围须填写开始日期和结束日期。", "ReportErrorCode_0", "tmc-cim-report"));
    }
}
