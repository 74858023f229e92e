// Stand-in for the host platform API (kd.bos): what a bill form is opened with.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
