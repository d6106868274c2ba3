/*
 * Turns one raw imported or API field value into a Map the import code can resolve. A fastjson
 * JSONObject is first re-parsed into a plain Map, and any Map then gets an importprop entry naming
 * the first of id, number or name whose value is non-null. A JSONArray or ArrayList is wrapped
 * under the key sourceData. Any other value, null included, gives null.
 */
package kd.scmc.ccm.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 引入（导入、API）数据的工具
 */
public class BillImportHelper {

    /**
     * 把引入的原始值整理成 Map：
     * 基础资料值（Map）加上 importprop（按 id、number、name 的顺序取第一个有值的属性名）；
     * 列表（JSONArray、ArrayList）放在 sourceData 下；其他值返回 null
     *
     * @param sourceData 引入的原始值
     * @return 整理后的 Map
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<?, ?> format4ImportAndApi(Object sourceData) {
        if (sourceData instanceof JSONObject) {
            // JSONObject is itself a Map, so this step must come before the Map check; importprop
            // is then written on the re-parsed Map, not on the caller's JSONObject.
            sourceData = SerializationUtils.fromJsonString(sourceData.toString(), Map.class);
        }
        if (sourceData instanceof Map) {
            Map<String, String> propMap = (Map) sourceData;
            // A key that is present but maps to null counts as absent, so {id: null, number:
            // "C01"} gets importprop "number". When none of the three has a value, no importprop
            // is added.
            if (propMap.get("id") != null) {
                propMap.put("importprop", "id");
            } else if (propMap.get("number") != null) {
                propMap.put("importprop", "number");
            } else if (propMap.get("name") != null) {
                propMap.put("importprop", "name");
            }
            return (Map) sourceData;
        } else if (sourceData instanceof JSONArray) {
            List list = new ArrayList(((JSONArray) sourceData).size());
            Map<String, Object> propMap = new HashMap(((JSONArray) sourceData).size());
            JSONArray Ids = (JSONArray) sourceData;
            for (int i = 0; i < Ids.size(); i++) {
                Object item = Ids.toArray()[i];
                list.add(item);
            }
            propMap.put("sourceData", list);
            return propMap;
        } else if (sourceData instanceof ArrayList) {
            Map<String, Object> propMap = new HashMap<>(((ArrayList) sourceData).size());
            // The list goes in as the same instance; only the JSONArray branch copies its
            // elements.
            propMap.put("sourceData", sourceData);
            return propMap;
        }
        return null;
    }
}
