/*
 * Tests how workflow entities are written and read back, using comments as the entity. A
 * RecordingListener on the engine's event dispatcher records the type of each entity event about a
 * comment. The tests check four things. An inserted comment is readable through its manager, the
 * query service, the business data loader and raw SQL on its base and _L tables, and update and
 * delete change those rows. Writes made in a command are rolled back when it throws, though the
 * create event was already dispatched. Manager finders honour filters, selected fields and order,
 * and a batch delete takes every id.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.testing.EngineTestSupport;

class EntityRoundTripTest {
	/**
	 * Filled by RecordingListener, in the order the dispatcher sends events.
	 */
	private final List<String> events = new ArrayList<>();

	@BeforeEach
	void start() {
		EngineTestSupport.startFreshEngine();
		// Registered after the fresh engine starts, so each test sees only its own events.
		ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getEventDispatcher()
				.addEventListener(new RecordingListener(events));
	}

	static CommentEntity newComment(CommentEntityManager manager, long taskId, String type) {
		CommentEntity comment = manager.create();
		comment.getDynamicObject().set("taskId", taskId);
		comment.getDynamicObject().set("BUSINESSKEY", "bill-1");
		comment.getDynamicObject().set("type", type);
		comment.getDynamicObject().set("resultNumber", "consent");
		// A fixed time with milliseconds checks that createDate round-trips to the millisecond.
		comment.getDynamicObject().set("createDate", new Date(1_700_000_000_123L));
		// A multilingual message with zh_CN and en_US texts, stored in the _L table per locale.
		LocaleString message = new LocaleString("zh_CN", "同意");
		message.setItem("en_US", "Agreed");
		comment.getDynamicObject().set("message", message);
		manager.insert(comment);
		return comment;
	}

	private static String column(String sql, Object id) {
		// Gives column v of the first row, or null when no row matches, which the delete checks
		// rely on.
		try (DataSet ds = DB.queryDataSet("test", DBRoute.workflow, sql, new Object[] { id })) {
			return ds.hasNext() ? ds.next().getString("v") : null;
		}
	}

	@Test
	void anInsertedCommentReadsBackEveryWayAndUpdateAndDeleteChangeItsRows() {
		Long id = EngineTestSupport.run(ctx -> newComment(ctx.getCommentEntityManager(), 11L, "approve").getId());
		assertTrue(id > 0);
		// Insert dispatches exactly one ENTITY_CREATED.
		assertEquals(Arrays.asList("ENTITY_CREATED"), events);

		CommentEntity found = EngineTestSupport.run(ctx -> ctx.getCommentEntityManager().findById(id));
		assertEquals(Long.valueOf(11L), found.getTaskId());
		assertEquals("approve", found.getType());
		assertEquals("consent", found.getResultNumber());
		assertEquals(new Date(1_700_000_000_123L), found.getCreateDate());
		assertEquals("Agreed", found.getDynamicObject().getLocaleString("message").getItem("en_US"));

		DynamicObjectCollection rows = QueryServiceHelper.query("wf_hicomment", "id, taskid taskId, message",
				new QFilter[] { new QFilter("businessKey", "=", "bill-1").and("type", "in", Arrays.asList("approve", "x")) });
		assertEquals(1, rows.size());
		assertEquals(11L, rows.get(0).getLong("taskId"));
		// The multilingual message read through the query service as a plain string gives the
		// zh_CN text here.
		assertEquals("同意", rows.get(0).getString("message"));

		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id, "wf_hicomment");
		assertEquals("bill-1", loaded.getString("businessKey"));
		assertEquals("同意", loaded.getLocaleString("message").getItem("zh_CN"));

		// The base table holds the task id, and the _L table holds one message row per locale.
		assertEquals("11", column("SELECT FTASKID v FROM t_wf_hicomment WHERE FID = ?", id));
		assertEquals("Agreed", column("SELECT FMESSAGE v FROM t_wf_hicomment_L WHERE FID = ? AND FLOCALEID = 'en_US'", id));

		EngineTestSupport.run(ctx -> {
			CommentEntityManager manager = ctx.getCommentEntityManager();
			CommentEntity comment = manager.findByTaskIds(Collections.singletonList(11L)).get(0);
			comment.getDynamicObject().set("type", "reject");
			comment.getDynamicObject().getLocaleString("message").setItem("en_US", "Rejected");
			manager.update(comment);
			return null;
		});
		assertEquals("reject", column("SELECT FTYPE v FROM t_wf_hicomment WHERE FID = ?", id));
		// Only the changed type is expected to differ; resultNumber keeps its inserted value.
		assertEquals("consent", column("SELECT FRESULTNUMBER v FROM t_wf_hicomment WHERE FID = ?", id));
		assertEquals("Rejected", column("SELECT FMESSAGE v FROM t_wf_hicomment_L WHERE FID = ? AND FLOCALEID = 'en_US'", id));

		EngineTestSupport.run(ctx -> {
			CommentEntityManager manager = ctx.getCommentEntityManager();
			manager.delete(manager.findById(id));
			return null;
		});
		assertNull(column("SELECT FTYPE v FROM t_wf_hicomment WHERE FID = ?", id));
		// Deleting the comment also removes its _L rows.
		assertNull(column("SELECT FMESSAGE v FROM t_wf_hicomment_L WHERE FID = ?", id));
		assertEquals(Arrays.asList("ENTITY_CREATED", "ENTITY_UPDATED", "ENTITY_DELETED"), events);
	}

	@Test
	void entityWritesRollBackWithTheirCommand() {
		// The comment is inserted, then the command fails.
		assertThrows(IllegalStateException.class, () -> EngineTestSupport.run(ctx -> {
			newComment(ctx.getCommentEntityManager(), 12L, "approve");
			throw new IllegalStateException("fails");
		}));
		// The create event was still dispatched before the rollback.
		assertEquals(Arrays.asList("ENTITY_CREATED"), events);
		// The rolled-back comment is not found afterwards.
		assertTrue(EngineTestSupport.run(ctx -> ctx.getCommentEntityManager().findByTaskIds(Arrays.asList(12L))).isEmpty());
	}

	@Test
	void managersFindByFiltersInTheirOrderAndBatchDeletesTakeEveryId() {
		List<Long> ids = EngineTestSupport.run(ctx -> {
			CommentEntityManager m = ctx.getCommentEntityManager();
			return Arrays.asList(newComment(m, 1L, "a").getId(), newComment(m, 2L, "b").getId(), newComment(m, 3L, null).getId());
		});
		List<Long> found = EngineTestSupport.run(ctx -> {
			CommentEntityManager m = ctx.getCommentEntityManager();
			List<Long> taskIds = new ArrayList<>();
			// an empty "in" finds nothing, as GetActInstInfoCmd expects of a process without tasks
			taskIds.add((long) m.findByQueryBuilder(m.createQueryBuilder().addFilter("taskId", "in", new ArrayList<>())).size());
			// Over comments (1,a), (2,b), (3,null): taskId>=2 with null type finds 3; taskId=1 or
			// type b finds 2 and 1 in descending order; type not b and like a% finds 1. With 0
			// before and the exist result after, this gives [0, 3, 2, 1, 1, 1].
			for (QFilter f : Arrays.asList(new QFilter("taskId", ">=", 2L).and("type", "is null", null),
					new QFilter("taskId", "=", 1L).or(new QFilter("type", "=", "b")),
					new QFilter("type", "not in", new String[] { "b" }).and(new QFilter("type", "like", "a%")))) {
				// Selects only taskId and orders by taskId descending.
				for (CommentEntity c : m.findByQueryFilters(new QFilter[] { f }, "taskId", "taskId desc")) {
					taskIds.add(c.getTaskId());
				}
			}
			// Comments other than task 1 exist, so this adds 1.
			taskIds.add(m.exist(new QFilter[] { new QFilter("taskId", "!=", 1L) }) ? 1L : 0L);
			return taskIds;
		});
		assertEquals(Arrays.asList(0L, 3L, 2L, 1L, 1L, 1L), found);
		EngineTestSupport.run(ctx -> {
			// Three ids are passed with 2 as the third argument, and afterwards no comment row is
			// left.
			WfDBUtils.executeBatchDeleteByIn("DELETE FROM t_wf_hicomment WHERE FID in ( ? ) ;", new ArrayList<>(ids), 2, true);
			return null;
		});
		assertEquals(0, QueryServiceHelper.query("wf_hicomment", "id", null).size());
	}

	/** Records the type of each entity event about a comment. */
	static class RecordingListener implements ActivitiEventListener {
		private final List<String> events;

		RecordingListener(List<String> events) {
			this.events = events;
		}

		@Override
		public void onEvent(ActivitiEvent event) {
			// Every event is cast to ActivitiEntityEvent, and only those whose entity is a
			// CommentEntity are recorded, by type name.
			if (((ActivitiEntityEvent) event).getEntity() instanceof CommentEntity) {
				events.add(event.getType().name());
			}
		}

		@Override
		public boolean isFailOnException() {
			// Returning true asks the dispatcher to fail rather than ignore an exception from this
			// listener.
			return true;
		}
	}
}
