/* Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type
 * of DynamicObjects: its name, its table (alias), the database route it lives in and its
 * properties, the first of which is the primary key. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final String dbRouteKey;
    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name, String alias, String dbRouteKey, List<? extends IDataEntityProperty> properties) {
        this.name = name;
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.properties = new DataEntityPropertyCollection(properties);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table. */
    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, without regard to case, or null. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) properties.get(0);
    }
}
