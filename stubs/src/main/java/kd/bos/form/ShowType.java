// Stand-in for the host platform API (kd.bos): how a form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal
}
