package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A user activity record (entity wf_hiuseractinst): where a process went after a user node
 * (the last user node, or the start when it was just submitted) and the nodes it passed on the
 * way. It is current until it ends, when the path is handled further or withdrawn.
 */
public interface HiUserActInstEntity extends Entity {

	Long getProinstId();

	/**
	 * This is the user node the path left from; getCurrentActId is the node it reached.
	 */
	String getLastUserNodeActId();

	Long getLastNodeActinstId();

	ILocaleString getLastNodeName();

	String getCurrentActId();

	Long getCurrentActinstId();

	/** The nodes passed, a JSON list of {@link PathJson}. */
	String getPathJson();

	String getEndType();

	/**
	 * This is null while the record is current.
	 */
	Date getEndTime();
}
