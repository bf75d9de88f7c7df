package kd.bos.workflow.engine.impl.cmd.task.dataquery.params;

/**
 * What a process or task list query asks for: the list (queryType), whose rows (userId), the main
 * entity's fields, filters and order, and the page (start, limit).
 */
public class EntityQueryParams {

	private String queryType;
	private Long userId;
	/**
	 * The main entity's fields, filters and order.
	 */
	private MainEntityQueryParams mainEntityQueryParams;
	private String endType;
	/**
	 * start is the offset of the first row, and limit is the number of rows on the page.
	 */
	private int start;
	private int limit;

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public MainEntityQueryParams getMainEntityQueryParams() {
		return mainEntityQueryParams;
	}

	public void setMainEntityQueryParams(MainEntityQueryParams mainEntityQueryParams) {
		this.mainEntityQueryParams = mainEntityQueryParams;
	}

	/** The client the list is shown on ("pc" or "mobile"). */
	public void setEndType(String endType) {
		this.endType = endType;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
