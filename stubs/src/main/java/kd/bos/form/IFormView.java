// Stand-in for the host platform API (kd.bos): the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void setVisible(Boolean visible, String... keys);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);
}
