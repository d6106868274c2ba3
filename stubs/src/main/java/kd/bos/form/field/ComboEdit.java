package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the Cosmic platform: the editor of a combo field; it keeps the items it is given. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
