package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in host: the data model of an open form, built from its metadata. Every setValue outside
 * beginInit/endInit fires propertyChanged on the form's plug-ins; adding rows fires afterAddRow. Formula fields
 * follow the fields they sum.
 */
public class BillModel implements IBillModel {
    private final FormView view;
    private MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> focus = new HashMap<>();
    private int init;

    public BillModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    /** A plug-in's getEntityType may give the form another type for a request; the data stay. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    /** The entry that holds a field, or null for a header field. */
    public EntryProp entryOf(String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property)._collectionItemPropertyType.getProperty(key) != null) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = type.getProperty(key);
        EntryProp entry = entryOf(key);
        return property != null || entry == null ? property : entry._collectionItemPropertyType.getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        EntryProp entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp entry = entryOf(key);
        DynamicObject target = data;
        DynamicProperty property = type.getProperty(key);
        if (entry != null) {
            row = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
            target = getEntryEntity(entry.getName()).get(row);
            property = entry._collectionItemPropertyType.getProperty(key);
        } else if (property == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        Object oldValue = target.get(key);
        Object newValue = DataStore.toValue(property, value, DataStore.baseEntity(property, data));
        target.set(key, newValue);
        sumFormulas(key, target, row);
        if (init == 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(entry == null ? 0 : row, oldValue, newValue)});
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    /** A formula field (metadata "formulas": field -> the fields it sums) takes its row's sum when one of them is set. */
    private void sumFormulas(String key, DynamicObject target, int row) {
        JSONObject formulas = MetadataLoader.raw(type.getName()).getJSONObject("formulas");
        for (String formula : formulas == null ? Collections.<String>emptySet() : formulas.keySet()) {
            List<String> summands = formulas.getJSONArray(formula).toJavaList(String.class);
            if (summands.contains(key)) {
                BigDecimal sum = BigDecimal.ZERO;
                for (String summand : summands) {
                    sum = sum.add(target.getBigDecimal(summand));
                }
                setValue(formula, sum, row);
            }
        }
    }

    public void focus(String entry, int row) {
        focus.put(entry, row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return focus.getOrDefault(entry, 0);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        EntryProp property = (EntryProp) type.getProperty(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(DataStore.newObject(property._collectionItemPropertyType));
            added[i] = rows.size() - 1;
        }
        if (count > 0) {
            focus(entry, added[count - 1]);
        }
        if (init == 0) {
            view.fire(plugin -> plugin.afterAddRow(new AfterAddRowEventArgs(property)));
        }
        return added;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        focus(entry, 0);
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entry).remove(sorted[i]);
        }
        focus(entry, 0);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return (DynamicObjectCollection) data.get(entry);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The stand-in keeps no changed flag: nothing here asks whether the data changed. */
    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
