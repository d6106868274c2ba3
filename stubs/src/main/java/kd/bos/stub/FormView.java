/*
 * Hosts one form for tests. The constructor reads the form's metadata and creates each listed
 * plug-in by reflection, in the metadata's order. It also builds a control for every header field,
 * every entry and every entry field, plus the extra controls the metadata names. Each user action
 * (openNew, open, setValue, addRow, operate, click, link, f7, answer, importBills) first runs
 * request(). That step lets the plug-ins replace the entity type, clears every control's listeners
 * and has the plug-ins register them again, and only then fires the action's own events. Bills are
 * read from and written to DataStore, and whatever the form would show is recorded as text in the
 * message list instead of being displayed.
 */
package kd.bos.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: an open form. It builds the form's model and controls from its metadata, creates its plug-ins
 * and, per user action (one request), calls getEntityType, registerListener, then the action's events.
 * Notifications, confirms, shown forms and closing are kept in {@link #getMessages()}.
 */
public class FormView implements IFormView {
    private final String formId;
    private final JSONObject meta;
    private final MainEntityType originalType;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> messages = new ArrayList<>();
    private BillShowParameter showParameter = new BillShowParameter();
    private BillModel model;
    private ConfirmCallBackListener confirm;
    private boolean closed;

    public FormView(String formId) {
        this.formId = formId;
        this.meta = MetadataLoader.raw(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        this.originalType = MetadataLoader.get(formId);
        for (String name : meta.getJSONArray("plugins").toJavaList(String.class)) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in cannot be created: " + name, e);
            }
        }
        for (IDataEntityProperty property : originalType.getProperties()) {
            addControl(property);
            if (property instanceof EntryProp) {
                ((EntryProp) property)._collectionItemPropertyType.getProperties().forEach(this::addControl);
            }
        }
        JSONObject extra = meta.getJSONObject("controls");
        for (String key : extra == null ? new LinkedHashSet<String>() : extra.keySet()) {
            String kind = extra.getString(key);
            controls.put(key, "daterange".equals(kind) ? new DateRangeEdit(key)
                    : "toolbar".equals(kind) ? new Toolbar(key) : new Control(key));
        }
        showParameter.setFormId(formId);
        this.model = newModel();
    }

    private void addControl(IDataEntityProperty property) {
        String key = property.getName();
        String kind = ((DynamicProperty) property).getKind();
        Control control = property instanceof EntryProp ? new EntryGrid(key)
                : kind.endsWith("basedata") || "itemclass".equals(kind) ? new BasedataEdit(key)
                : "combo".equals(kind) ? new ComboEdit(key)
                : "date".equals(kind) ? new DateEdit(key) : new FieldEdit(key);
        controls.put(key, control);
    }

    /** A model with new data: defaults, the entries' rows, the main org from the context. */
    private BillModel newModel() {
        DynamicObject data = DataStore.newObject(originalType);
        for (IDataEntityProperty property : originalType.getProperties()) {
            if (property instanceof EntryProp) {
                for (int i = 0; i < ((EntryProp) property).getDefaultRows(); i++) {
                    data.getDynamicObjectCollection(property.getName()).add(DataStore.newObject(((EntryProp) property)._collectionItemPropertyType));
                }
            }
        }
        String mainOrg = meta.getString("mainOrg");
        if (mainOrg != null) {
            data.set(mainOrg, DataStore.find("bos_org", DataStore.context().get("orgId")));
        }
        return model(data);
    }

    private BillModel model(DynamicObject data) {
        return new BillModel(this, originalType, data);
    }

    /** Calls an event on every plug-in, in the metadata's order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    /** What the platform does at the start of each request. */
    private void request() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(originalType);
        fire(plugin -> plugin.getEntityType(args));
        model.setDataEntityType(args.getNewEntityType() == null ? originalType : args.getNewEntityType());
        controls.values().forEach(Control::clearListeners);
        EventObject e = new EventObject(this);
        fire(plugin -> plugin.registerListener(e));
    }

    private void bind() {
        EventObject e = new EventObject(this);
        fire(plugin -> plugin.beforeBindData(e));
        fire(plugin -> plugin.afterBindData(e));
    }

    /** Opens a new bill with custom parameters (e.g. schemeId). */
    public void openNew(Map<String, String> params) {
        showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        params.forEach(showParameter::setCustomParam);
        model = newModel();
        request();
        EventObject e = new EventObject(this);
        fire(plugin -> plugin.afterCreateNewData(e));
        bind();
    }

    /** Opens a stored bill, or a copy of it (pk cleared, as a new bill). */
    public void open(Object pk, boolean copy) {
        DynamicObject stored = DataStore.find(formId, pk);
        if (stored == null) {
            throw new IllegalArgumentException("no " + formId + " with id " + pk);
        }
        DynamicObject data = stored.copy();
        showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (copy) {
            data.set("id", 0L);
        }
        model = model(data);
        request();
        EventObject e = new EventObject(this);
        fire(copy ? plugin -> plugin.afterCopyData(e) : plugin -> plugin.afterLoadData(e));
        bind();
    }

    /** Edits a field as a user does (focusing the row first when one is given). */
    public void setValue(String key, Object value, int row) {
        request();
        focusRow(key, row);
        model.setValue(key, value, row);
    }

    /** Focuses a row of the entry that holds a field (or of an entry named by its key). */
    public void focusRow(String key, int row) {
        EntryProp entry = model.entryOf(key);
        if (row >= 0) {
            model.focus(entry == null ? key : entry.getName(), row);
        }
    }

    public void addRow(String entry) {
        request();
        model.createNewEntryRow(entry);
    }

    /** Runs an operation: save and submit store the bill; others named in the metadata do nothing more. */
    public void operate(String key) {
        request();
        if (!originalType.getOperations().containsKey(key)) {
            throw new IllegalArgumentException("form " + formId + " has no operation " + key);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(key));
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            log("operation " + key + " cancelled");
            return;
        }
        boolean stores = "save".equals(key) || "submit".equals(key);
        String empty = stores ? emptyMustInput() : null;
        if (empty != null) {
            log("operation " + key + " refused: " + empty);
        } else if (stores) {
            save();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, key, new OperationResult(empty == null));
        fire(plugin -> plugin.afterDoOperation(after));
    }

    /** The first visible must-input field that is empty (an entry field: on a row of its entry), or null. */
    private String emptyMustInput() {
        for (Control control : controls.values()) {
            if (!(control instanceof FieldEdit) || !((FieldEdit) control).isMustInput() || hidden.contains(control.getKey())) {
                continue;
            }
            String key = control.getKey();
            String name = ((FieldEdit) control).getCaption() == null ? key : ((FieldEdit) control).getCaption().getLocaleValue();
            EntryProp entry = model.entryOf(key);
            for (int row = 0; row < (entry == null ? 1 : model.getEntryRowCount(entry.getName())); row++) {
                Object value = entry == null ? model.getValue(key) : model.getValue(key, row);
                if (ObjectUtils.isEmpty(value instanceof String ? ((String) value).trim() : value)) {
                    return "“" + name + "” must be filled in" + (entry == null ? "" : " on row " + (row + 1) + " of " + entry.getName());
                }
            }
        }
        return null;
    }

    private void save() {
        DynamicObject copy = model.getDataEntity().copy();
        DataStore.save(copy);
        model.getDataEntity().set("id", copy.getPkValue());
        log("saved " + formId + " " + copy.getPkValue());
    }

    public void click(String item) {
        request();
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, item);
        for (Control control : controls.values()) {
            if (control instanceof Toolbar) {
                ((Toolbar) control).getItemClickListeners().forEach(plugin -> plugin.beforeItemClick(e));
            }
        }
        if (!e.isCancel() && "bar_close".equals(item)) {
            close();
        }
    }

    /** Clicks the hyperlink of an entry field in a row. */
    public void link(String key, int row) {
        request();
        focusRow(key, row);
        EntryGrid grid = getControl(model.entryOf(key).getName());
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperLinkListeners())) {
            listener.hyperLinkClick(e);
        }
    }

    /** Opens the base data list of a field: its listeners set the filters, then the store is queried. */
    public List<DynamicObject> f7(String key, int row) {
        request();
        focusRow(key, row);
        IDataEntityProperty property = model.getProperty(key);
        String entity = DataStore.baseEntity(property, model.getDataEntity());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entity);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(e);
        }
        List<DynamicObject> rows = new ArrayList<>();
        if (e.isCancel()) {
            log("f7 " + key + ": cancelled");
            return rows;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.add(parameter.getListFilterParameter().getFilter());
        MainEntityType listed = MetadataLoader.get(entity);
        for (String[] usable : new String[][] {{"status", "C"}, {"enable", "1"}}) {
            if (listed != null && listed.getProperty(usable[0]) != null) {
                filters.add(new QFilter(usable[0], "=", usable[1]));
            }
        }
        rows.addAll(DataStore.query(entity, filters.toArray(new QFilter[0])));
        StringBuilder list = new StringBuilder("f7 " + key + " (" + entity + "): " + rows.size() + " rows");
        for (DynamicObject found : rows) {
            list.append("\n  ").append(format(found)).append(' ').append(found.get("name") == null ? "" : found.get("name"));
        }
        log(list.toString());
        return rows;
    }

    /** Answers the open confirm box: confirmCallBack on the plug-in that asked. */
    public void answer(String result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm is open");
        }
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        request();
        listener.getPlugin().confirmCallBack(
                new MessageBoxClosedEvent(this, listener.getCallBackId(), MessageBoxResult.valueOf(result)));
    }

    /** Imports the bills of a JSON file ({"bills": [...]}); importType is new or override. */
    @SuppressWarnings("unchecked")
    public void importFile(String file, String importType) {
        Map<String, Object> content;
        try {
            content = (Map<String, Object>) plain(JSON.parse(
                    new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("import file cannot be read: " + file, e);
        }
        importBills((List<Map<String, Object>>) content.get("bills"), importType);
    }

    /** JSON objects and arrays as plain maps and lists, as the import hands them to the plug-ins. */
    private static Object plain(Object json) {
        if (json instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) json).forEach((key, value) -> map.put((String) key, plain(value)));
            return map;
        }
        if (json instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) json).forEach(item -> list.add(plain(item)));
            return list;
        }
        return json;
    }

    public void importBills(List<Map<String, Object>> bills, String importType) {
        model = newModel();
        request();
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, bills);
        fire(plugin -> plugin.initImportData(init));
        for (int i = 0; i < bills.size(); i++) {
            String name = "import " + (i + 1) + ": ";
            model = newModel();
            Map<String, Object> option = new HashMap<>();
            option.put("importtype", importType);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(model, bills.get(i), option);
            fire(plugin -> plugin.beforeImportData(before));
            if (before.isCancel()) {
                log(name + before.getCancelMessage());
                continue;
            }
            try {
                model.beginInit();
                fill(before.getSourceData());
                model.endInit();
                ImportDataEventArgs after = new ImportDataEventArgs(model);
                if (before.isFireAfterImportData()) {
                    fire(plugin -> plugin.afterImportData(after));
                }
                if (after.isCancel()) {
                    log(name + String.join("; ", after.getCancelMessages()));
                    continue;
                }
                if ("override".equals(importType)) {
                    keepStoredId();
                }
                log(name + "ok");
                save();
            } catch (KDBizException e) {
                log(name + e.getMessage());
            }
        }
    }

    /** Import override: the bill takes the id of the stored bill of the same number (billno, or number for base data). */
    private void keepStoredId() {
        String numberKey = originalType.getProperty("billno") != null ? "billno" : "number";
        if (originalType.getProperty(numberKey) == null || model.getValue(numberKey) == null) {
            return;
        }
        List<DynamicObject> stored = DataStore.query(formId, new QFilter[] {new QFilter(numberKey, "=", model.getValue(numberKey))});
        if (!stored.isEmpty()) {
            model.getDataEntity().set("id", stored.get(0).getPkValue());
        }
    }

    /** Fills a bill's values: the header first (item-class fields read their type from it), then the entries. */
    private void fill(Map<String, Object> bill) {
        for (Map.Entry<String, Object> value : bill.entrySet()) {
            IDataEntityProperty property = originalType.getProperty(value.getKey());
            if (property != null && !(property instanceof EntryProp)) {
                fillValue(value.getKey(), value.getValue(), -1);
            }
        }
        for (Map.Entry<String, Object> value : bill.entrySet()) {
            IDataEntityProperty property = originalType.getProperty(value.getKey());
            if (property instanceof EntryProp && value.getValue() instanceof List) {
                model.deleteEntryData(property.getName());
                for (Object item : (List<?>) value.getValue()) {
                    int row = model.createNewEntryRow(property.getName());
                    for (Map.Entry<?, ?> field : ((Map<?, ?>) item).entrySet()) {
                        if (((EntryProp) property)._collectionItemPropertyType.getProperty((String) field.getKey()) != null) {
                            fillValue((String) field.getKey(), field.getValue(), row);
                        }
                    }
                }
            }
        }
    }

    /** Sets one imported value; a base data value that matches nothing refuses the bill. */
    private void fillValue(String key, Object value, int row) {
        model.setValue(key, value, row);
        String entity = DataStore.baseEntity(model.getProperty(key), model.getDataEntity());
        if (entity != null && value != null && !value.toString().trim().isEmpty() && model.getValue(key, row) == null) {
            Object shown = value instanceof Map && !((Map<?, ?>) value).isEmpty() ? ((Map<?, ?>) value).values().iterator().next() : value;
            throw new KDBizException("field " + key + ": no " + entity + " matches “" + shown + "”");
        }
    }

    /** The form as text: header values, entry rows, hidden fields, must-input, captions, combo items, date limits. */
    public String show() {
        StringBuilder out = new StringBuilder("form " + formId + " (" + showParameter.getStatus() + ")");
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                entries.add(property.getName());
            } else {
                out.append("\n  ").append(property.getName()).append(" = ").append(format(model.getValue(property.getName())));
            }
        }
        for (String entry : entries) {
            out.append("\n  entry ").append(entry).append(": ").append(model.getEntryRowCount(entry)).append(" rows");
            int row = 0;
            for (DynamicObject item : model.getEntryEntity(entry)) {
                out.append("\n    [").append(row++).append(']');
                item.getValues().forEach((key, value) -> out.append(' ').append(key).append('=').append(format(value)));
            }
        }
        List<String> mustInput = new ArrayList<>();
        for (Control control : controls.values()) {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                mustInput.add(control.getKey());
            }
            if (control instanceof FieldEdit && ((FieldEdit) control).getCaption() != null) {
                out.append("\n  caption ").append(control.getKey()).append(": ").append(((FieldEdit) control).getCaption());
            }
            if (control instanceof ComboEdit && !((ComboEdit) control).getComboItems().isEmpty()) {
                List<String> items = new ArrayList<>();
                for (ComboItem item : ((ComboEdit) control).getComboItems()) {
                    items.add(item.getValue());
                }
                out.append("\n  items ").append(control.getKey()).append(": ").append(String.join(", ", items));
            }
            if (control instanceof DateRangeEdit) {
                out.append("\n  range ").append(control.getKey()).append(": ")
                        .append(format(((DateRangeEdit) control).getMinDate())).append(" .. ")
                        .append(format(((DateRangeEdit) control).getMaxDate()));
            }
        }
        out.append("\n  must-input: ").append(String.join(", ", mustInput));
        out.append("\n  hidden: ").append(String.join(", ", hidden));
        return out.toString();
    }

    private static String format(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.get("fbasedataid") != null) {
                return format(object.get("fbasedataid"));
            }
            return object.getPkValue() + (object.get("number") == null ? "" : "(" + object.get("number") + ")");
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(format(item)));
            return items.toString();
        }
        if (value instanceof Date) {
            return DataStore.formatDate((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    public void log(String message) {
        messages.add(message);
    }

    /** What the form has shown so far: notifications, confirms, errors, forms, closing. */
    public List<String> getMessages() {
        return messages;
    }

    public boolean isHidden(String key) {
        return hidden.contains(key);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirm = listener;
        log("confirm [" + listener.getCallBackId() + "]: " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail text and the custom button names are dropped, so only the message and the
        // callback reach the log, whereas the platform shows the detail and the renamed buttons in
        // the box.
        showConfirm(message, options, type, listener);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // No form is opened: only its id, show type and custom parameters are logged, so no
        // plug-in of the shown form runs and no close callback comes back to the caller, as it
        // would on the platform.
        log("form shown: " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType() + " "
                + parameter.getCustomParams());
    }

    /** Nothing is drawn here, so there is nothing to refresh. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void close() {
        // Closing only sets the flag and logs; no closing event reaches the plug-ins, and later
        // actions on this view still run because none of them checks the flag.
        closed = true;
        log("closed");
    }
}
