/* Stand-in for the host ERP platform (kd.bos): base-data visibility. A row is visible to an org when its creating
   org (createorg / org / useorg) is that org, one of its ancestors (bos_org.parent), or empty. */
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String orgProp = null;
        for (String name : new String[]{"createorg", "org", "useorg"}) {
            if (type.getProperty(name) instanceof BasedataProp) {
                orgProp = name;
                break;
            }
        }
        if (orgProp == null || orgId == null) {
            // 不分组织控制：全部可见
            return new QFilter(type.getPrimaryKey().getName(), "not in", Collections.emptySet());
        }
        Set<Long> orgs = new LinkedHashSet<>();
        orgs.add(0L);
        orgs.addAll(DataStore.ancestors("bos_org", orgId));
        return new QFilter(orgProp, "in", orgs);
    }
}
