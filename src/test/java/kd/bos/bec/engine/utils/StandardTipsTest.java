/*
 * Checks StandardTips against a FormView that records notifications and shown forms. Row-selection
 * checks add tips, and a batch result with no failures becomes one success notification. A batch
 * result with failures and a link opens the wf_batchstandardtips form modally, with title, body
 * and link configuration passed as custom parameters.
 */
package kd.bos.bec.engine.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;

class StandardTipsTest {

	@Test
	void tipsShowAsNotificationsOrAsTheBatchResultForm() {
		FormView view = new FormView();
		StandardTips tips = StandardTips.view(view);
		// Selecting 0 rows yields the not-selected tip and selecting 3 rows yields the multi-row
		// tip for 3.
		tips.selectMultiRow(0);
		tips.selectMultiRow(3);
		// One success and no failures produce only a notification.
		tips.batchOptionMsg("audit", Arrays.asList("A1"), Collections.emptyList());
		assertEquals(Arrays.asList("tip:" + StandardTips.notSelectRowTips(), "tip:" + StandardTips.selectMultiRowTips(3),
				"success:audit\u6210\u529f\u3002"), view.getNotifications());

		FormShowParameter link = new FormShowParameter();
		link.setFormId("wf_task");
		// Two successes and one failure open the form instead. The title counts 3 rows, 2
		// succeeded and 1 failed, and the body joins the successful ids with </br>.
		tips.batchOptionMsg("audit", Arrays.asList("A1", "A2"), Arrays.asList("B1"), link);
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("wf_batchstandardtips", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		assertEquals("\u51713\u6761\u6570\u636e\uff0caudit\u6210\u529f2\u6761\uff0c\u5931\u8d251\u6761", shown.getCustomParam("title"));
		assertTrue(((String) shown.getCustomParam("body")).contains("A1</br>A2</br>"));
		assertTrue(((String) shown.getCustomParam("parameterConfig")).contains("wf_task"));
	}
}
