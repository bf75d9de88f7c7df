/* Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an
 * entity type, kept in the column named by its alias. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    /** The group of the split table ("<table>_<group>") the property is kept in; blank for the table itself. */
    String getTableGroup();

    /** The Java type of the property's values. */
    Class<?> getPropertyType();
}
