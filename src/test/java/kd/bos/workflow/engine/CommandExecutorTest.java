/*
 * Checks how the engine's command executor ends a command. When the command returns, its database
 * work is committed and its close listeners run closing and then closed. When it throws, the work
 * is rolled back and only closeFailure runs. A nested command configured as requires-new keeps its
 * own work even when its outer command fails. Each test starts a fresh engine and creates a probe
 * table. The listener from listen appends each callback to calls, and closed also appends the row
 * count it sees.
 */
package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.testing.EngineTestSupport;

class CommandExecutorTest {
	/**
	 * Holds the callback names in the order they fire. JUnit makes a new instance for each test by
	 * default, so every test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<>();

	@BeforeEach
	void startEngine() {
		EngineTestSupport.startFreshEngine();
		// The tests count rows in this table after their commands end, so it must exist before any
		// command inserts into it.
		DB.execute(DBRoute.workflow, "CREATE TABLE t_cmd_probe (fid BIGINT)");
	}

	private static int rows() {
		// Returns the first column of the count row, or 0 if the query yields no row.
		return DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_cmd_probe", rs -> rs.next() ? rs.getInt(1) : 0);
	}

	private void listen(CommandContext commandContext) {
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("probe") {
			@Override
			public void closing(CommandContext c) {
				calls.add("closing");
			}

			@Override
			public void closed(CommandContext c) {
				// The count appended here shows whether the command's insert is visible when
				// closed fires; the committing test expects "closed:1".
				calls.add("closed:" + rows());
			}

			@Override
			public void closeFailure(CommandContext c) {
				calls.add("failure");
			}
		});
	}

	@Test
	void aCommandCommitsWhenItReturnsAndCallsItsListeners() {
		String result = EngineTestSupport.run(commandContext -> {
			listen(commandContext);
			DB.execute(DBRoute.workflow, "INSERT INTO t_cmd_probe (fid) VALUES (?)", new Object[] { 1L });
			return "done";
		});
		assertEquals("done", result);
		assertEquals(1, rows());
		// Closing runs before closed, and no failure entry appears on the success path.
		assertEquals(Arrays.asList("closing", "closed:1"), calls);
	}

	@Test
	void aCommandRollsBackWhenItThrows() {
		assertThrows(IllegalStateException.class, () -> EngineTestSupport.run(commandContext -> {
			listen(commandContext);
			DB.execute(DBRoute.workflow, "INSERT INTO t_cmd_probe (fid) VALUES (?)", new Object[] { 1L });
			throw new IllegalStateException("fails");
		}));
		// The insert made before the exception is gone, so the command's transaction was rolled
		// back.
		assertEquals(0, rows());
		// On failure only closeFailure ran; neither closing nor closed was called.
		assertEquals(Arrays.asList("failure"), calls);
	}

	@Test
	void requiresNewCommitsOnItsOwnInsideAFailingCommand() {
		CommandExecutor executor = EngineTestSupport.executor();
		assertThrows(IllegalStateException.class, () -> executor.execute(outer -> {
			DB.execute(DBRoute.workflow, "INSERT INTO t_cmd_probe (fid) VALUES (?)", new Object[] { 1L });
			// Runs an inner command with the default config switched to requires-new; it inserts
			// the row with fid 2 while the outer command is still open.
			executor.execute(executor.getDefaultConfig().transactionRequiresNew(), inner -> DB.execute(DBRoute.workflow,
					"INSERT INTO t_cmd_probe (fid) VALUES (?)", new Object[] { 2L }));
			throw new IllegalStateException("outer fails");
		}));
		// The one remaining row is fid 2: the outer insert of 1 was rolled back, and the inner
		// insert survived on its own commit.
		assertEquals(2L, (long) DB.query(DBRoute.workflow, "SELECT fid FROM t_cmd_probe", rs -> rs.next() ? rs.getLong(1) : 0L));
		assertEquals(1, rows());
	}
}
