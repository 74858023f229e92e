// Stand-in for the host platform API (kd.bos): the status a bill opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
