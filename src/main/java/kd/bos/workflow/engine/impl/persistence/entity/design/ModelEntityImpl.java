/*
 * Backs every model property with one key of a wf_model DynamicObject, so each getter and setter
 * reads or writes that key directly, with no caching. The constructor gives a new object, but
 * AbstractEntityManager.create calls it and then setDynamicObject, so a model the manager loads or
 * makes wraps the manager's object instead. The has-checks treat an id of 0 as no resource.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * A model made with new starts as a new wf_model object, to be inserted by its manager.
 */
public class ModelEntityImpl extends AbstractEntity implements ModelEntity {

	public ModelEntityImpl() {
		// Replaced by setDynamicObject whenever the manager creates the entity; it stays only for
		// a model made directly with new.
		dynamicObject = BusinessDataServiceHelper.newDynamicObject("wf_model");
	}

	@Override
	public void setName(String name) {
		// Writes into the name's existing ILocaleString through setLocaleValue, whereas the
		// overload below stores a whole new ILocaleString in its place.
		dynamicObject.getLocaleString("name").setLocaleValue(name);
	}

	@Override
	public void setName(ILocaleString name) {
		dynamicObject.set("name", name);
	}

	@Override
	public String getKey() {
		return dynamicObject.getString("key");
	}

	@Override
	public void setKey(String key) {
		dynamicObject.set("key", key);
	}

	@Override
	public Long getCategory() {
		return dynamicObject.getLong("category");
	}

	@Override
	public void setCategory(Long category) {
		dynamicObject.set("category", category);
	}

	@Override
	public Date getModifyDate() {
		return dynamicObject.getDate("modifyDate");
	}

	@Override
	public String getVersion() {
		return dynamicObject.getString("version");
	}

	@Override
	public void setVersion(String version) {
		dynamicObject.set("version", version);
	}

	@Override
	public Long getDeploymentId() {
		return dynamicObject.getLong("deploymentId");
	}

	@Override
	public void setDeploymentId(Long deploymentId) {
		dynamicObject.set("deploymentId", deploymentId);
	}

	@Override
	public boolean hasBPMNXMLID() {
		// Example: a bpmnxmlid of 0 gives false and any other id gives true; ModelEntity finds the
		// graph JSON through this id.
		return getBPMNXMLID() != 0L;
	}

	@Override
	public boolean hasPNGID() {
		// Reads the pngid key directly; this class has no getter or setter for it.
		return dynamicObject.getLong("pngid") != 0L;
	}

	@Override
	public void setParentprocid(Long parentprocid) {
		dynamicObject.set("parentprocid", parentprocid);
	}

	@Override
	public Long getParentprocid() {
		return dynamicObject.getLong("parentprocid");
	}

	@Override
	public void setBusinessId(String businessId) {
		dynamicObject.set("businessId", businessId);
	}

	@Override
	public void setType(String type) {
		dynamicObject.set("type", type);
	}

	@Override
	public void setCreatorId(long creatorId) {
		dynamicObject.set("creatorId", creatorId);
	}

	@Override
	public void setModifierId(long modifierId) {
		dynamicObject.set("modifierId", modifierId);
	}

	@Override
	public void setOrgUnitId(long orgUnitId) {
		dynamicObject.set("orgUnitId", orgUnitId);
	}

	@Override
	public void setEntraBillId(String entraBillId) {
		dynamicObject.set("entraBillId", entraBillId);
	}

	@Override
	public void setEntraBill(String entraBill) {
		dynamicObject.set("entraBill", entraBill);
	}

	@Override
	public void setApplicationId(String applicationId) {
		dynamicObject.set("applicationId", applicationId);
	}

	@Override
	public void setCreateDate(Date createDate) {
		dynamicObject.set("createDate", createDate);
	}

	@Override
	public Long getBPMNXMLID() {
		return dynamicObject.getLong("bpmnxmlid");
	}

	@Override
	public void setBPMNXMLID(Long resourceId) {
		dynamicObject.set("bpmnxmlid", resourceId);
	}
}
