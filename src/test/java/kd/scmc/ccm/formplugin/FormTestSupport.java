package kd.scmc.ccm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;

/** Shared fixture: the sample data, and forms opened through the stand-in host as the runner opens them. */
public abstract class FormTestSupport {
    protected static final String SAMPLE = "stubs/data/sample.json";

    /**
     * The store is reloaded before every test, so edits a test makes (a scheme's currency or
     * dimension, an archive's end date) don't reach the next test.
     */
    @BeforeEach
    void loadSampleData() {
        DataStore.load(SAMPLE);
    }

    /** Opens a new bill of the form, with custom params such as "schemeId=1". */
    protected static FormView openNew(String formId, String... params) {
        FormView view = new FormView(formId);
        // LinkedHashMap hands the params to the form in the order given.
        Map<String, String> map = new LinkedHashMap<>();
        for (String param : params) {
            // Splits at the first "=" only, so a value may itself contain "=". A param without "="
            // throws ArrayIndexOutOfBoundsException.
            String[] pair = param.split("=", 2);
            map.put(pair[0], pair[1]);
        }
        view.openNew(map);
        return view;
    }

    /** The last thing the form showed (notification, confirm, error ...). */
    protected static String lastMessage(FormView view) {
        List<String> messages = view.getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The pk of a base data field (row -1: the entry's current row), or null. */
    protected static Object pk(FormView view, String key, int row) {
        // The field must hold a DynamicObject, otherwise this throws ClassCastException.
        DynamicObject value = (DynamicObject) (row < 0 ? view.getModel().getValue(key) : view.getModel().getValue(key, row));
        return value == null ? null : value.getPkValue();
    }

    /** The pks of the rows (e.g. what an F7 offers), in order, as text: "[1, 2]". */
    protected static String ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        return ids.toString();
    }

    protected static void assertDecimal(Object expected, Object actual) {
        // compareTo ignores scale, so 500 matches 500.00. expected may be a number or text, but
        // actual must be a BigDecimal.
        assertEquals(0, new BigDecimal(expected.toString()).compareTo((BigDecimal) actual), "was " + actual);
    }
}
