/* Stand-in for the platform's kd.bos.schedule.api.MessageInfo: one message of the job queue, which
 * carries the job it asks to run. */
package kd.bos.schedule.api;

public class MessageInfo {
    private String taskId;
    private JobInfo jobInfo;

    public MessageInfo() {
    }

    public MessageInfo(String taskId, JobInfo jobInfo) {
        this.taskId = taskId;
        this.jobInfo = jobInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobInfo fetchJobInfo() {
        return jobInfo;
    }
}
