package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.CancelEvent;

/** Stand-in of the Cosmic platform: one bill of an import, after its values are filled in. */
public class ImportDataEventArgs extends CancelEvent {
    private static final long serialVersionUID = 1L;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object model) {
        super(model);
    }

    public void addCancelMessage(Integer row, Integer column, String message) {
        cancelMessages.add("row " + row + ": " + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
