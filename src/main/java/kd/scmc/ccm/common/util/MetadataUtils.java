/*
 * Looks up an operation's display name in an entity's metadata and falls back to the operation key
 * itself when the entity or the name is missing.
 */
package kd.scmc.ccm.common.util;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具
 */
public class MetadataUtils {

    /**
     * 实体元数据中操作的名称
     *
     * @param entityKey 实体标识
     * @param opKey     操作标识
     * @return 操作名称；实体或操作不存在时返回操作标识
     */
    public static String getOpDisplayName(String entityKey, String opKey) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        String name = entityType == null ? null : entityType.getOperations().get(opKey);
        return name == null ? opKey : name;
    }
}
