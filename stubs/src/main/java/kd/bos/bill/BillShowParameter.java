package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in of the Cosmic platform: what a bill form is opened with. */
public class BillShowParameter extends FormShowParameter {
}
