/*
 * Drives the ccm_archive_apply form through FormView over the sample data, which is reloaded
 * before each test. The tests cover opening from a scheme, switching schemes behind a confirm,
 * apply-year dates, grade and unit fills, save checks, F7 filters and import checks. Each test
 * opens a view, sets values through it so the form's handlers run, then reads back model values,
 * control states and messages. Some tests edit scheme records in DataStore before opening a form;
 * the per-test reload keeps those edits out of the other tests.
 */
package kd.scmc.ccm.formplugin.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.scmc.ccm.formplugin.FormTestSupport;

public class ArchiveApplyEditTest extends FormTestSupport {
    private static final String FORM = "ccm_archive_apply";

    /**
     * Reads a header date field as formatted text, or null when unset, so that dates can be
     * compared as strings.
     */
    private static String date(FormView view, String key) {
        Date value = (Date) view.getModel().getValue(key);
        return value == null ? null : DataStore.formatDate(value);
    }

    /** A new bill from a YEAR scheme, a PERPETUAL one, one without a customer role, and schemes not to be had. */
    @Test
    void newBillFromScheme() {
        // The schemeId param makes the form open already filled from scheme 1, a YEAR scheme.
        FormView view = openNew(FORM, "schemeId=1");
        assertEquals(1L, pk(view, "scheme", -1));
        assertEquals(4001L, pk(view, "currency", -1));
        ComboEdit years = view.getControl("applyyear");
        List<String> offered = new ArrayList<>();
        for (ComboItem item : years.getComboItems()) {
            offered.add(item.getValue());
        }
        // The expected years come from the current calendar year: with current year Y the combo
        // offers Y-1 through Y+3, five items in that order.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(Arrays.asList(String.valueOf(year - 1), String.valueOf(year), String.valueOf(year + 1),
                String.valueOf(year + 2), String.valueOf(year + 3)), offered);
        assertTrue(years.isMustInput());
        // Under a YEAR scheme the dates stay empty until an apply year is picked.
        assertNull(view.getModel().getValue("begindate"));
        assertNull(view.getModel().getValue("enddate"));
        assertEquals("客户", ((FieldEdit) view.getControl("role0")).getCaption().getLocaleValue());
        assertTrue(((FieldEdit) view.getControl("role0")).isMustInput());
        assertEquals("bd_customer", view.getModel().getValue("roletype0"));
        assertFalse(view.isHidden("role0") || view.isHidden("grade") || view.isHidden("quota_amount")
                || view.isHidden("applyyear") || view.isHidden("daterange"));
        // Scheme 1 uses only the customer member and the amount quota, so the other member columns
        // and quota kinds stay hidden.
        for (String key : new String[]{"role1", "role2", "role3", "quota_days", "quota_qty", "measureunit_qty"}) {
            assertTrue(view.isHidden(key), key);
        }

        // Under the PERPETUAL scheme 2 the year picker is hidden and optional, and the dates are
        // fixed at today and today plus 100 years.
        view = openNew(FORM, "schemeId=2");
        assertTrue(view.isHidden("applyyear") && view.isHidden("daterange"));
        assertFalse(((ComboEdit) view.getControl("applyyear")).isMustInput());
        Calendar today = Calendar.getInstance();
        assertEquals(DataStore.formatDate(today.getTime()), date(view, "begindate"));
        today.add(Calendar.YEAR, 100);
        assertEquals(DataStore.formatDate(today.getTime()), date(view, "enddate"));

        // Pointing scheme 7 at dimension 30 before opening turns its first member type into
        // ccm_cusunicode and hides grade.
        DataStore.find("ccm_scheme", 7).set("dimension", DataStore.find("ccm_dimension", 30));
        view = openNew(FORM, "schemeId=7");
        assertEquals("ccm_cusunicode", view.getModel().getValue("roletype0"));
        assertTrue(view.isHidden("grade"));

        // Schemes 5 and 6 are not taken: the scheme stays empty and the scheme-driven fields stay
        // hidden.
        for (String other : new String[]{"5", "6"}) {
            view = openNew(FORM, "schemeId=" + other);
            assertNull(view.getModel().getValue("scheme"), other);
            assertTrue(view.isHidden("role0") && view.isHidden("applyyear"));
        }
    }

    /** The first scheme fills the bill; a switch asks, Yes resets it, No restores the old scheme. */
    @Test
    void schemeSwitch() {
        // With no scheme, the member columns start hidden.
        FormView view = openNew(FORM);
        assertTrue(view.isHidden("role0"));
        view.setValue("scheme", 1L, -1);
        assertEquals(4001L, pk(view, "currency", -1));
        assertEquals("bd_customer", view.getModel().getValue("roletype0"));
        assertFalse(view.isHidden("role0") || view.isHidden("applyyear"));
        assertTrue(((ComboEdit) view.getControl("applyyear")).isMustInput());
        // The first scheme on an empty bill is applied without a confirm.
        assertTrue(view.getMessages().isEmpty());

        view.setValue("applyyear", "2027", -1);
        view.setValue("role0", 1001L, 0);
        view.setValue("currency", 4002L, -1);
        // The year, member and currency filled in first show what a confirmed switch has to clear.
        view.setValue("scheme", 3L, -1);
        assertEquals("confirm [changeScheme]: 切换“信控方案”将清除单据信息，是否切换？", lastMessage(view));
        // Yes applies scheme 3 and resets the bill: the currency goes back to the scheme's 4001
        // over the manual 4002, the year and dates clear, and the entry is cut to one empty row.
        view.answer("Yes");
        assertEquals(3L, pk(view, "scheme", -1));
        assertEquals(4001L, pk(view, "currency", -1));
        assertNull(view.getModel().getValue("applyyear"));
        assertNull(view.getModel().getValue("begindate"));
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertNull(view.getModel().getValue("role0", 0));
        assertEquals("bd_material", view.getModel().getValue("roletype1"));
        assertEquals("物料", ((FieldEdit) view.getControl("role1")).getCaption().getLocaleValue());
        assertFalse(view.isHidden("role1") || view.isHidden("quota_qty") || view.isHidden("measureunit_qty"));
        assertTrue(view.isHidden("quota_amount") && view.isHidden("role2"));

        view.setValue("role0", 1002L, 0);
        // No puts scheme 3 back and keeps the row's member 1002.
        view.setValue("scheme", 1L, -1);
        view.answer("No");
        assertEquals(3L, pk(view, "scheme", -1));
        assertEquals(1002L, pk(view, "role0", 0));
        view.setValue("applyyear", "2028", -1);
        // Scheme 3's year starts in January, while scheme 1's starts in April (see
        // applyYearSetsDates), so the begin date follows the scheme.
        assertEquals("2028-01-01", date(view, "begindate"));

        // A scheme without a currency leaves the bill's currency empty instead of keeping the old
        // one.
        DataStore.find("ccm_scheme", 7L).set("currency", null);
        view.setValue("scheme", 7L, -1);
        view.answer("Yes");
        assertEquals(7L, pk(view, "scheme", -1));
        assertNull(view.getModel().getValue("currency"));

        // Clearing the scheme also asks; Yes empties the currency and member types and hides the
        // scheme-driven fields.
        view.setValue("scheme", null, -1);
        view.answer("Yes");
        assertNull(view.getModel().getValue("currency"));
        assertNull(view.getModel().getValue("roletype1"));
        assertTrue(view.isHidden("role0") && view.isHidden("grade") && view.isHidden("applyyear"));
    }

    /** The apply year gives begin and end from the scheme's year start; clearing it clears them. */
    @Test
    void applyYearSetsDates() {
        FormView view = openNew(FORM, "schemeId=1");
        // Under scheme 1, year 2027 gives a begin date on the scheme's April start and an end date
        // one year later.
        view.setValue("applyyear", "2027", -1);
        assertEquals("2027-04-01", date(view, "begindate"));
        assertEquals("2028-04-01", date(view, "enddate"));
        view.setValue("applyyear", null, -1);
        assertNull(view.getModel().getValue("begindate"));
        assertNull(view.getModel().getValue("enddate"));
    }

    /** A grade fills the row's quota amount and days from its first entry row. */
    @Test
    void gradeFillsQuota() {
        FormView view = openNew(FORM, "schemeId=1");
        // Grade 7001 fills row 0 with amount 50000 and days 30, taken from the grade's first entry
        // row.
        view.setValue("grade", 7001L, 0);
        assertEquals(0, new BigDecimal("50000").compareTo((BigDecimal) view.getModel().getValue("quota_amount", 0)));
        assertEquals(30, ((Number) view.getModel().getValue("quota_days", 0)).intValue());

        // a batch fill sets the grade of a row that is not focused: that row takes the quota
        view.addRow("entry");
        // Row 0 keeps focus while row 1 is written between beginInit and endInit, and the change
        // event is then fired by hand. Row 1 still gets its quota, so the handler uses the row in
        // the ChangeData, not the focused row.
        view.focusRow("entry", 0);
        view.getModel().beginInit();
        view.getModel().setValue("grade", 7001L, 1);
        view.getModel().endInit();
        PropertyChangedArgs batch = new PropertyChangedArgs(view.getModel().getProperty("grade"),
            new ChangeData[] {new ChangeData(1, null, view.getModel().getValue("grade", 1))});
        view.fire(plugin -> plugin.propertyChanged(batch));
        assertEquals(30, ((Number) view.getModel().getValue("quota_days", 1)).intValue());
    }

    /** A material member sets its row's unit to the material's base unit, on that row only. */
    @Test
    void materialSetsUnit() {
        // Scheme 3 has a customer member in role0 and a material member in role1.
        FormView view = openNew(FORM, "schemeId=3");
        view.addRow("entry");
        view.setValue("role0", 1001L, 0);
        // Material 2002 on row 1 sets that row's unit to 3002 and leaves row 0 empty.
        view.setValue("role1", 2002L, 1);
        assertEquals(3002L, pk(view, "measureunit_qty", 1));
        assertNull(view.getModel().getValue("measureunit_qty", 0));
        view.setValue("role1", 2001L, 0);
        assertEquals(3001L, pk(view, "measureunit_qty", 0));
        assertEquals(3002L, pk(view, "measureunit_qty", 1));
    }

    /** Save refuses an empty must-input field, then stores the bill with its dates derived again from the scheme. */
    @Test
    void saveDerivesDates() {
        FormView view = openNew(FORM, "schemeId=1");
        // The header's must-input year is checked first, then the entry member; the message counts
        // rows from 1.
        view.operate("save");
        assertEquals("operation save refused: “applyyear” must be filled in", lastMessage(view));
        view.setValue("applyyear", "2027", -1);
        view.operate("save");
        assertEquals("operation save refused: “客户” must be filled in on row 1 of entry", lastMessage(view));
        // After the refused saves the count stays at the one bill the sample data holds.
        assertEquals(1, DataStore.query(FORM, null).size());
        view.setValue("role0", 1004L, 0);
        // The manual begin date is replaced on save by dates derived from year 2027 and the
        // scheme.
        view.setValue("begindate", "2020-01-01", -1);
        view.operate("save");
        DynamicObject stored = DataStore.find(FORM, view.getModel().getDataEntity().getPkValue());
        assertEquals("2027-04-01", DataStore.formatDate(stored.getDate("begindate")));
        assertEquals("2028-04-01", DataStore.formatDate(stored.getDate("enddate")));
        assertEquals(1004L, stored.getDynamicObjectCollection("entry").get(0).getDynamicObject("role0").getPkValue());
    }

    /** F7 of schemes keeps the bill's org; on a PERPETUAL one-role scheme members archived or on a row are left out. */
    @Test
    void f7Filters() {
        FormView view = openNew(FORM, "schemeId=2");
        // Schemes 5 and 6 are not offered here.
        assertEquals("[1, 2, 3, 4, 7, 8]", ids(view.f7("scheme", -1)));
        view.setValue("role0", 1002L, 0);
        view.addRow("entry");
        // Row 1 leaves out 1002, which row 0 holds, and 1001, leaving 1003 and 1004.
        assertEquals("[1003, 1004]", ids(view.f7("role0", 1)));

        view = openNew(FORM, "schemeId=1");
        // Under the YEAR scheme 1 all four members are offered.
        assertEquals("[1001, 1002, 1003, 1004]", ids(view.f7("role0", 0)));
    }

    /** Import stores good bills (one of a unified-code scheme) and refuses bad dates, org and member types. */
    @Test
    void importChecks() {
        FormView view = new FormView(FORM);
        view.importFile("stubs/data/import-archive-apply.json", "new");
        List<DynamicObject> stored = DataStore.query(FORM, null);
        // Three bills: the sample bill plus imports 1 and 6, the two that pass. Index 1 is import
        // 1, whose currency comes from its scheme.
        assertEquals(3, stored.size());
        assertEquals("AA-IMP-01", stored.get(1).getString("billno"));
        assertEquals(4001L, stored.get(1).getDynamicObject("currency").getPkValue());
        // The third bill is import 6 on the unified-code scheme, with member 1103.
        assertEquals(1103L, stored.get(2).getDynamicObjectCollection("entry").get(0).getDynamicObject("role0").getPkValue());
        List<String> messages = view.getMessages();
        assertEquals("import 1: ok", messages.get(0));
        assertTrue(messages.contains("import 2: 生效日期范围的开始时间不能大于结束时间。"));
        assertTrue(messages.contains("import 3: 档案申请单授信组织与信用方案授信组织不一致。"));
        assertTrue(messages.contains("import 4: 维度成员类型“CUSTOMER”设置不正确。请选择“客户”，而非“物料”。"));
        assertTrue(messages.contains("import 5: 维度成员类型“CUSUNICODE”设置不正确。请选择“客户统一编码”，而非“客户”。"));
        assertTrue(messages.contains("import 6: ok"));

        // A bill given only header numbers and no entry rows fails the member type check, and
        // nothing more is stored.
        Map<String, Object> bill = new HashMap<>();
        bill.put("org", Collections.singletonMap("number", "ORG100"));
        bill.put("scheme", Collections.singletonMap("number", "S001"));
        bill.put("begindate", "2027-04-01");
        bill.put("enddate", "2028-04-01");
        view.importBills(Collections.singletonList(bill), "new");
        assertEquals("import 1: 维度成员类型“CUSTOMER”设置不正确，请选择“客户”。", lastMessage(view));
        assertEquals(3, DataStore.query(FORM, null).size());
    }
}
