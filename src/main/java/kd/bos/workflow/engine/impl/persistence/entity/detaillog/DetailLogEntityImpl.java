package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class DetailLogEntityImpl extends AbstractEntity implements DetailLogEntity {
}
