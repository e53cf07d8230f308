/*
 * Runs the site-calculation, effect-setting and order-pool resource-check operation plugins
 * through HostRunner against stores given as JSON. It then reads MemoryStore and the jobs recorded
 * by JobClient to check what each operation wrote and dispatched. The last two tests call
 * CalcuColumns.createLock and ResourceCheckUtil.resourceCheck directly, so they load MemoryStore
 * themselves, and the lock test also sets RequestContext.
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.mmc.mds.common.orderpool.entity.OrgMaterialConfiguredcode;
import kd.mmc.mds.common.orderpool.util.ResourceCheckUtil;
import kd.mmc.mds.common.util.CalcuColumns;
import runner.HostRunner;

class OperationPluginsTest {

    /**
     * The task class each dispatched site job must name; the first test's task define row matches
     * it by classname.
     */
    private static final String TASK = "kd.mmc.mds.common.dspsite.DPSSiteHandlerTask";

    /**
     * Tests here ignore the runner output and inspect the store and dispatched jobs instead.
     */
    private static JSONObject run(String input) throws Exception {
        return HostRunner.run(JSON.parseObject(input));
    }

    /**
     * A job's id is the scheme number, and its params hold exactly the scheme and exec ids, for
     * example SCH-7, 7, 1.
     */
    private static void assertJob(JobInfo job, String id, long schemeId, long execId) {
        assertEquals(id, job.getId());
        assertEquals(JobType.REALTIME, job.getJobType());
        assertEquals(TASK, job.getTaskClassname());
        assertEquals(Map.of("DPSSiteSchemeID", schemeId, "DPSSiteExecID", execId), job.getParams());
    }

    @Test
    void siteCalcDispatchesOneJobPerFreeScheme() throws Exception {
        // Execs 1 and 3 share scheme 7, exec 2 uses scheme 8, and exec 4 has no scheme.
        run("""
            {"user": 100, "org": 1,
             "store": {"mds_siteschemedef": [{"id": 7, "number": "SCH-7"}, {"id": 8, "number": "SCH-8"}],
               "sch_taskdefine": [{"id": 900, "classname": "kd.mmc.mds.common.dspsite.DPSSiteHandlerTask"}],
               "mds_dpsplanexec": [{"id": 1, "dpssitescheme": {"id": 7}, "enable": "A"},
                 {"id": 2, "dpssitescheme": {"id": 8}, "enable": "A"},
                 {"id": 3, "dpssitescheme": {"id": 7}, "enable": "A"}, {"id": 4, "enable": "A"}]},
             "run": {"kind": "operation", "entity": "mds_dpsplanexec", "operation": "calculating",
                     "plugins": ["kd.mmc.mds.opplugin.DPSSiteCalcOp"], "ids": [1, 2, 3, 4]}}
            """);
        List<JobInfo> jobs = JobClient.getDispatched();
        // Scheme 7 is dispatched once, for exec 1; exec 3, on the same scheme, and exec 4, with no
        // scheme, get no job.
        assertEquals(2, jobs.size());
        assertJob(jobs.get(0), "SCH-7", 7, 1);
        assertJob(jobs.get(1), "SCH-8", 8, 2);
        // The task define id is taken from the sch_taskdefine row whose classname equals TASK.
        assertEquals("900", jobs.get(0).getTaskDefineId());
        for (long id : new long[]{1, 2}) {
            DynamicObject exec = MemoryStore.get("mds_dpsplanexec", id);
            // Each dispatched exec is set to status PLAN and enable RUNNING.
            assertEquals(CalcuColumns.Billstatus.PLAN.getCode(), exec.getString("status"));
            assertEquals(CalcuColumns.CalcStatus.RUNNING.getCode(), exec.getString("enable"));
        }
        for (long id : new long[]{3, 4}) {
            DynamicObject untouched = MemoryStore.get("mds_dpsplanexec", id);
            assertEquals("A", untouched.getString("enable"));
            // A null status shows these records were never written.
            assertNull(untouched.get("status"));
        }
        // One mutex row is left per dispatched scheme.
        assertEquals(2, MemoryStore.find("bos_datamutex").size());
    }

    @Test
    void siteCalcListRunsAFinishedBillOnANewExecRecord() throws Exception {
        // Exec 1 has enable "", exec 2 is finished ("C"), exec 3 has no scheme, and exec 5 is on
        // scheme 7 with "A".
        run("""
            {"user": 100, "org": 1,
             "store": {"mds_siteschemedef": [{"id": 7, "number": "SCH-7"}, {"id": 8, "number": "SCH-8"}],
               "sch_taskdefine": [{"id": 900, "classname": "other.Task"}],
               "mds_dpsplanexec": [{"id": 1, "dpssitescheme": {"id": 7}, "enable": ""},
                 {"id": 2, "dpssitescheme": {"id": 8}, "enable": "C"}, {"id": 3, "enable": "C"},
                 {"id": 5, "dpssitescheme": {"id": 7}, "enable": "A"}]},
             "run": {"kind": "operation", "entity": "mds_dpsplanexec", "operation": "calculating",
                     "plugins": ["kd.mmc.mds.opplugin.DPSSiteCalcListOp"], "ids": [1, 2, 3, 5]}}
            """);
        List<JobInfo> jobs = JobClient.getDispatched();
        assertEquals(2, jobs.size());
        assertJob(jobs.get(0), "SCH-7", 7, 1);
        // Finished exec 2 is not reused; scheme 8 runs on a new exec, 6.
        assertJob(jobs.get(1), "SCH-8", 8, 6);
        // No task define matches TASK here, yet the job is still dispatched, with a null task
        // define id.
        assertNull(jobs.get(0).getTaskDefineId());
        // Exec 5, on scheme 7, which is already dispatched for exec 1, keeps "A" and gets no job.
        assertEquals("A", MemoryStore.get("mds_dpsplanexec", 5).getString("enable"));
        DynamicObject created = MemoryStore.get("mds_dpsplanexec", 6);
        // The new exec gets a generated number, the run's user 100 as creator and org 1 as
        // creating org.
        assertEquals("MDS_DPSPLANEXEC-00001", created.getString("number"));
        assertEquals(8L, created.getLong("dpssitescheme.id"));
        assertEquals(100L, created.getLong("creator"));
        assertEquals(1L, created.getLong("createorg"));
        assertNotNull(created.getDate("createtime"));
        assertEquals(CalcuColumns.CalcStatus.RUNNING.getCode(), created.getString("enable"));
        assertEquals("C", MemoryStore.get("mds_dpsplanexec", 2).getString("enable"));
        // The four seeded execs plus the new one.
        assertEquals(5, MemoryStore.find("mds_dpsplanexec").size());
    }

    @Test
    void setEffectLeavesOnlyTheChosenRecordsEffective() throws Exception {
        run("""
            {"user": 100, "org": 1,
             "store": {"mds_setofffieldset": [{"id": 1, "effect": true}, {"id": 2, "effect": false},
               {"id": 3, "effect": false}, {"id": 4, "effect": true}]},
             "run": {"kind": "operation", "entity": "mds_setofffieldset", "operation": "seteffect",
                     "plugins": ["kd.mmc.mds.opplugin.SetoffFieldSetSetEffectOp"], "ids": [2, 4]}}
            """);
        // Only the chosen ids 2 and 4 end effective: record 1 loses its flag though it was not
        // chosen, and record 2 gains it.
        boolean[] expected = {false, true, false, true};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], MemoryStore.get("mds_setofffieldset", i + 1).getBoolean("effect"), "record " + (i + 1));
        }
    }

    @Test
    void resourceCheckMarksFailingRecordsAndReplacesOldResults() throws Exception {
        // Order 1 has org 5 and material 101, which has a BOM. Order 2 lacks proorg and order 3
        // lacks material. Orders 4 and 5 use material 102, whose BOM is in org 6. Old result 1
        // belongs to order 1, and result 2 to order 99, which is outside the run.
        run("""
            {"user": 100, "org": 1,
             "store": {
               "pdm_mftbom": [{"id": 1, "material": {"id": 101}, "createorg": {"id": 5}, "status": "C", "enable": "1"},
                 {"id": 2, "material": {"id": 102}, "createorg": {"id": 6}, "status": "C", "enable": "1"}],
               "mds_orderpool": [
                 {"id": 1, "proorg": {"id": 5}, "material": {"id": 101}, "resourcesstatus": "B", "resourcesexception": "old"},
                 {"id": 2, "material": {"id": 101}},
                 {"id": 3, "proorg": {"id": 5}},
                 {"id": 4, "proorg": {"id": 5}, "material": {"id": 102}, "salbillno": "SO-4"},
                 {"id": 5, "proorg": {"id": 5}, "material": {"id": 102}, "salbillno": "SO-5"}],
               "mds_orderpoolres": [{"id": 1, "orderpoolid": 1}, {"id": 2, "orderpoolid": 99}]},
             "run": {"kind": "operation", "entity": "mds_orderpool", "operation": "resourcecheck",
                     "plugins": ["kd.mmc.mds.opplugin.orderpool.OrderPoolRresourceCheckOp"], "ids": [1, 2, 3, 4, 5]}}
            """);
        DynamicObject clean = MemoryStore.get("mds_orderpool", 1);
        assertEquals("B", clean.getString("checkstatus"));
        assertEquals("A", clean.getString("resourcesstatus"));
        // A passing order's exception is set to a single space, not to empty.
        assertEquals(" ", clean.getString("resourcesexception"));
        String noBom = "物料在生产组织下没有已审核且可用的BOM。";
        // The expected texts for orders 2 to 5 in turn: missing org, missing material, and then no
        // audited, enabled BOM in org 5 for both orders with material 102.
        String[] texts = {"数据生产组织不存在。", "数据整机标识不存在。", noBom, noBom};
        for (int id = 2; id <= 5; id++) {
            DynamicObject rec = MemoryStore.get("mds_orderpool", id);
            assertEquals("B", rec.getString("resourcesstatus"));
            // The order's exception text ends in \r\n.
            assertEquals(texts[id - 2] + "\r\n", rec.getString("resourcesexception"));
            List<DynamicObject> res = MemoryStore.find("mds_orderpoolres", new QFilter("orderpoolid", "=", id));
            assertEquals(1, res.size());
            assertEquals(1, res.get(0).getDynamicObjectCollection("entryentity").size());
            // Each failing order gets exactly one result record, whose single entry holds the text
            // without the line break.
            assertEquals(texts[id - 2], res.get(0).getDynamicObjectCollection("entryentity").get(0).getString("errorinfo"));
        }
        // The sales bill number is copied from the order to its result record.
        assertEquals("SO-4", MemoryStore.find("mds_orderpoolres", new QFilter("orderpoolid", "=", 4)).get(0).getString("salbillno"));
        // Order 1's old result is removed, while the result for order 99, outside the run, stays.
        assertNull(MemoryStore.get("mds_orderpoolres", 1));
        assertNotNull(MemoryStore.get("mds_orderpoolres", 2));
    }

    @Test
    void createLockIsTakenOncePerRecordAndOperation() {
        // An empty store and a context for user 100 in org 1 stand ready before createLock writes
        // mutex rows.
        MemoryStore.reset(new JSONObject());
        RequestContext.set(100, 1, Set.of());
        // A lock is keyed by entity, operation and id: repeating the same triple fails, but a new
        // id or a new operation succeeds, leaving 3 rows.
        assertTrue(CalcuColumns.createLock("mds_siteschemedef", "update", "7"));
        assertFalse(CalcuColumns.createLock("mds_siteschemedef", "update", "7"));
        assertTrue(CalcuColumns.createLock("mds_siteschemedef", "update", "8"));
        assertTrue(CalcuColumns.createLock("mds_siteschemedef", "delete", "7"));
        assertEquals(3, MemoryStore.find("bos_datamutex").size());
        // RUNNING differs from "" and "A", so the site-calc assertions on enable do detect a
        // change.
        assertNotEquals("", CalcuColumns.CalcStatus.RUNNING.getCode());
        assertNotEquals("A", CalcuColumns.CalcStatus.RUNNING.getCode());
    }

    @Test
    void resourceCheckNeedsAnAuditedEnabledBomInTheOrgAndKeysByValue() {
        // Material 101 has a good BOM in org 5, 102's BOM is in org 6, 103's is unaudited (status
        // A), and 104's is disabled (enable 0).
        MemoryStore.reset(JSON.parseObject("""
            {"pdm_mftbom": [{"id": 1, "material": {"id": 101}, "createorg": {"id": 5}, "status": "C", "enable": "1"},
              {"id": 2, "material": {"id": 102}, "createorg": {"id": 6}, "status": "C", "enable": "1"},
              {"id": 3, "material": {"id": 103}, "createorg": {"id": 5}, "status": "A", "enable": "1"},
              {"id": 4, "material": {"id": 104}, "createorg": {"id": 5}, "status": "C", "enable": "0"}]}
            """));
        // Each string is material&&configuredcode&&org, as the keys show: "103&&9&&5" becomes
        // OrgMaterialConfiguredcode(5, 103, 9).
        Map<OrgMaterialConfiguredcode, Map<Long, Set<String>>> result = ResourceCheckUtil.resourceCheck(
                Set.of("101&&0&&5", "102&&0&&5", "103&&9&&5", "104&&0&&5"));
        // Only the three failing combinations appear; 101 passes and is absent.
        assertEquals(3, result.size());
        assertFalse(result.containsKey(new OrgMaterialConfiguredcode(5L, 101L, 0L)));
        // The inner map is keyed by material id and holds one message.
        assertEquals(Set.of(102L), result.get(new OrgMaterialConfiguredcode(5L, 102L, 0L)).keySet());
        assertEquals(1, result.get(new OrgMaterialConfiguredcode(5L, 102L, 0L)).get(102L).size());
        assertTrue(result.containsKey(new OrgMaterialConfiguredcode(5L, 103L, 9L)));
        // Lookups use new instances, so keys compare by value; changing the configured code, or
        // swapping org and material, misses.
        assertFalse(result.containsKey(new OrgMaterialConfiguredcode(5L, 103L, 0L)));
        assertFalse(result.containsKey(new OrgMaterialConfiguredcode(103L, 5L, 9L)));
        // A disabled BOM fails just as a missing one does.
        assertTrue(result.containsKey(new OrgMaterialConfiguredcode(5L, 104L, 0L)));
    }
}
