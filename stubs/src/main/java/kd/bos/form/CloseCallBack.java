// Stand-in for the host platform API (kd.bos): where a closed form's result goes: the plug-in and the action id.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return this.plugin;
    }

    public String getActionId() {
        return this.actionId;
    }
}
