// Stand-in for the treasury framework (kd.tmc.fbp): sets a field without the change event.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        throw new UnsupportedOperationException("the report runtime sets values");
    }
}
