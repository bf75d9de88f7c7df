/*
 * Defines the contract for a stored workflow model record: its key, name, category, version and
 * parent, its deployment link, and whether BPMN XML and diagram resources are attached; id and
 * both dates are read-only here.
 */
package kd.bos.workflow.engine.repository;

import java.util.Date;

/**
 * 工作流模型（表）对应的实体接口
 */
public interface Model {
    Long getId();

    void setName(String name);

    String getKey();

    void setKey(String key);

    Long getCategory();

    void setCategory(Long category);

    Date getCreateDate();

    Date getModifyDate();

    String getVersion();

    void setVersion(String version);

    Long  getDeploymentId();

    void setDeploymentId(Long  deploymentId);

    /** 是否有BPMN XML ID */
    boolean hasBPMNXMLID();
    /** 是否有流程图ID */
    boolean hasPNGID();

    /** 父ID */
    void setParentprocid(Long parentprocid);

    /** 父ID */
    Long getParentprocid();
}
