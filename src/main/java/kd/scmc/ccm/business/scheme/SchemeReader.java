/*
 * Loads one scheme by id from the platform cache, selecting only the listed fields. It wraps the
 * result in a CreditScheme, or gives null when no scheme matches.
 */
package kd.scmc.ccm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 读取信控方案
 */
public class SchemeReader {

    /**
     * @param schemeId 方案 id
     * @return 信控方案；不存在时为 null
     */
    public CreditScheme getScheme(long schemeId) {
        DynamicObject rawScheme = BusinessDataServiceHelper.loadSingleFromCache("ccm_scheme",
                "id,number,name,checktype,currency,dimension", new QFilter[]{new QFilter("id", "=", schemeId)});
        return rawScheme == null ? null : new CreditScheme(rawScheme);
    }
}
