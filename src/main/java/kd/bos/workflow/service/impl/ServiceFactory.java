/*
 * Resolves a service name to an implementation class name through a fixed static table, then asks
 * TypesContainer for the singleton instance of that class. The typed overload builds the name from
 * the interface's simple name, so a lookup works only when that simple name equals a table key. An
 * unknown name raises a RuntimeException that carries a localized message.
 */
package kd.bos.workflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务的统一获取工厂
 */
public class ServiceFactory {

    /**
     * Keys are service simple names and values are fully qualified implementation class names.
     * "MessageArchiveService" and "ArchiveService" both point at the same class name. The static
     * block fills the table once, and it is only read afterwards.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();
    static {
        serviceMap.put("WorkflowService", "kd.bos.workflow.service.impl.WorkflowServiceImpl");
        serviceMap.put("MessageCenterService", "kd.bos.workflow.message.service.impl.MessageCenterServiceImpl");
        serviceMap.put("WorkflowUserService", "kd.bos.workflow.service.impl.WorkflowUserServiceImpl");
        serviceMap.put("MessageQuantitySummaryServcie", "kd.bos.workflow.engine.msg.quantitysum.impl.MessageQuantitySummaryServcieImpl");
        serviceMap.put("MessageArchiveService", "kd.bos.message.archive.service.impl.MessageArchiveServiceImpl");
        serviceMap.put("ArchiveService", "kd.bos.message.archive.service.impl.MessageArchiveServiceImpl");
        serviceMap.put("ArchiveFormService", "kd.bos.workflow.service.archive.ArchiveFormServiceImpl");
        serviceMap.put("WorkflowFormService", "kd.bos.workflow.form.operate.WorkflowFormServiceImpl");
        serviceMap.put("WorkflowDevopsService", "kd.bos.workflow.engine.impl.WorkflowDevopsServiceImpl");
        serviceMap.put("RunTimeLog", "kd.bos.workflow.engine.impl.log.RunTimeLog");
        serviceMap.put("SeparateStorageFormService", "kd.bos.workflow.service.separatestorage.SeparateStorageFormServiceImpl");
        serviceMap.put("DynamicFieldsService", "kd.bos.workflow.message.service.impl.DynamicFieldsServiceImpl");
    }

    /**
     * The cast is unchecked because the instance comes back as Object. If the registered class
     * does not implement clazz, the ClassCastException appears at the caller's assignment, not
     * here. For example, getService(WorkflowService.class) looks up the key "WorkflowService".
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {

        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_1", "bos-wf-engine", new Object[0]), serviceName));
        }

        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
