package kd.bos.form.field;

import java.util.Date;

/** Stand-in of the Cosmic platform: a date range control; it keeps its earliest and latest date. */
public class DateRangeEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public DateRangeEdit(String key) {
        super(key);
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
