// Stand-in for the host platform's API: what a dispatched job carries.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String id;
    private String name;
    private JobType jobType;
    private long runByOrgId;
    private long runByUserId;
    private String runByLang;
    private boolean runConcurrently;
    private String taskDefineId;
    private String taskClassname;
    private String appId;
    private Map<String, Object> params;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public JobType getJobType() { return jobType; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public long getRunByOrgId() { return runByOrgId; }
    public void setRunByOrgId(long runByOrgId) { this.runByOrgId = runByOrgId; }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public String getRunByLang() { return runByLang; }
    public void setRunByLang(Object runByLang) { this.runByLang = String.valueOf(runByLang); }
    public boolean isRunConcurrently() { return runConcurrently; }
    public void setRunConcurrently(boolean runConcurrently) { this.runConcurrently = runConcurrently; }
    public String getTaskDefineId() { return taskDefineId; }
    public void setTaskDefineId(String taskDefineId) { this.taskDefineId = taskDefineId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
