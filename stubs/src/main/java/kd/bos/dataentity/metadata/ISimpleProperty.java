/* Stand-in for the platform's kd.bos.dataentity.metadata.ISimpleProperty: a property holding one
 * plain value. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
