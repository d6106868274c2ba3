package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the Cosmic platform: a hyperlink cell of an entry was clicked. */
public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
