/*
 * Drives the ccm_balanceadjustment form over the sample data. The tests cover scheme-driven member
 * columns, finding the archive in force and its balance from a row's members, copy refresh, scheme
 * switching, F7 filters, and file and list imports in new and override modes. Here members and pks
 * are passed as text, such as "1001", and pk() still reads them back as Long.
 */
package kd.scmc.ccm.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.scmc.ccm.formplugin.FormTestSupport;

public class BalanceAdjustmentEditTest extends FormTestSupport {
    private static final String FORM = "ccm_balanceadjustment";

    /** A new bill from a scheme takes its scheme, currency and captioned, required member columns. */
    @Test
    void newFromScheme() {
        FormView view = openNew(FORM, "schemeId=3");
        assertEquals(3L, pk(view, "scheme", -1));
        assertEquals(4001L, pk(view, "currency", -1));
        assertEquals("bd_material", view.getModel().getValue("roletype1"));
        FieldEdit role1 = view.getControl("role1");
        assertEquals("物料", role1.getCaption().toString());
        assertTrue(role1.isMustInput());
        assertTrue(((FieldEdit) view.getControl("role0")).isMustInput());
        assertFalse(view.isHidden("role1"));
        assertTrue(view.isHidden("role2") && view.isHidden("role3"));
        // Schemes 5 and 6 leave the scheme empty, as on the archive forms.
        for (String refused : new String[] {"schemeId=5", "schemeId=6"}) {
            assertNull(openNew(FORM, refused).getModel().getValue("scheme"), refused);
        }
    }

    /** Members give the dimension value, the archive in force and its balance, adjusted by the amount; clearing one empties the amounts. */
    @Test
    void membersFindArchive() {
        FormView view = openNew(FORM, "schemeId=3");
        view.setValue("role0", "1001", 0);
        // The dimension value stays empty until every member of the scheme is set.
        assertNull(view.getModel().getValue("dimensionvalue", 0));
        view.setValue("role1", "2001", 0);
        // Members are joined with "-" in role order: 1001 and 2001 give "1001-2001", which finds
        // archive 8005 with balance 500.
        assertEquals("1001-2001", view.getModel().getValue("dimensionvalue", 0));
        assertEquals(8005L, view.getModel().getValue("archiveid", 0));
        assertDecimal(500, view.getModel().getValue("balance", 0));
        view.setValue("amount", "20", 0);
        // The adjusted balance is balance plus amount: 500 + 20 = 520.
        assertDecimal(520, view.getModel().getValue("adjustedbalance", 0));
        // Clearing a member zeroes the balance, the amount and the adjusted balance.
        view.setValue("role1", null, 0);
        for (String key : new String[] {"balance", "amount", "adjustedbalance"}) {
            assertDecimal(0, view.getModel().getValue(key, 0));
        }
        // Archive 8002's end date is moved into the past, so on scheme 1 member 1002 still gives
        // dimension "1002" but no archive in force: archiveid 0 and balance 0.
        DataStore.find("ccm_archive", 8002).set("enddate", DataStore.parseDate("2020-12-31"));
        FormView expired = openNew(FORM, "schemeId=1");
        expired.setValue("role0", "1002", 0);
        assertEquals("1002", expired.getModel().getValue("dimensionvalue", 0));
        assertEquals(0L, expired.getModel().getValue("archiveid", 0));
        assertDecimal(0, expired.getModel().getValue("balance", 0));
    }

    /** A copy takes each row's archive balance now and adjusted balance = balance + amount. */
    @Test
    void copyRefreshesBalance() {
        FormView view = new FormView(FORM);
        // Copying bill 9201 takes today's archive balance of 45000, keeps amount 100 and gives
        // 45100.
        view.open(9201L, true);
        assertDecimal(45000, view.getModel().getValue("balance", 0));
        assertDecimal(100, view.getModel().getValue("amount", 0));
        assertDecimal(45100, view.getModel().getValue("adjustedbalance", 0));
    }

    /** The first scheme resets at once; a switch asks, Yes resets currency and rows, No puts the old scheme back. */
    @Test
    void schemeSwitchAsks() {
        FormView view = openNew(FORM);
        // The first scheme on an empty bill applies without a confirm.
        view.setValue("scheme", "1", -1);
        assertTrue(view.getMessages().isEmpty());
        assertEquals(4001L, pk(view, "currency", -1));
        assertEquals("bd_customer", view.getModel().getValue("roletype0"));
        assertTrue(view.isHidden("role1"));
        view.setValue("role0", "1001", 0);
        view.setValue("currency", "4002", -1);
        view.setValue("scheme", "3", -1);
        assertTrue(lastMessage(view).startsWith("confirm [changeScheme]: "));
        // No keeps scheme 1, its member and the manual currency 4002.
        view.answer("No");
        assertEquals(1L, pk(view, "scheme", -1));
        assertEquals(1001L, pk(view, "role0", 0));
        assertEquals(4002L, pk(view, "currency", -1));
        view.setValue("scheme", "3", -1);
        // Yes resets the currency to the scheme's 4001 and cuts the entry to one empty row with
        // the new member types.
        view.answer("Yes");
        assertEquals(3L, pk(view, "scheme", -1));
        assertEquals(4001L, pk(view, "currency", -1));
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertNull(view.getModel().getValue("role0", 0));
        assertEquals("bd_material", view.getModel().getValue("roletype1"));
        assertFalse(view.isHidden("role1"));
        assertTrue(((FieldEdit) view.getControl("role1")).isMustInput());
        DataStore.find("ccm_scheme", 7L).set("currency", null);
        view.setValue("scheme", "7", -1);
        view.answer("Yes");
        assertNull(view.getModel().getValue("currency"));
    }

    /** Scheme F7 needs an org and offers its amount/quantity schemes; member F7 offers archived members. */
    @Test
    void f7Filters() {
        FormView view = openNew(FORM, "schemeId=3");
        view.setValue("org", null, -1);
        assertTrue(view.f7("scheme", -1).isEmpty());
        assertTrue(view.getMessages().contains("tip: 请录入授信组织。"));
        view.setValue("org", "100", -1);
        // Scheme 4, the days scheme in the temporary-archive tests, is not offered on this form.
        assertEquals("[1, 2, 3, 7, 8]", ids(view.f7("scheme", -1)));
        assertEquals("[1001]", ids(view.f7("role0", 0)));
        view.setValue("role0", "1002", 0);
        // The role1 list depends on the row's role0: 1002 has no archive on scheme 3, while 1001
        // gives 2001.
        assertTrue(view.f7("role1", 0).isEmpty());
        view.setValue("role0", "1001", 0);
        assertEquals("[2001]", ids(view.f7("role1", 0)));
        assertEquals("[1001, 1002]", ids(openNew(FORM, "schemeId=1").f7("role0", 0)));
    }

    /** Import stores a good bill with its archive values, refuses each faulty one with its message, override updates. */
    @Test
    void importChecks() {
        FormView view = new FormView(FORM);
        // Each bill in the file is checked on its own; only import 1 passes, and each other one
        // gets its own message.
        view.importFile("stubs/data/import-balance-adjustment.json", "new");
        List<String> messages = view.getMessages();
        assertTrue(messages.contains("import 1: ok"));
        assertTrue(messages.contains("import 2: 单据编号已存在，请重新输入。"));
        assertTrue(messages.contains("import 3: 授信组织“ORG102” 不是核算组织。"));
        assertTrue(messages.contains("import 4: 授信组织“ORG101”不在用户权限范围内。"));
        assertTrue(messages.contains("import 5: 请检查信控方案是否为“审核态”，并且“已启用”。"));
        assertTrue(messages.contains("import 6: 授信组织与信控方案的授信组织不一致。"));
        assertTrue(messages.contains("import 7: row 0: 导入的维度成员值与信控方案的信控维度不匹配。"));
        assertTrue(messages.contains("import 8: row 0: 导入的维度和信控方案无法匹配有效的信用档案。"));
        // Two bills: sample bill 9201 and import 1.
        assertEquals(2, DataStore.query(FORM, null).size());
        List<DynamicObject> stored = DataStore.query(FORM, new QFilter[] {new QFilter("billno", "=", "BA-IMP-01")});
        assertEquals(1, stored.size());
        DynamicObject bill = stored.get(0);
        assertEquals("A", bill.getString("billstatus"));
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        assertEquals("1001", row.getString("dimensionvalue"));
        assertEquals(8001L, row.getLong("archiveid"));
        assertDecimal(45000, row.getBigDecimal("balance"));
        // 45500 is balance 45000 plus the row's amount.
        assertDecimal(45500, row.getBigDecimal("adjustedbalance"));

        // Override mode updates bills that already exist: the count stays 2, BA-IMP-01 keeps its
        // pk, and bill 9201 now has adjusted balance 45500.
        view.importFile("stubs/data/import-balance-adjustment.json", "override");
        assertEquals(2, DataStore.query(FORM, null).size());
        assertEquals(bill.getPkValue(), DataStore.query(FORM, new QFilter[] {new QFilter("billno", "=", "BA-IMP-01")}).get(0).getPkValue());
        assertDecimal(45500, DataStore.find(FORM, 9201).getDynamicObjectCollection("entry").get(0).getBigDecimal("adjustedbalance"));
        Map<String, Object> orgById = new HashMap<>();
        orgById.put("billno", "BA-IMP-09");
        // The org is given by id in a fastjson JSONObject, not by number, and is still refused as
        // ORG102.
        orgById.put("org", new JSONObject(Collections.singletonMap("id", 102)));
        Map<String, Object> noCurrency = new HashMap<>();
        noCurrency.put("billno", "BA-IMP-10");
        noCurrency.put("org", new HashMap<>(Collections.singletonMap("number", "ORG100")));
        noCurrency.put("scheme", new HashMap<>(Collections.singletonMap("number", "S001")));
        // A currency number that matches nothing is refused at field level, and nothing is stored.
        noCurrency.put("currency", new HashMap<>(Collections.singletonMap("number", "NOPE")));
        view.importBills(Arrays.asList(orgById, noCurrency), "new");
        assertTrue(view.getMessages().contains("import 1: 授信组织“ORG102” 不是核算组织。"));
        assertEquals("import 2: field currency: no bd_currency matches “NOPE”", lastMessage(view));
        assertEquals(2, DataStore.query(FORM, null).size());
    }
}
