// Stand-in for the host platform's API: records dispatched jobs; no scheduler runs them here.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    public static synchronized String dispatch(JobInfo jobInfo) {
        DISPATCHED.add(jobInfo);
        return jobInfo.getId();
    }

    public static synchronized List<JobInfo> getDispatched() {
        return DISPATCHED;
    }
}
