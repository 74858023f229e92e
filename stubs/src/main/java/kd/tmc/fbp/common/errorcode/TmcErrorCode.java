// Stand-in for the treasury framework (kd.tmc.fbp): shared error codes.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {

    public static final ErrorCode COMMON = new ErrorCode("common", "%s");
}
