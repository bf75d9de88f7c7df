/*
 * Checks that the DYNPARTICIPANTRESULT step's description is a format template whose two %s slots
 * String.format fills in order with the given arguments.
 */
package kd.bos.workflow.engine.impl.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ParticipantParseProcessTest {

	@Test
	void eachStepGivesItsTemplateForTheCallerToFormat() {
		assertEquals("\u6700\u7ec8\u8ba1\u7b97\u7ed3\u679c\uff1a\u3010\u5ba1\u6279\u3011\u8282\u70b9\u7684\u53c2\u4e0e\u4eba\u4e3a\u5f20\u4e09\u3002",
				String.format(ParticipantParseProcess.DYNPARTICIPANTRESULT.getDesc(), "\u5ba1\u6279", "\u5f20\u4e09"));
	}
}
