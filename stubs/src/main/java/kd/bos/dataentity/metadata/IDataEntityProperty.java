/* Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of an
 * entity type, kept in the column named by its alias. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    /** The Java type of the property's values. */
    Class<?> getPropertyType();
}
