package kd.bos.form.events;

import kd.bos.stub.CancelEvent;

/** Stand-in of the Cosmic platform: an operation is about to run; the source is its FormOperate. */
public class BeforeDoOperationEventArgs extends CancelEvent {
    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
