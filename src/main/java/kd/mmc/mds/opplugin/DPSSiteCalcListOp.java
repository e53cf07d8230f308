/*
 * After an operation commits, starts a realtime calculation job for each site scheme referenced by
 * the processed entities. afterExecuteOperationTransaction reads each entity's dpssitescheme
 * reference and enable value and loads the matching mds_siteschemedef rows. When enable is neither
 * empty nor "A", it first creates and saves a new numbered mds_dpsplanexec record. runImediatly
 * then builds the job, takes a per-scheme lock, marks the exec record and dispatches the job,
 * using the task definition id from getTaskId when one is registered.
 */
package kd.mmc.mds.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

public class DPSSiteCalcListOp extends AbstractOperationServicePlugIn {

    private static final String selectProps = "id,number,billstatus,calstatus";

    private static final String classNameTask = "kd.mmc.mds.common.dspsite.DPSSiteHandlerTask";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both keys must be loaded on the data entities, because afterExecuteOperationTransaction
        // reads dpssitescheme and enable from them.
        e.getFieldKeys().add("dpssitescheme.id");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();

        for (DynamicObject obj : objs){
            DynamicObject tmpObj = (DynamicObject)obj.get("dpssitescheme");
            if (tmpObj != null){
                // Matches the scheme definition rows whose id equals the referenced scheme's
                // primary key; an entity with no scheme reference is skipped entirely.
                QFilter filter = new QFilter("id","in",tmpObj.getPkValue());
                QFilter[] filters = {filter};
                DynamicObject[] objSchemes = BusinessDataServiceHelper.load("mds_siteschemedef",selectProps,filters);
                String enable = obj.getString("enable");
                // A null enable also passes this test, since both equals calls return false, so it
                // too leads to a new exec record.
                if(!"".equals(enable) && !"A".equals(enable) ){
                    DynamicObject targetobj = ormCreate("mds_dpsplanexec");
                    targetobj.set("dpssitescheme",obj.get("dpssitescheme"));
                    // The number comes from the code rule of mds_dpsplanexec, evaluated against
                    // the new object before it is saved.
                    targetobj.set("number",getUnRepeatNumber(targetobj));
                    targetobj.set("creator", RequestContext.get().getCurrUserId());
                    targetobj.set("createorg", RequestContext.get().getOrgId());
                    targetobj.set("createtime", new Date());
                    targetobj.set("modifier", RequestContext.get().getCurrUserId());
                    targetobj.set("modifytime", new Date());
                    // Saved here so that runImediatly can load it again through loadSingle.
                    SaveServiceHelper.save(new DynamicObject[]{targetobj});
                    // Reassigning the loop variable makes the dispatches below pass the new
                    // record's primary key instead of the processed entity's; the entity itself is
                    // left unchanged.
                    obj = targetobj;
                }
                for (DynamicObject _obj : objSchemes) {
                    // Each loaded scheme is dispatched with the same exec record key.
                    runImediatly(_obj,obj.getPkValue());
                }
            }
        }
    }

    public String getUnRepeatNumber(DynamicObject targetobj){
        return CodeRuleServiceHelper.getNumber("mds_dpsplanexec",targetobj,null);
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    /**
     * Takes the scheme-level lock, then marks the exec record as planned and running and dispatches
     * a job. When the lock fails, the record is left as it is and no job is sent.
     */
    public static void runImediatly(DynamicObject bill,Object schemeid){
        JobInfo jobInfo = new JobInfo();
        // The job id is the scheme's number, so dispatches for the same scheme reuse one id.
        String jobId = bill.getString("number");
        jobInfo.setId(jobId);
        jobInfo.setName(ResManager.loadKDString("需求分配运算", "DPSSiteCalcListOp_0", "mmc-mds-opplugin", new Object[0]));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunConcurrently(true);
        // Null when no sch_taskdefine row names the task class; the job then carries only the
        // class name set below.
        String className = getTaskId();

        if (className != null){
            jobInfo.setTaskDefineId(className);
        }
        jobInfo.setTaskClassname(classNameTask);
        jobInfo.setAppId("mds");//插件所在的应用

        // The lock key is the scheme id as text, for example 1001 becomes "1001". A false result
        // leaves the record as it is and drops the dispatch without any message.
        boolean isLock = CalcuColumns.createLock("mds_siteschemedef", "update", String.valueOf(bill.getLong("id")));
        if (isLock && schemeid != null) {
            // schemeid holds the exec record's primary key passed from
            // afterExecuteOperationTransaction; when it is null, marking is skipped but a locked
            // run is still dispatched.
            DynamicObject  schemebill = BusinessDataServiceHelper.loadSingle(schemeid,"mds_dpsplanexec");
            schemebill.set("status", CalcuColumns.Billstatus.PLAN.getCode());
            schemebill.set("enable",CalcuColumns.CalcStatus.RUNNING.getCode());
            SaveServiceHelper.save(new DynamicObject[]{schemebill});
        }

        // The job receives the scheme definition's id and the exec record key.
        Map<String, Object> params = new HashMap<>();
        params.put("DPSSiteSchemeID", bill.getLong("id"));
        params.put("DPSSiteExecID", schemeid);
        jobInfo.setParams(params);

        if (isLock) {
            JobClient.dispatch(jobInfo);
        }
    }


    /**
     * Looks up the task definition registered for the handler class and returns its primary key as
     * text, or null when none exists.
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
