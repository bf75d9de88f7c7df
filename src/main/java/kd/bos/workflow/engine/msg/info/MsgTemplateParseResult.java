package kd.bos.workflow.engine.msg.info;

/**
 * A message template with its expressions replaced by their values.
 */
public class MsgTemplateParseResult {
	/**
	 * Set only by the constructor.
	 */
	private final String parsedContent;

	public MsgTemplateParseResult(String parsedContent) {
		this.parsedContent = parsedContent;
	}

	public String getParsedContent() {
		return parsedContent;
	}
}
