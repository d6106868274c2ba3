/*
 * Drives the credit scheme bill form through FormView. It checks how field changes set, clear,
 * hide and require other fields, and how a scheme in use refuses changes. It also checks that
 * submit drops strategy rows without a strategy, how the strategy and org F7 lists are narrowed,
 * and how imports from a JSON file or from bill objects are checked and stored. Each test opens
 * its own view, either new through openNew or of a stored scheme through FormView.open. Results
 * are read from the model, from control state through must and isHidden, from the message list and
 * from DataStore. The import tests share one bill file, and two of them edit the parsed bills in
 * memory before importing.
 */
package kd.scmc.ccm.formplugin.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.scmc.ccm.formplugin.FormTestSupport;

public class CreditSchemeEditTest extends FormTestSupport {
    /**
     * The pk that a new scheme is expected to take as its check type (see f7LeavesOutChosen), and
     * that fieldRules sets to empty the strategy row.
     */
    private static final long KZFW001 = 854840942480333824L;

    private static boolean must(FormView view, String key) {
        // Reads the required flag of a field's control; throws ClassCastException if the control
        // is not a FieldEdit.
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    /** A new scheme, its validity and year start rules. */
    @Test
    void newSchemeAndValidity() {
        FormView view = openNew("ccm_scheme");
        // A new scheme is expected to take org 100 as main org, to show the exchange-rate table as
        // required, to leave the year start optional and to hide the default quota and days.
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("mainorg")).getPkValue());
        assertFalse(must(view, "yearbegindate"));
        assertTrue(must(view, "exratetable"));
        assertFalse(view.isHidden("exratetable"));
        assertTrue(view.isHidden("defaultquota") && view.isHidden("defaultdays"));

        // YEAR validity fills a one-year span from the first of January of the current year, so
        // year Y gives Y-01-01 and (Y+1)-01-01; it also makes the start required.
        view.setValue("validity", "YEAR", -1);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(year + "-01-01", DataStore.formatDate((Date) view.getModel().getValue("yearbegindate")));
        assertEquals((year + 1) + "-01-01", DataStore.formatDate((Date) view.getModel().getValue("yearenddate")));
        assertTrue(must(view, "yearbegindate"));
        // Changing the start moves the end to the same day one year on.
        view.setValue("yearbegindate", "2027-04-01", -1);
        assertEquals("2028-04-01", DataStore.formatDate((Date) view.getModel().getValue("yearenddate")));

        // PERPETUAL clears both dates and lifts the requirement.
        view.setValue("validity", "PERPETUAL", -1);
        assertNull(view.getModel().getValue("yearbegindate"));
        assertNull(view.getModel().getValue("yearenddate"));
        assertFalse(must(view, "yearbegindate"));
    }

    /** Check type, auto archive, currency isolation, org scope and unified code dimension rules. */
    @Test
    void fieldRules() {
        FormView view = openNew("ccm_scheme");
        // A strategy set before the check type changes is emptied but its row is kept, so the
        // entry still has one row with a null strategy.
        view.setValue("billstrategy", "6001", 0);
        view.setValue("checktype", String.valueOf(KZFW001), -1);
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
        assertNull(view.getModel().getValue("billstrategy", 0));
        // Under KZFW001, auto archive shows the default quota only. Check type 11 resets the quota
        // to zero, turns auto archive off and hides both fields; turning auto archive back on
        // under 11 shows the default days instead.
        view.setValue("autocreatearchive", "true", -1);
        assertFalse(view.isHidden("defaultquota"));
        assertTrue(view.isHidden("defaultdays"));
        view.setValue("defaultquota", "500", -1);
        view.setValue("checktype", "11", -1);
        // compareTo lets zero at any scale pass.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("defaultquota")));
        assertEquals(Boolean.FALSE, view.getModel().getValue("autocreatearchive"));
        assertTrue(view.isHidden("defaultquota") && view.isHidden("defaultdays"));
        view.setValue("autocreatearchive", "true", -1);
        assertFalse(view.isHidden("defaultdays"));
        assertTrue(view.isHidden("defaultquota"));

        // Turning currency isolation on hides the rate table, lifts its requirement and clears the
        // value set just before.
        view.setValue("exratetable", "5001", -1);
        view.setValue("singlecurcontrol", "true", -1);
        assertTrue(view.isHidden("exratetable"));
        assertFalse(must(view, "exratetable"));
        assertNull(view.getModel().getValue("exratetable"));

        // SINGLE org scope makes org required. Going GLOBAL lifts the requirement and empties the
        // org entry, removing the row filled with org 101.
        view.setValue("orgscope", "SINGLE", -1);
        assertTrue(must(view, "org"));
        view.setValue("org", "101", 0);
        view.setValue("orgscope", "GLOBAL", -1);
        assertFalse(must(view, "org"));
        assertEquals(0, view.getModel().getEntryRowCount("orgentry"));

        // Dimension 30 turns auto archive off and hides it together with the default days.
        view.setValue("dimension", "30", -1);
        assertEquals(Boolean.FALSE, view.getModel().getValue("autocreatearchive"));
        assertTrue(view.isHidden("autocreatearchive") && view.isHidden("defaultdays"));
    }

    /** A bill strategy shows the names of its bill's operations, and none without it. */
    @Test
    void strategyOperationNames() {
        FormView view = openNew("ccm_scheme");
        // Strategy 6001 fills row 0's three operation name columns from its bill's operations;
        // clearing it with null must leave an empty text in checkopname, not null.
        view.setValue("billstrategy", "6001", 0);
        assertEquals("提交", view.getModel().getValue("checkopname", 0));
        assertEquals("审核", view.getModel().getValue("reduceopname", 0));
        assertEquals("反审核", view.getModel().getValue("increaseopname", 0));
        view.setValue("billstrategy", null, 0);
        assertEquals("", view.getModel().getValue("checkopname", 0));
    }

    /** A scheme in use by archives or applications refuses changes; an unused one takes them. */
    @Test
    void schemeInUseRefusesChanges() {
        FormView view = new FormView("ccm_scheme");
        // Scheme 1 is opened as stored. Each change row holds the field key, the new value and the
        // caption that the refusal tip must end with.
        view.open(1L, false);
        String[][] changes = {{"checktype", "11", "信用控制形式"}, {"validity", "PERPETUAL", "有效期"},
            {"singlecurcontrol", "true", "币种隔离"}, {"orgscope", "GLOBAL", "控制组织范围"},
            {"currency", "4002", "币种"}, {"dimension", "20", "信用控制维度"}};
        for (String[] change : changes) {
            view.setValue(change[0], change[1], -1);
            assertEquals("tip: 后台档案或档案申请单中存在使用该信控方案的数据，不允许修改" + change[2] + "。", lastMessage(view));
        }
        // After the refusals every field keeps its stored value, including the year start and the
        // single org row, so a refused change is undone, not only reported.
        assertEquals(KZFW001, ((DynamicObject) view.getModel().getValue("checktype")).getPkValue());
        assertEquals("YEAR", view.getModel().getValue("validity"));
        assertEquals("2026-04-01", DataStore.formatDate((Date) view.getModel().getValue("yearbegindate")));
        assertEquals(Boolean.FALSE, view.getModel().getValue("singlecurcontrol"));
        assertEquals("SINGLE", view.getModel().getValue("orgscope"));
        assertEquals(1, view.getModel().getEntryRowCount("orgentry"));
        assertEquals(4001L, ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertEquals(10L, ((DynamicObject) view.getModel().getValue("dimension")).getPkValue());
        assertEquals(2, view.getModel().getEntryRowCount("entry"));

        // With every archive of scheme 1 deleted from the store, the currency change is still
        // refused, so the check must find another use of scheme 1 beyond its archives.
        DataStore.delete("ccm_archive", new QFilter[] {new QFilter("scheme", "=", 1L)});
        view.open(1L, false);
        view.setValue("currency", "4002", -1);
        assertTrue(lastMessage(view).contains("不允许修改币种"));

        // Scheme 7 is expected to be unused: the change sticks and the message count stays the
        // same, so no tip is shown.
        view.open(7L, false);
        int shown = view.getMessages().size();
        view.setValue("validity", "PERPETUAL", -1);
        assertEquals("PERPETUAL", view.getModel().getValue("validity"));
        assertEquals(shown, view.getMessages().size());
    }

    /** Submit stores the scheme without its rows lacking a strategy. */
    @Test
    void submitDropsEmptyStrategyRows() {
        FormView view = openNew("ccm_scheme");
        view.setValue("billstrategy", "6001", 0);
        // Two rows are added and only row 2 gets a strategy, so row 1 is the empty one; the stored
        // scheme must keep 6001 and 6002 in that order.
        view.addRow("entry");
        view.addRow("entry");
        view.setValue("billstrategy", "6002", 2);
        // The rate table, required on a new scheme, is filled before submit.
        view.setValue("exratetable", "5001", -1);
        view.operate("submit");
        // The scheme is read back from DataStore by the pk the form's data entity holds after
        // submit.
        DynamicObject stored = DataStore.find("ccm_scheme", view.getModel().getDataEntity().getPkValue());
        List<Object> strategies = new ArrayList<>();
        for (DynamicObject row : stored.getDynamicObjectCollection("entry")) {
            strategies.add(row.getDynamicObject("billstrategy").getPkValue());
        }
        assertEquals(Arrays.asList((Object) 6001L, 6002L), strategies);
    }

    /** F7 of strategies (by check type, default one when empty) and of orgs leaves out the chosen ones. */
    @Test
    void f7LeavesOutChosen() {
        FormView view = openNew("ccm_scheme");
        // On an empty check type the strategy F7 lists 6001 to 6003, and the check type then holds
        // KZFW001, so the default is set while the list is built.
        assertEquals("[6001, 6002, 6003]", ids(view.f7("billstrategy", 0)));
        assertEquals(KZFW001, ((DynamicObject) view.getModel().getValue("checktype")).getPkValue());
        view.setValue("billstrategy", "6001", 0);
        view.addRow("entry");
        // Row 1's list leaves out 6001, already chosen on row 0; check type 11 narrows the list to
        // 6004.
        assertEquals("[6002, 6003]", ids(view.f7("billstrategy", 1)));
        view.setValue("checktype", "11", -1);
        assertEquals("[6004]", ids(view.f7("billstrategy", 0)));

        // The org F7 leaves out org 100, chosen on row 0, giving 101 and 102.
        view.setValue("org", "100", 0);
        view.addRow("orgentry");
        assertEquals("[101, 102]", ids(view.f7("org", 1)));
    }

    /** Import stores the good scheme completed, and each check of beforeImportData refuses its bill. */
    @Test
    void importSchemes() {
        FormView view = new FormView("ccm_scheme");
        // Every bill in the file is imported as new. Each bill yields one message starting with
        // "import " and its 1-based position, and expected holds a fragment of each message in
        // file order, "ok" for the good bill.
        view.importFile("stubs/data/import-scheme.json", "new");
        String[] expected = {"ok", "授信组织“ORG102” 不是核算组织。", "“授信组织”下“授信组织编码：ORG103”导入失败",
            "授信组织“ORG101”不存在，或者没有权限。", "请录入“年度起始日”", "不允许录入“年度起始日”", "超出系统最大可选日期",
            "请录入“汇率表”", "不允许录入“汇率表”", "“KZFW010”，禁止自动创建档案", "包含客户统一码", "方可录入默认额度",
            "方可录入默认信用天数", "不允许录入额度共享范围", "请录入额度共享范围", "组织“ORG101”不能重复",
            "组织“ORG102”不是核算组织", "编码“BS001”不可重复", "“BS005”不可用", "编码“BS004”的信用控制形式", "不能导入"};
        List<String> imports = new ArrayList<>();
        // Other messages are skipped so that import results are matched by position only.
        for (String message : view.getMessages()) {
            if (message.startsWith("import ")) {
                imports.add(message);
            }
        }
        // The count is checked first so that a missing or extra result fails plainly rather than
        // as an index error.
        assertEquals(expected.length, imports.size());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(imports.get(i).startsWith("import " + (i + 1) + ": ") && imports.get(i).contains(expected[i]),
                    imports.get(i));
        }
        // Nine schemes are expected in the store after import. The stored IMP-S01 must be
        // completed with status A, org function HSZZ and a year end, and its org rows must keep
        // 101 ahead of the main org 100.
        assertEquals(9, DataStore.query("ccm_scheme", new QFilter[0]).size());
        DynamicObject scheme = DataStore.query("ccm_scheme", new QFilter[] {new QFilter("number", "=", "IMP-S01")}).get(0);
        assertEquals("A", scheme.get("status"));
        assertEquals("HSZZ", scheme.get("orgfunc"));
        assertEquals("2028-01-01", DataStore.formatDate(scheme.getDate("yearenddate")));
        List<Object> orgs = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("orgentry")) {
            orgs.add(row.getDynamicObject("org").getPkValue());
        }
        assertEquals(Arrays.asList((Object) 101L, 100L), orgs);
    }

    /** afterImportData refuses repeated orgs and strategies and adds no listed main org twice. */
    @Test
    void afterImportChecks(@TempDir Path dir) throws Exception {
        JSONArray all = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/data/import-scheme.json")),
                StandardCharsets.UTF_8)).getJSONArray("bills");
        JSONArray bills = new JSONArray();
        // Bills 15, 17 and 0 gave the repeated org, the repeated strategy code and ok in
        // importSchemes. With their check type removed they become imports 1 to 3 here, in that
        // order.
        for (int i : new int[] {15, 17, 0}) {
            JSONObject bill = all.getJSONObject(i);
            bill.remove("checktype");
            bills.add(bill);
        }
        // The good bill gets one org row for ORG100; the stored scheme must still have just that
        // one row, so the main org is not added twice.
        bills.getJSONObject(2).put("orgentry", JSON.parseArray("[{\"org\": {\"number\": \"ORG100\"}}]"));
        Path file = dir.resolve("schemes.json");
        JSONObject content = new JSONObject();
        content.put("bills", bills);
        // The file is written under JUnit's temporary directory, which is removed after the test.
        Files.write(file, content.toJSONString().getBytes(StandardCharsets.UTF_8));

        FormView view = new FormView("ccm_scheme");
        view.importFile(file.toString(), "new");
        assertTrue(view.getMessages().contains("import 1: 额度共享范围的组织“ORG101”不能重复。"));
        assertTrue(view.getMessages().contains("import 2: 单据策略编码“BS001”不可重复。"));
        assertTrue(view.getMessages().contains("import 3: ok"));
        DynamicObject scheme = DataStore.query("ccm_scheme", new QFilter[] {new QFilter("number", "=", "IMP-S01")}).get(0);
        assertEquals(1, scheme.getDynamicObjectCollection("orgentry").size());
        assertEquals("2028-01-01", DataStore.formatDate(scheme.getDate("yearenddate")));
    }

    /** API bills (JSON objects) are checked by their org; a group-wide scheme is completed; an empty org row is passed over. */
    @Test
    void importApiBills() throws Exception {
        JSONArray all = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/data/import-scheme.json")),
                StandardCharsets.UTF_8)).getJSONArray("bills");
        // Bill 13 gets an empty org list and bill 0 an extra empty org row; they go in with bill 1
        // as JSON objects rather than from a file.
        JSONObject global = all.getJSONObject(13);
        global.put("orgentry", new JSONArray());
        JSONObject emptyOrgRow = all.getJSONObject(0);
        emptyOrgRow.getJSONArray("orgentry").add(new JSONObject());
        FormView view = new FormView("ccm_scheme");
        view.importBills(Arrays.asList(global, all.getJSONObject(1), emptyOrgRow), "new");
        // Bill 1 is refused as in the file import and both edited bills pass. IMP-S14 must be
        // stored with status A, org function HSZZ, a year end and no org rows.
        assertTrue(view.getMessages().contains("import 1: ok"));
        assertTrue(view.getMessages().contains("import 2: 授信组织“ORG102” 不是核算组织。"));
        assertTrue(view.getMessages().contains("import 3: ok"));
        DynamicObject scheme = DataStore.query("ccm_scheme", new QFilter[] {new QFilter("number", "=", "IMP-S14")}).get(0);
        assertEquals("A", scheme.get("status"));
        assertEquals("HSZZ", scheme.get("orgfunc"));
        assertEquals("2028-01-01", DataStore.formatDate(scheme.getDate("yearenddate")));
        assertEquals(0, scheme.getDynamicObjectCollection("orgentry").size());
    }
}
