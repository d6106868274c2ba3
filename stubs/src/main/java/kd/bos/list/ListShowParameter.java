package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in of the Cosmic platform: what a base data list is opened with. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
