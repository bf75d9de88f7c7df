/* Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: a named type of data
 * entities with its properties. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
