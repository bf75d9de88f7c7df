package kd.bos.workflow.engine.task;

import java.util.List;
import java.util.Map;

/**
 * A message-centre list request: whose tasks (userId), the page (start, limit), the list fields to
 * return, the saved filter scheme's id, and the sort (field to "asc" or "desc").
 */
public class MessageCenterParams {

	private Long userId;
	private int start;
	private int limit;
	private List<String> listFields;
	/**
	 * The id of the saved filter scheme, held as text.
	 */
	private String scheme;
	/**
	 * Maps each sort field to "asc" or "desc". Its iteration order is whatever the map given here
	 * keeps.
	 */
	private Map<String, String> orderByFields;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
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

	public List<String> getListFields() {
		return listFields;
	}

	public void setListFields(List<String> listFields) {
		this.listFields = listFields;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public Map<String, String> getOrderByFields() {
		return orderByFields;
	}

	public void setOrderByFields(Map<String, String> orderByFields) {
		this.orderByFields = orderByFields;
	}
}
