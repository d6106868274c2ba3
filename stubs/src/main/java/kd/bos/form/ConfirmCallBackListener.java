package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the Cosmic platform: which plug-in hears the answer to a confirm, under which id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
