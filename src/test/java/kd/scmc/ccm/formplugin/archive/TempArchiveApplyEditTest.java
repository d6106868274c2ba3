/*
 * Drives the ccm_temparchive_apply form over the sample data. The tests cover scheme-driven
 * columns, member lookups of the normal archive, load and copy refresh, scheme switching and F7
 * filters. Members are set per row in temparchiveentry, and each test reads back what the form's
 * handlers derived for that row: grade, mainarchiveid, quotas, unit and date limits.
 */
package kd.scmc.ccm.formplugin.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.scmc.ccm.formplugin.FormTestSupport;

class TempArchiveApplyEditTest extends FormTestSupport {
    private static final String FORM = "ccm_temparchive_apply";

    /** A new bill from a scheme sets scheme, currency, one empty row, member columns and the amount fields. */
    @Test
    void newBillFromScheme() {
        FormView view = openNew(FORM, "schemeId=1");
        assertEquals(1L, pk(view, "scheme", -1));
        assertEquals(4001L, pk(view, "currency", -1));
        // A new bill starts with exactly one empty entry row.
        assertEquals(1, view.getModel().getEntryRowCount("temparchiveentry"));
        assertNull(view.getModel().getValue("role0", 0));
        assertEquals("bd_customer", view.getModel().getValue("roletype0"));
        BasedataEdit role0 = view.getControl("role0");
        assertEquals("客户", String.valueOf(role0.getCaption()));
        assertTrue(role0.isMustInput());
        for (String key : new String[] {"grade", "role0", "quota_amount", "tempquota_amount"}) {
            assertFalse(view.isHidden(key), key);
        }
        for (String key : new String[] {"role1", "quota_days", "tempquota_days", "quota_qty", "measureunit_qty"}) {
            assertTrue(view.isHidden(key), key);
        }
        DateRangeEdit range = view.getControl("daterangefield");
        // The date range control gets a fixed far-future maximum.
        assertEquals("2999-12-31", DataStore.formatDate(range.getMaxDate()));
    }

    /** Quantity and days schemes show their own quota fields; grade is hidden without a customer role. */
    @Test
    void checkTypeFieldsAndGradeVisibility() {
        // Scheme 3 is a quantity scheme: the material member is required and the quantity and unit
        // columns show.
        FormView qty = openNew(FORM, "schemeId=3");
        assertTrue(((BasedataEdit) qty.getControl("role1")).isMustInput());
        assertEquals("物料", String.valueOf(((BasedataEdit) qty.getControl("role1")).getCaption()));
        assertFalse(qty.isHidden("quota_qty") || qty.isHidden("measureunit_qty") || qty.isHidden("role1"));
        assertTrue(qty.isHidden("quota_amount") && qty.isHidden("quota_days"));
        FormView days = openNew(FORM, "schemeId=4");
        assertFalse(days.isHidden("quota_days") || days.isHidden("tempquota_days"));
        assertTrue(days.isHidden("quota_amount") && days.isHidden("quota_qty"));
        // Under days scheme 4, member 1001 fills quota_days 30 from its archive.
        days.setValue("role0", 1001L, 0);
        assertEquals(30, ((Number) days.getModel().getValue("quota_days", 0)).intValue());
        // Dimension 30 turns scheme 7's first member into a unified customer code, which hides
        // grade.
        DataStore.find("ccm_scheme", 7L).set("dimension", DataStore.find("ccm_dimension", 30L));
        FormView unicode = openNew(FORM, "schemeId=7");
        assertEquals("ccm_cusunicode", unicode.getModel().getValue("roletype0"));
        assertTrue(unicode.isHidden("grade"));
    }

    /** All members of a row with a normal archive fill grade, main archive id, quota, unit, clear dates, set min date. */
    @Test
    void membersFillFromNormalArchive() {
        FormView view = openNew(FORM, "schemeId=3");
        // Row dates are set first so the test can show that a matched archive clears them.
        view.setValue("begindate", "2026-12-20", 0);
        view.setValue("enddate", "2027-01-20", 0);
        view.setValue("role0", 1001L, 0);
        // With only role0 set on a two-member scheme no archive is matched, so mainarchiveid stays
        // 0.
        assertEquals(0L, view.getModel().getValue("mainarchiveid", 0));
        // Once role1 is also set, archive 8005 matches and fills quantity 500, unit 3001 and a
        // minimum date on the range control.
        view.setValue("role1", 2001L, 0);
        assertEquals(8005L, view.getModel().getValue("mainarchiveid", 0));
        assertDecimal(500, view.getModel().getValue("quota_qty", 0));
        assertEquals(3001L, pk(view, "measureunit_qty", 0));
        assertNull(view.getModel().getValue("begindate", 0));
        assertNull(view.getModel().getValue("enddate", 0));
        DateRangeEdit range = view.getControl("daterangefield");
        assertEquals("2026-01-01", DataStore.formatDate(range.getMinDate()));
    }

    /** A member without archive fills nothing; clearing a member empties grade, main archive id and quotas. */
    @Test
    void memberWithoutArchiveAndClearedMember() {
        FormView view = openNew(FORM, "schemeId=1");
        // Member 1003 has no archive: grade stays empty, mainarchiveid 0 and quota 0.
        view.setValue("role0", 1003L, 0);
        assertNull(view.getModel().getValue("grade", 0));
        assertEquals(0L, view.getModel().getValue("mainarchiveid", 0));
        assertDecimal(0, view.getModel().getValue("quota_amount", 0));
        view.setValue("role0", 1001L, 0);
        assertEquals(7001L, pk(view, "grade", 0));
        assertDecimal(50000, view.getModel().getValue("quota_amount", 0));
        view.setValue("tempquota_amount", "8000", 0);
        // Clearing the member also zeroes the temporary quota of 8000 typed in just before.
        view.setValue("role0", null, 0);
        assertNull(view.getModel().getValue("grade", 0));
        assertEquals(0L, view.getModel().getValue("mainarchiveid", 0));
        assertDecimal(0, view.getModel().getValue("quota_amount", 0));
        assertDecimal(0, view.getModel().getValue("tempquota_amount", 0));

        // a batch fill changes several rows in one event: each row gets its own archive
        view.addRow("temparchiveentry");
        // Both rows are written in init mode and one event carries two ChangeData entries; each
        // row must get its own archive, 8001 and 8002.
        view.getModel().beginInit();
        view.getModel().setValue("role0", 1001L, 0);
        view.getModel().setValue("role0", 1002L, 1);
        view.getModel().endInit();
        PropertyChangedArgs batch = new PropertyChangedArgs(view.getModel().getProperty("role0"), new ChangeData[] {
            new ChangeData(0, null, view.getModel().getValue("role0", 0)), new ChangeData(1, null, view.getModel().getValue("role0", 1))});
        view.fire(plugin -> plugin.propertyChanged(batch));
        assertEquals(8001L, view.getModel().getValue("mainarchiveid", 0));
        assertEquals(8002L, view.getModel().getValue("mainarchiveid", 1));
    }

    /** Load and copy of a stored application refresh grade and quota from the normal archive. */
    @Test
    void loadAndCopyRefreshQuota() {
        // The same checks run for a plain open (false) and a copy (true) of stored bill 9101. The
        // quota and grade are refreshed from the normal archive, the stored temporary quota of
        // 15000 stays, and only a copy has id 0.
        for (boolean copy : new boolean[] {false, true}) {
            FormView view = new FormView(FORM);
            view.open(9101L, copy);
            assertDecimal(50000, view.getModel().getValue("quota_amount", 0));
            assertDecimal(15000, view.getModel().getValue("tempquota_amount", 0));
            assertEquals(7001L, pk(view, "grade", 0));
            assertEquals(copy, view.getModel().getDataEntity().getLong("id") == 0L);
        }
    }

    /** Switching the scheme asks; No puts the old scheme back, Yes resets currency and rows. */
    @Test
    void schemeSwitchAsks() {
        FormView view = openNew(FORM, "schemeId=1");
        view.setValue("role0", 1001L, 0);
        view.setValue("currency", 4002L, -1);
        view.setValue("scheme", 4L, -1);
        // Switching from one filled scheme to another asks before anything changes.
        assertTrue(lastMessage(view).startsWith("confirm [changeScheme]"));
        view.answer("No");
        assertEquals(1L, pk(view, "scheme", -1));
        assertEquals(1001L, pk(view, "role0", 0));
        view.setValue("scheme", 4L, -1);
        view.answer("Yes");
        assertEquals(4L, pk(view, "scheme", -1));
        assertEquals(4001L, pk(view, "currency", -1));
        assertEquals(1, view.getModel().getEntryRowCount("temparchiveentry"));
        assertNull(view.getModel().getValue("role0", 0));
        // Scheme 4 counts days, so the amount quota is hidden and days are shown.
        assertTrue(view.isHidden("quota_amount"));
        assertFalse(view.isHidden("quota_days"));
        DataStore.find("ccm_scheme", 7L).set("currency", null);
        view.setValue("scheme", 7L, -1);
        view.answer("Yes");
        assertNull(view.getModel().getValue("currency"));
    }

    /** Scheme F7 needs an org and offers its schemes; member F7 offers archived members matching the row. */
    @Test
    void f7SchemeAndMembers() {
        FormView view = openNew(FORM, "schemeId=1");
        assertEquals("[1, 2, 3, 4, 7, 8]", ids(view.f7("scheme", -1)));
        // Unlike the archive apply form, this member F7 offers archived members, 1001 and 1002.
        assertEquals("[1001, 1002]", ids(view.f7("role0", 0)));
        // Without an org the scheme F7 is empty and a tip asks for one.
        view.setValue("org", null, -1);
        assertTrue(view.f7("scheme", -1).isEmpty());
        assertTrue(view.getMessages().contains("tip: 请录入授信组织。"));
        FormView qty = openNew(FORM, "schemeId=3");
        // On the quantity scheme the role0 list depends on the row's role1: material 2002 matches
        // no archive and 2001 matches 1001.
        qty.setValue("role1", 2002L, 0);
        assertTrue(qty.f7("role0", 0).isEmpty());
        qty.setValue("role1", 2001L, 0);
        assertEquals("[1001]", ids(qty.f7("role0", 0)));
    }
}
