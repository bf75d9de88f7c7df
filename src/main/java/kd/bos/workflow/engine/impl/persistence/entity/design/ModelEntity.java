package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.repository.Model;

/**
 * A process model (entity wf_model); its graph JSON is the resource of its BPMN XML id.
 */
public interface ModelEntity extends Model, Entity {

	void setName(ILocaleString name);

	void setBusinessId(String businessId);

	void setType(String type);

	/**
	 * Primitive long ids, unlike the boxed Long ids elsewhere, so these setters never take null.
	 */
	void setCreatorId(long creatorId);

	void setModifierId(long modifierId);

	void setOrgUnitId(long orgUnitId);

	void setEntraBillId(String entraBillId);

	void setEntraBill(String entraBill);

	void setApplicationId(String applicationId);

	void setCreateDate(Date createDate);

	/**
	 * 0 means the model has no BPMN XML resource; hasBPMNXMLID tests for that.
	 */
	Long getBPMNXMLID();

	void setBPMNXMLID(Long resourceId);
}
