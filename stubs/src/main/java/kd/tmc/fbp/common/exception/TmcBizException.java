// Stand-in for the treasury framework (kd.tmc.fbp): a business error built from an error code and its arguments.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TmcBizException(ErrorCode errorCode, String... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), (Object[]) args));
    }
}
