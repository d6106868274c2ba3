package kd.bos.form.field;

/** Stand-in of the Cosmic platform: the editor of a date field. */
public class DateEdit extends FieldEdit {
    public DateEdit(String key) {
        super(key);
    }
}
