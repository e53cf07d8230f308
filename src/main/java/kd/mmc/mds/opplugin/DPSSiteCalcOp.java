/*
 * After an operation commits, dispatches a realtime calculation job for each site scheme
 * referenced by the processed exec entities. afterExecuteOperationTransaction loads the
 * mds_siteschemedef rows matching each entity's dpssitescheme reference. It passes each row,
 * together with the entity's own primary key, to runImediatly. runImediatly builds the job, takes
 * a per-scheme lock, marks the exec record and dispatches, and getTaskId resolves the registered
 * task definition id, if any.
 */
package kd.mmc.mds.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

public class DPSSiteCalcOp extends AbstractOperationServicePlugIn {

    private String selectProps = "id,number,billstatus,calstatus";

    private static String classNameTask = "kd.mmc.mds.common.dspsite.DPSSiteHandlerTask";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The scheme reference must be loaded on the data entities because
        // afterExecuteOperationTransaction reads it; entities without it are skipped.
        e.getFieldKeys().add("dpssitescheme.id");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();

        for (DynamicObject obj : objs){
            DynamicObject tmpObj = (DynamicObject)obj.get("dpssitescheme");
            if (tmpObj != null){
                QFilter filter = new QFilter("id","in",tmpObj.getPkValue());
                QFilter[] filters = {filter};
                DynamicObject[] objSchemes = BusinessDataServiceHelper.load("mds_siteschemedef",selectProps,filters);

                for (DynamicObject _obj : objSchemes) {
                    // The processed entity's primary key is the exec record that runImediatly
                    // later loads as mds_dpsplanexec and marks.
                    runImediatly(_obj,obj.getPkValue());
                }
            }
        }
    }

    /**
     * Saves the exec record as planned and running only once the lock is taken, so a failed lock
     * leaves the record as it was with no job queued.
     */
    public static void runImediatly(DynamicObject bill,Object schemeid){
        JobInfo jobInfo = new JobInfo();
        // The scheme's number doubles as the job id, so repeated runs of one scheme share it.
        String jobId = bill.getString("number");
        jobInfo.setId(jobId);
        jobInfo.setName(ResManager.loadKDString("需求分配运算", "DPSSiteCalcOp_0", "mmc-mds-opplugin", new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunConcurrently(true);
        // When no task definition names the handler class this is null, and the job is identified
        // by setTaskClassname alone.
        String className = getTaskId();

        if (className != null){
            jobInfo.setTaskDefineId(className);
        }
        jobInfo.setTaskClassname(classNameTask);
        jobInfo.setAppId("mds");//插件所在的应用

        // Locked per scheme id; if this returns false, the record is not marked, nothing is
        // dispatched and nothing is reported.
        boolean isLock = CalcuColumns.createLock("mds_siteschemedef", "update", String.valueOf(bill.getLong("id")));
        if (isLock && schemeid != null) {
            // schemeid is the exec record's key despite its name; a null key skips marking, but a
            // locked run is still dispatched.
            DynamicObject  schemebill = BusinessDataServiceHelper.loadSingle(schemeid,"mds_dpsplanexec");
            schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
            schemebill.set("enable",CalcuColumns.CalcStatus.RUNNING.getCode());
            SaveServiceHelper.save(new DynamicObject[]{schemebill});
        }

        // The job receives the scheme definition id and the exec record key.
        Map<String, Object> params = new HashMap<>();
        params.put("DPSSiteSchemeID", bill.getLong("id"));
        params.put("DPSSiteExecID", schemeid);
        jobInfo.setParams(params);

        if (isLock) {
            JobClient.dispatch(jobInfo);
        }
    }


    /**
     * Finds the sch_taskdefine row whose classname is the handler task and returns its primary key
     * as a string, or null if there is none.
     */
    public static String getTaskId(){
        DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine","number",new QFilter[]{
                new QFilter("classname","=",classNameTask)
        });
        if (taskname == null){
            return null;
        }
        return String.valueOf(taskname.getPkValue());
    }

}
