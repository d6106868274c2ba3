/*
 * Drives the recalculation form through a FormView and checks the model, control captions and
 * visibility, messages and the rows DataStore holds. The steps covered are choosing a scheme,
 * picking the dimension range mode and members, running recalculate, confirming, closing,
 * following a row link and opening the scheme F7. Most tests start from recalculated, which opens
 * a new form, sets scheme 1 and runs the recalculate operation. After each step, record reads the
 * record id the form holds and details counts that record's detail rows in the store, so a test
 * can check both the form and the stored data. The expected quota of the 1001 row depends on
 * today's date, through quota1001.
 */
package kd.scmc.ccm.formplugin.recalculatenew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.scmc.ccm.formplugin.FormTestSupport;

public class RecalculateNewEditPluginTest extends FormTestSupport {
    private static final String FORM = "ccm_recalculate_new";

    /**
     * Every test that starts here works on scheme 1's result, so their asserts of two rows, row
     * values and the stored record all depend on that scheme's data.
     */
    private static FormView recalculated(long scheme) {
        FormView view = openNew(FORM);
        view.setValue("scheme", scheme, -1);
        view.operate("recalculate");
        return view;
    }

    private static long record(FormView view) {
        // The cast and unboxing throw rather than fail an assert if the value is null or not a
        // Long; tests expect 0 here when the form holds no record, not null.
        return (Long) view.getModel().getValue("recrecordid");
    }

    private static int details(long record) {
        // Counts the detail rows whose recrecordid matches, so after a deletion the test expects
        // 0, not an exception.
        return DataStore.query("ccm_recalculatedetail", new QFilter[] {new QFilter("recrecordid", "=", record)}).size();
    }

    private static BigDecimal quota1001() {
        // The expected quota follows the clock: before the cut-off parsed here it is 50000, from
        // then on 60000. For example, before the cut-off, row 0's expected new balance of quota
        // minus 8000 is 42000.
        return new BigDecimal(new Date().before(DataStore.parseDate("2026-12-01")) ? 50000 : 60000);
    }

    private static String caption(FormView view, String key) {
        // Throws ClassCastException if the control under key is not a FieldEdit; the caption is
        // read as its current-language text.
        return ((FieldEdit) view.getControl(key)).getCaption().getLocaleValue();
    }

    /** A scheme sets its dimension and mode ALL; another mode shows one captioned filter a role, taking its members. */
    @Test
    void schemeSetsDimensionAndFilters() {
        FormView view = openNew(FORM);
        // The scheme is given as the text "3"; the asserts after it expect the dimension to come
        // back as an object with pk 20 and the range mode to be ALL, so setting a scheme fills
        // both.
        view.setValue("scheme", "3", -1);
        assertEquals(20L, ((DynamicObject) view.getModel().getValue("dimension")).getPkValue());
        assertEquals("ALL", view.getModel().getValue("dimensionrangemode"));
        assertEquals("客户", caption(view, "role0"));
        assertEquals("物料", caption(view, "role1"));
        assertFalse(view.isHidden("role1"));
        // In mode ALL only the role fields of the dimension's two roles show; role2 and every _s
        // member filter stay hidden.
        assertTrue(view.isHidden("role2") && view.isHidden("role0_s") && view.isHidden("role1_s"));

        // Switching to PART shows the _s filters of the two roles with the same captions, while
        // role2_s stays hidden.
        view.setValue("dimensionrangemode", "PART", -1);
        assertFalse(view.isHidden("role0_s") || view.isHidden("role1_s"));
        assertTrue(view.isHidden("role2_s"));
        assertEquals("客户", caption(view, "role0_s"));
        assertEquals("物料", caption(view, "role1_s"));
        // Member ids go in as one comma-separated text. The test expects one collection row per id
        // in the given order, so index 1 holds 1002, and each row's fbasedataid typed by its
        // role's base data entity.
        view.setValue("role0_s", "1001,1002", -1);
        view.setValue("role1_s", "2001", -1);
        DynamicObjectCollection customers = (DynamicObjectCollection) view.getModel().getValue("role0_s");
        assertEquals(2, customers.size());
        assertEquals("bd_customer", customers.get(1).getDynamicObject("fbasedataid").getDataEntityType().getName());
        assertEquals(1002L, customers.get(1).getDynamicObject("fbasedataid").getPkValue());
        DynamicObjectCollection materials = (DynamicObjectCollection) view.getModel().getValue("role1_s");
        assertEquals("bd_material", materials.get(0).getDynamicObject("fbasedataid").getDataEntityType().getName());
    }

    /** Mode ALL gives a row a dimension value, stores a record; recalculating again asks; a scheme switch asks. */
    @Test
    void recalculateAllValues() {
        FormView view = recalculated(1);
        assertEquals("success: 计算完成。", lastMessage(view));
        // The first record id is kept so that the test can later check that recalculating again
        // deletes that record and its details.
        long first = record(view);
        // A fresh record is expected with status A and two detail rows, matching the two entry
        // rows.
        assertEquals("A", DataStore.find("ccm_recalculaterecord", first).getString("recstatus"));
        assertEquals(2, details(first));
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
        assertEquals("1001", view.getModel().getValue("dimensionvalue", 0));
        assertEquals(1001L, ((DynamicObject) view.getModel().getValue("role0", 0)).getPkValue());
        assertEquals(4001L, ((DynamicObject) view.getModel().getValue("currency", 0)).getPkValue());
        assertDecimal(quota1001(), view.getModel().getValue("quota", 0));
        assertDecimal(45000, view.getModel().getValue("oldbalance", 0));
        assertDecimal(quota1001().subtract(new BigDecimal(8000)), view.getModel().getValue("newbalance", 0));
        assertDecimal(8000, view.getModel().getValue("newbalance", 1));

        // Recalculating while a result is held asks before replacing it. Yes must delete the old
        // record and its details and store a new record with a different, positive id.
        view.setValue("begindate", "2026-06-01", -1);
        view.operate("recalculate");
        assertTrue(lastMessage(view).startsWith("confirm [recal]: "));
        view.answer("Yes");
        assertNull(DataStore.find("ccm_recalculaterecord", first));
        assertEquals(0, details(first));
        assertTrue(record(view) > 0 && record(view) != first);
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
        // With the new begin date, row 0's new balance becomes quota minus 3000 instead of quota
        // minus 8000.
        assertDecimal(quota1001().subtract(new BigDecimal(3000)), view.getModel().getValue("newbalance", 0));

        // A scheme switch with rows present also asks; No must put scheme 1 back and keep both
        // rows.
        view.setValue("scheme", "2", -1);
        assertTrue(lastMessage(view).startsWith("confirm [changeScheme]: "));
        view.answer("No");
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("scheme")).getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("entry"));
    }

    /** Another mode needs a member chosen, one per role on a combined dimension; then recalculates that value. */
    @Test
    void recalculateChosenMembers() {
        FormView view = openNew(FORM);
        view.setValue("scheme", "3", -1);
        view.setValue("dimensionrangemode", "PART", -1);
        // In PART mode with no member chosen, recalculation stops with a tip.
        view.operate("recalculate");
        assertEquals("tip: 请选择维度取值。", lastMessage(view));
        view.setValue("role0_s", "1001,1002", -1);
        view.setValue("role1_s", "2001", -1);
        // Two customers on a combined dimension are refused; the asserts after it check that the
        // form holds no record id and the store has no record.
        view.operate("recalculate");
        assertEquals("tip: 组合维度只能选择一个。", lastMessage(view));
        assertEquals(0L, record(view));
        assertTrue(DataStore.query("ccm_recalculaterecord", null).isEmpty());

        // Narrowing to one customer gives one row whose dimension value joins the member ids with
        // a dash, 1001 and 2001 giving 1001-2001.
        view.setValue("role0_s", "1001", -1);
        view.operate("recalculate");
        assertEquals("success: 计算完成。", lastMessage(view));
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertEquals("1001-2001", view.getModel().getValue("dimensionvalue", 0));
        assertEquals(2001L, ((DynamicObject) view.getModel().getValue("role1", 0)).getPkValue());
        assertDecimal(500, view.getModel().getValue("newbalance", 0));
    }

    /** Confirm asks, then writes the new balances to the archives and marks the record; with no rows it tips. */
    @Test
    void confirmWritesBalances() {
        FormView view = recalculated(1);
        long rec = record(view);
        // Confirm asks first; the success message is expected only after Yes.
        view.operate("confirm");
        assertTrue(lastMessage(view).startsWith("confirm [confirm]: "));
        view.answer("Yes");
        assertEquals("success: 确认完成。", lastMessage(view));
        // The new balances of rows 0 and 1 are expected in archives 8001 and 8002, and the
        // record's status moves from A to B. The form also drops its rows and record id, so the
        // same result cannot be confirmed twice.
        assertDecimal(quota1001().subtract(new BigDecimal(8000)), DataStore.find("ccm_archive", 8001).getBigDecimal("balance"));
        assertDecimal(8000, DataStore.find("ccm_archive", 8002).getBigDecimal("balance"));
        assertEquals("B", DataStore.find("ccm_recalculaterecord", rec).getString("recstatus"));
        assertEquals(0, view.getModel().getEntryRowCount("entry"));
        assertEquals(0L, record(view));

        // With no rows left, confirm gives a tip instead of asking.
        view.operate("confirm");
        assertEquals("tip: 重算结果为空，请先进行“重算”。", lastMessage(view));
    }

    /** Closing with an unconfirmed result asks; No keeps it, Yes deletes the record and details and closes. */
    @Test
    void closeDropsUnconfirmedResult() {
        FormView view = recalculated(1);
        long rec = record(view);
        // Closing while an unconfirmed record is held asks; No must leave the form open and both
        // detail rows stored.
        view.click("bar_close");
        assertTrue(lastMessage(view).startsWith("confirm [close]: "));
        view.answer("No");
        assertFalse(view.isClosed());
        assertEquals(2, details(rec));
        view.click("bar_close");
        // Yes closes the form and deletes the record and its details.
        view.answer("Yes");
        assertTrue(view.isClosed());
        assertNull(DataStore.find("ccm_recalculaterecord", rec));
        assertEquals(0, details(rec));
    }

    /** A row's link opens the detail preview, modal, with its parameters. */
    @Test
    void linkOpensDetailPreview() {
        FormView view = recalculated(1);
        // Row 1 holds the second dimension value. The shown-form message must open the preview
        // modal with scheme 1, dimension 10, value 1002 and the current record id; it is also
        // passed as the failure text.
        view.link("dimensionvalue", 1);
        String shown = lastMessage(view);
        assertTrue(shown.startsWith("form shown: ccm_recdetailpreview Modal "), shown);
        assertTrue(shown.contains("schemeid=1") && shown.contains("dimensionid=10") && shown.contains("dimensionvalue=1002")
                && shown.contains("recrecordid=" + record(view)), shown);
    }

    /** F7 of scheme offers KZFW001 schemes of the permitted orgs, all orgs' when every org is permitted. */
    @Test
    void schemeF7ByCheckTypeAndPermission() {
        // While the permOrgs context entry is present, scheme 5 is left out; removing the entry
        // from DataStore's context makes the F7 offer 5 as well.
        assertEquals("[1, 2, 7, 8]", ids(openNew(FORM).f7("scheme", -1)));
        DataStore.context().remove("permOrgs");
        assertEquals("[1, 2, 5, 7, 8]", ids(openNew(FORM).f7("scheme", -1)));
    }

}
