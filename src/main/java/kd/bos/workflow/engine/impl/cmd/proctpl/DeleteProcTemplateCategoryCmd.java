/*
 * Deletes a process template category, or, when not confirmed, only checks whether it can be
 * deleted. The category and its direct children are collected into one filter. That filter is
 * applied either to the category table (delete) or to the template table (check). A null result
 * means the delete was done or no template blocks it; a string is the message to show.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

public class DeleteProcTemplateCategoryCmd implements Command<String> {

    private Long categoryId;
    /*
     * confirm=false: 仅检查待删除的分类（或其子分类）下是否有流程模板，有的话给出提示
     * confirm=true: 级联删除分类（或其子分类）
     */
    private boolean confirm;

    /**
     * @param categoryId 流程分类ID
     * @param confirm    是否确认删除该分类以及其子分类（如果有的话）；true：确认删除；false：只检查
     */
    public DeleteProcTemplateCategoryCmd(Long categoryId, boolean confirm) {
        this.categoryId = categoryId;
        this.confirm = confirm;
    }

    @Override
    public String execute(CommandContext commandContext) {
        QFilter categoryFilter = null;
        QFilter[] filters = new QFilter[]{new QFilter("parent", "=", this.categoryId)};
        // The same ID set is matched against "id" when deleting categories, but against the
        // templates' "category" field when counting templates that sit in those categories.
        String field = this.confirm ? "id" : "category";
        ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
        // Only categories whose parent is this category are included, so grandchildren are neither
        // checked nor deleted.
        List<ProcTemplateCategoryEntity> childrenCategories = categoryManager.findByQueryFilters(filters, "id", null);
        // 判断是否有子分类
        if (!childrenCategories.isEmpty()) {
            // 有子分类时，连同直接子分类一起处理
            Set<Long> ids = new HashSet<>(childrenCategories.size() + 1);
            ids.add(this.categoryId);
            for (ProcTemplateCategoryEntity category : childrenCategories) {
                ids.add(category.getId());
            }
            categoryFilter = new QFilter(field, "in", ids);
        } else {
            // 只处理自身
            categoryFilter = new QFilter(field, "=", this.categoryId);
        }
        if (this.confirm) {
            confirmDelete(categoryManager, categoryFilter);
            return null;
        }
        return verifyCanDelete(commandContext, categoryFilter);
    }

    /**
     * 确认删除流程分类（包括其下的子分类）
     */
    private void confirmDelete(ProcTemplateCategoryEntityManager categoryManager, QFilter categoryFilter) {
        categoryManager.deleteByFilters(new QFilter[]{categoryFilter});
    }

    private String verifyCanDelete(CommandContext commandContext, QFilter categoryFilter) {
        ProcTemplateEntityManager templateManager = commandContext.getProcTemplateEntityManager();
        // Any single template in the category or a direct child is enough to return the refusal
        // message instead of null.
        long count = templateManager.countByFilter("id", new QFilter[]{categoryFilter}, false);
        if (count > 0L) {
            // 该分类下存在流程模板，不能随意删除
            return ResManager.loadKDString("该分类下存在审批流或业务流流程模板，不允许删除。", "DeleteProcTemplateCategoryCmd_1", "bos-wf-engine", new Object[0]);
        }
        return null;
    }

}
