package kd.bos.stub;

import java.util.EventObject;

/** Stand-in host: an event that a plug-in may cancel. */
public class CancelEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public CancelEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
