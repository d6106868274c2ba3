package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the Cosmic platform: the base of a bill form's plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
