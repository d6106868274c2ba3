package kd.bos.form.control.events;

import kd.bos.stub.CancelEvent;

/** Stand-in of the Cosmic platform: a toolbar item is about to be clicked. */
public class BeforeItemClickEvent extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
