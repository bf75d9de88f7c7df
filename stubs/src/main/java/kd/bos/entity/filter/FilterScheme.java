/* Stand-in for the platform's kd.bos.entity.filter.FilterScheme: a filter saved for a form (a row
 * of bas_filterscheme): the form's id and the condition as JSON (see FilterCondition). */
package kd.bos.entity.filter;

public class FilterScheme {
    private final String formId;
    private final String filterCondition;

    public FilterScheme(String formId, String filterCondition) {
        this.formId = formId;
        this.filterCondition = filterCondition;
    }

    public String getFormId() {
        return formId;
    }

    public String getFilterCondition() {
        return filterCondition;
    }
}
