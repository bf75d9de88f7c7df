/* Stands in for the RPA control service (cloud "rpac", application "rpacp", service "RpaService"),
 * which commands robots on other machines. It commands none: it records each task it is given,
 * under a new task id, for a caller to read back. The host example registers it with the service
 * dispatch (kd.bos.servicehelper.DispatchServiceHelper). */
package kd.bos.rpa;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class RpaService {
    private static final List<Task> TASKS = new CopyOnWriteArrayList<>();

    /** A task of the robot's process with its parameters. */
    public static class Task {
        public final String id;
        public final String procCode;
        public final String robotId;
        public final String other;
        public final List<? extends Map<String, String>> params;

        Task(String id, String procCode, String robotId, String other, List<? extends Map<String, String>> params) {
            this.id = id;
            this.procCode = procCode;
            this.robotId = robotId;
            this.other = other;
            this.params = params;
        }
    }

    /** Records the task and gives its new id. */
    public String addTask(String procCode, String robotId, String other, List<? extends Map<String, String>> params) {
        Task task = new Task(UUID.randomUUID().toString(), procCode, robotId, other, params);
        TASKS.add(task);
        return task.id;
    }

    /** The tasks added so far, in order. */
    public static List<Task> getTasks() {
        return TASKS;
    }
}
