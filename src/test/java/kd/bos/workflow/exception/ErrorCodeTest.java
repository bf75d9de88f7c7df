/*
 * Checks that WFErrorCode factories build prefixed codes with message templates, and that
 * WFBizOperationException retries only for whitelisted error-code prefixes. The whitelist can be
 * extended through the wf.retryErrorCodes property, which clear() removes after each test so it
 * does not carry over.
 */
package kd.bos.workflow.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

class ErrorCodeTest {

	@AfterEach
	void clear() {
		System.clearProperty("wf.retryErrorCodes");
	}

	@Test
	void factoriesBuildPrefixedCodesWithTheirTemplates() {
		ErrorCode start = WFErrorCode.engineStartErrored();
		assertEquals("bos.wf.engineState.engineStartErrored", start.getCode());
		assertTrue(start.getMessage().contains("%s"));
		assertEquals("bos.wf.dbQueryErrord", WFErrorCode.dbQueryErrord().getCode());
		// The arguments fill the template in order: "a" for the location, "b" for the message.
		assertEquals("DB Query Error occurs on a, msg is b",
				new WFEngineException(WFErrorCode.dbQueryErrord(), new Object[] { "a", "b" }).getMessage());
	}

	private static boolean retried(String code) {
		// Wraps a business exception carrying the given code, so needsRetry decides by that code.
		return new WFBizOperationException(new KDBizException(new ErrorCode(code, "x")),
				WFErrorCode.businessBizOperationError(), "x").needsRetry();
	}

	@Test
	void bizOperationRetriesOnlyWhitelistedCodePrefixes() {
		assertTrue(retried("datamutex_lock"));
		assertTrue(retried("writeback_datamutex"));
		assertFalse(retried("bos.other"));
		System.setProperty("wf.retryErrorCodes", "bos.other,bos.more");
		// "bos.other.x" now counts as retryable because it starts with the added prefix
		// "bos.other".
		assertTrue(retried("bos.other.x"));
		// With no cause there is no code to match, so no retry.
		assertFalse(new WFBizOperationException(null, WFErrorCode.businessBizOperationError(), "x").needsRetry());
	}
}
