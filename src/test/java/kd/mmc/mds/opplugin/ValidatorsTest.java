/*
 * Runs each validator in kd.mmc.mds.opplugin.validator through HostRunner for one operation
 * against a store written as single-quoted JSON. It compares the runner's errors, which map a bill
 * id to its messages, with the expected JSON. Several tests then read MemoryStore to check what
 * the validator also wrote, such as child plan data, merged date columns or cleared fields. V1 and
 * M5 are an audited, enabled version and material, and tests alter them with replace to make one
 * bill fail.
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import runner.HostRunner;

/** Each validator as the host runs it for its operation, then the rules they rest on. */
class ValidatorsTest {
    /**
     * 'C' appears in V1 and M5 only as the status, so replace("'C'", "'A'") makes them unaudited
     * and changes nothing else.
     */
    private static final String V1 = "{'id':1,'number':'V1','vertype':'1','enable':'1','status':'C','defaultorg':{'id':9}}";
    private static final String M5 = "{'id':5,'number':'M5','status':'C','enable':'1'}";

    /** Runs the validator on the store's bills (ids) and/or whole bills; gives the errors per bill. */
    private static Object run(String validator, String entity, String op, String store, String bills) throws Exception {
        return HostRunner.run(JSON.parseObject("{'user':100,'org':1,'store':{" + store + "},'run':{'kind':'operation','entity':'"
                + entity + "','operation':'" + op + "','plugins':['kd.mmc.mds.opplugin.validator." + validator + "']," + bills + "}}"))
                .get("errors");
    }

    private static void assertErrors(String expected, Object errors) {
        // Parsing the expected text gives a map, so key order does not matter, and bills without
        // errors must be absent.
        assertEquals(JSON.parse(expected), errors);
    }

    @Test
    void dpsArrangeDeliveryNeedsRowsUnlessOption1() throws Exception {
        // Bill 1 picks option 2 with no delivery rows; bill 2 has a row, and bill 3, on option 1,
        // needs none.
        assertErrors("{'1':['请在“发货设置”中选择“源单据类型”。']}", run("DpsArrangeDeliveryValidator", "mds_dpsarrangeset", "save",
                "'mds_dpsarrangeset':[{'id':1,'deliveryradiogroup':'2'},{'id':2,'deliveryradiogroup':'2','deliveryentity':[{'billtype':'x'}]},"
                        + "{'id':3,'deliveryradiogroup':'1'}]", "'ids':[1,2,3]"));
    }

    @Test
    void dpsArrangeSetRefusesEachFurtherDefaultOnEnable() throws Exception {
        // S1 is already the stored default; bills 2 and 4 are each refused with S1 named, while
        // bill 1 itself and the non-default bill 3 pass.
        assertErrors("{'2':['DPS计算表设置“S1”已设置为默认，操作失败。'],'4':['DPS计算表设置“S1”已设置为默认，操作失败。']}", run("DpsArrangeSetValidator",
                "mds_dpsarrangeset", "enable", "'mds_dpsarrangeset':[{'id':1,'number':'S1','isfault':true,'enable':'1','status':'C'},{'id':2,'isfault':true},"
                        + "{'id':3,'isfault':false},{'id':4,'isfault':true}]", "'ids':[3,1,2,4]"));
    }

    @Test
    void dpsArrangeWorkOrderNeedsRowsWithOrgAndTransaction() throws Exception {
        // Bill 1 picks option 1 with no rows. Bill 2's row lacks both org and transaction type, so
        // it gets two messages. Bill 3 on option 7 and bill 4, whose row has both fields, pass.
        assertErrors("{'1':['请填写“工单设置”中的生产事务相关信息。'],'2':['请在“工单设置”中填写“使用组织”。','请填写“工单设置”中的“生产事务类型”。']}",
                run("DpsArrangeWorkOrderValidator", "mds_dpsarrangeset", "save", "'mds_dpsarrangeset':[{'id':1,'workorderradiogroup':'1'},"
                        + "{'id':2,'workorderradiogroup':'1','workorderentity':[{'seq':1}]},{'id':3,'workorderradiogroup':'7'},"
                        + "{'id':4,'workorderentity':[{'orderuseorg':{'id':1},'transactproduct':{'id':2}}]}]", "'ids':[1,2,3,4]"));
    }

    @Test
    void materialBackUpNamesContractTypesNotAuditedAndEnabled() throws Exception {
        // T2 exists but has status A and is reported as missing, like T9; 'T1,T2' is checked
        // number by number; bill 4 passes because it has a conmtypeid.
        assertErrors("{'1':['合同类型[T2]：系统中不存在。'],'3':['合同类型[T9]：系统中不存在。']}", run("MaterialBackUpValidator", "mds_materialbackup", "save",
                "'conm_type':[{'id':1,'number':'T1','status':'C','enable':'1'},{'id':2,'number':'T2','status':'A','enable':'1'}],"
                        + "'mds_materialbackup':[{'id':1,'conmtypenumber':'T1,T2'},{'id':2,'conmtypenumber':'T1'},{'id':3,'conmtypenumber':'T9'},"
                        + "{'id':4,'conmtypenumber':'T9','conmtypeid':'8'}]", "'ids':[1,2,3,4]"));
    }

    @Test
    void planDataRefusesNegativeQuantityAndWrongVersionType() throws Exception {
        // For forecast plan data, bill 10's vertype '1' and its -5 quantity each add a message,
        // while bill 11, with vertype '0' and quantity 7, passes.
        assertErrors("{'10':[\"版本类型为'MDS'，请使用版本类型为'Forecast'的需求版本定义。\",\"'-5'格式有误。\"]}", run("PlanDataValidator", "mds_forecastplandata", "save",
                "'mds_forecastplandata':[{'id':10,'fcvrnnum':" + V1 + ",'entryentity':[{'material':" + M5 + ",'qty1':-5}]},"
                        + "{'id':11,'fcvrnnum':" + V1.replace("'vertype':'1'", "'vertype':'0'") + ",'entryentity':[{'material':" + M5 + ",'qty1':7}]}]",
                "'ids':[10,11]"));
    }

    @Test
    void mdsPlanDataLinksUsersEntriesToTheirChildPlanData() throws Exception {
        // Entries for users 100 and 200 without childid, plus a user-100 entry that already has
        // childid 77.
        String entries = "[{'material':" + M5 + ",'edituser':{'id':100}},{'material':" + M5 + ",'edituser':{'id':200}},"
                + "{'material':{'id':6,'number':'M6','status':'C','enable':'1'},'edituser':{'id':100},'childid':77}]";
        // Bill 9, with no version, raises nothing; bill 10's version is unaudited.
        assertErrors("{'10':[\"版本编码'V1'非审核且可用。\"]}", run("MdsPlanDataValidator", "mds_mdsplandata", "save",
                "'mds_mdsplandata':[{'id':9,'entryentity':[{'material':" + M5 + ",'edituser':{'id':100}}]},"
                        + "{'id':10,'fcvrnnum':" + V1.replace("'C'", "'A'") + ",'entryentity':[{'material':" + M5 + ",'edituser':{'id':200}}]},"
                        + "{'id':11,'org':{'id':1},'fcvrnnum':" + V1 + ",'entryentity':" + entries + "}]", "'ids':[9,10,11]"));
        DynamicObject child = MemoryStore.get("mds_mdsplandatamulti", 1);
        // Child plan data id 1 is created for the run's user 100 on version 1.
        assertEquals(100L, child.getLong("creator"));
        assertEquals(1L, child.getLong("fcvrnnum.id"));
        var saved = MemoryStore.get("mds_mdsplandata", 11).getDynamicObjectCollection("entryentity");
        // The user-100 entry without a child gets 1, user 200's stays 0, and the existing 77 is
        // kept.
        assertEquals("1,0,77", saved.get(0).getLong("childid") + "," + saved.get(1).getLong("childid") + "," + saved.get(2).getLong("childid"));
    }

    @Test
    void multiPlanDataMakesTheVersionsPlanData() throws Exception {
        String dates = "[{'fieldkey':'qty1','targetdate':'2026-03-02'},{'fieldkey':'qty2','targetdate':'2026-03-09'}]";
        // Bill 20's material is unaudited; bill 21 is valid and is made into plan data.
        assertErrors("{'20':[\"物料编码'M5'非审核且可用。\"]}", run("MultiPlanDataValidator", "mds_mdsplandatamulti", "save",
                "'mds_mdsplandatamulti':[{'id':20,'fcvrnnum':" + V1 + ",'dateentity':" + dates + ",'entryentity':[{'material':" + M5.replace("'C'", "'A'") + ",'qty1':1}]},"
                        + "{'id':21,'org':{'id':1},'fcvrnnum':" + V1 + ",'dateentity':" + dates + ",'entryentity':[{'material':" + M5 + ",'qty1':3,'qty2':4}]}]",
                "'ids':[20,21]"));
        DynamicObject plan = MemoryStore.get("mds_plandata", 1);
        // The new plan data takes org 9, V1's defaultorg, not the bill's org 1.
        assertEquals(9L, plan.getLong("org.id"));
        assertEquals(2, plan.getDynamicObjectCollection("dateentity").size());
        DynamicObject entry = plan.getDynamicObjectCollection("entryentity").get(0);
        // The entry's edit user is the run's user 100, and quantities are carried over by
        // fieldkey.
        assertEquals("5,100,3,4", entry.getLong("material.id") + "," + entry.getLong("edituser.id") + "," + entry.get("qty1") + "," + entry.get("qty2"));
        DynamicObject bill = MemoryStore.get("mds_mdsplandatamulti", 21);
        // Bill 21's date columns are emptied, it takes org 9, and its entry points to plan data 1
        // through parentid.
        assertEquals(0, bill.getDynamicObjectCollection("dateentity").size());
        assertEquals(9L, bill.getLong("org.id"));
        assertEquals(1L, bill.getDynamicObjectCollection("entryentity").get(0).getLong("parentid"));
    }

    @Test
    void planExecImmedNeedsASavedSchemeBeforeCalculating() throws Exception {
        // The inline bill, which has no id, is reported under '#1'; stored bill PE1 raises
        // nothing.
        assertErrors("{'#1':['请先保存运算方案，再进行操作。']}", run("PlanExecImmedValidator", "mds_planexec", "calculating",
                "'mds_planexec':[{'id':1,'number':'PE1'}]", "'ids':[1],'bills':[{'number':'PE-NEW'}]"));
    }

    @Test
    void productFamilyChecksPlanBomAndClearsItWithoutBomType() throws Exception {
        String p1 = "{'id':1,'number':'P1','status':'C','enable':'1'}";
        // Bill 2 is MBOM with no plan BOM. Its name N2 is also used by bill 5, which is in the
        // store but not in the ids. M2 has no mpdm_materialplan row with masterid 2. Bill 1
        // passes.
        assertErrors("{'2':['请填写计划BOM。',\"计划BOM名称'N2'不唯一。\",\"物料编码'M2'无物料计划信息，请先维护。\"]}", run("ProductFamilyValidator", "mds_productfamily", "save",
                "'mpdm_materialplan':[{'id':1,'masterid':1},{'id':3,'masterid':3}],'mds_productfamily':["
                        + "{'id':1,'materielitem':" + p1 + ",'bomtype':'PBOM','materielpbom':" + p1 + ",'pbomnameedit':'N1'},"
                        + "{'id':2,'materielitem':{'id':2,'number':'M2','status':'C','enable':'1'},'bomtype':'MBOM','pbomnameedit':'N2'},"
                        + "{'id':3,'materielitem':{'id':3,'number':'M3','status':'C','enable':'1'},'bomtype':'','materielpbom':" + p1 + ",'pbomnameedit':'X'},"
                        + "{'id':5,'materielitem':{'id':9},'bomtype':'PBOM','materielpbom':{'id':9},'pbomnameedit':'N2'}]", "'ids':[1,2,3]"));
        DynamicObject cleared = MemoryStore.get("mds_productfamily", 3);
        // Bill 3 has an empty bomtype, so its plan BOM and name are cleared rather than reported.
        assertNull(cleared.get("materielpbom"));
        assertNull(cleared.get("pbomnameedit"));
    }

    @Test
    void purQuotaRefusesOverlapWithStoredQuota() throws Exception {
        String org1 = "'createorg':{'id':1},";
        // Stored quota 1 covers 01-01 to 01-31 for org 1 and material 5. Bill 10 starts on 01-31,
        // sharing one day, and is reported with its own dates. Bill 11 starts on 02-01 and passes.
        // Bill 12 overlaps by date but is in org 2. Bill 13 has no material.
        assertErrors("{'10':['物料“钢”在生效日期2026-01-31和失效日期2026-02-28之间，已经定义了配额。'],'13':['该配额数据物料未找到。']}", run("PurQuotaAllocateListValidator", "mds_quotadata", "submit",
                "'mds_quotadata':[{'id':1," + org1 + "'material':{'id':5},'status':'C','enable':'1','effectdate':'2026-01-01','losedate':'2026-01-31'},"
                        + "{'id':10," + org1 + "'status':'A','material':{'id':5,'name':'钢'},'effectDate':'2026-01-31','loseDate':'2026-02-28','entryentity':[{'quotamod':100}]},"
                        + "{'id':11," + org1 + "'status':'A','material':{'id':5,'name':'钢'},'effectDate':'2026-02-01','loseDate':'2026-02-28','entryentity':[{'quotamod':100}]},"
                        + "{'id':12,'createorg':{'id':2},'status':'A','material':{'id':5,'name':'钢'},'effectDate':'2026-01-15','loseDate':'2026-02-15','entryentity':[{'quotamod':100}]},"
                        + "{'id':13," + org1 + "'status':'A','effectDate':'2026-03-01','loseDate':'2026-03-31','entryentity':[{'quotamod':100}]}]",
                "'ids':[10,11,13,12]"));
    }

    @Test
    void rPlanExceDeleteListsThePlanExecsUsingTheScheme() throws Exception {
        // Scheme 1 is referenced by PE1 and PE2, so both are listed; scheme 2 is unreferenced and
        // deletes without error.
        assertErrors("{'1':['被[PE1][PE2]需求计划运算方案已被引用，无法删除。']}", run("RPlanExceDeleteValidator", "mds_rplancal", "delete",
                "'mds_planexec':[{'id':1,'number':'PE1','rplancal':{'id':1}},{'id':2,'number':'PE2','rplancal':{'id':1}}],"
                        + "'mds_rplancal':[{'id':1},{'id':2}]", "'ids':[1,2]"));
    }

    @Test
    void stockRangeDefNamesDuplicateAndEmptyRowsBySeq() throws Exception {
        // In R1, rows 1 and 2 hold the same two customers in the other order, yet count as
        // duplicates, and row 3 has only isuse, so it is empty. R2's two rows, both with mrtype 1,
        // raise nothing.
        assertErrors("{'1':['第[1, 2]行，备货范围明细重复，请重新维护。','第[3]行备货范围明细为空，请检查数据。']}", run("StockRangeDefEditValidator", "mds_stockrangedef", "save",
                "'mds_stockrangedef':[{'id':1,'number':'R1','entryentity':[{'seq':1,'customer':[{'fbasedataid':{'id':7}},{'fbasedataid':{'id':3}}]},"
                        + "{'seq':2,'customer':[{'fbasedataid':{'id':3}},{'fbasedataid':{'id':7}}]},{'seq':3,'isuse':true}]},"
                        + "{'id':2,'number':'R2','entryentity':[{'seq':1,'mrtype':{'id':1}},{'seq':2,'mrtype':{'id':1},'isuse':true}]}]", "'ids':[1,2]"));
    }

    /** checkUnique: material, production org and auxiliary property make the key; rows named by seq. */
    @Test
    void checkUniqueNamesRepeatedRows() throws Exception {
        String m5 = "'material':" + M5;
        // Rows 1 and 4 share M5, prodorg 1 and no auxiliary property; row 2 differs by org 2 and
        // row 3 by 'red'.
        assertErrors("{'10':[\"需求版本'V1'第[1, 4]行数据重复。\"]}", run("PlanDataValidator", "mds_plandata", "save",
                "'mds_vrds':[" + V1 + "],'mds_plandata':[{'id':10,'fcvrnnum':" + V1 + ",'entryentity':[{" + m5 + ",'prodorg':{'id':1}},"
                        + "{" + m5 + ",'prodorg':{'id':2}},{" + m5 + ",'prodorg':{'id':1},'auxproperty':'red'},{" + m5 + ",'prodorg':{'id':1}}]}]", "'ids':[10]"));
    }

    /** 150 date columns with the version's plan data pass, 151 do not; a bill merges by day and entry key. */
    @Test
    void multiPlanDataDateLimitAndMergeIntoExistingPlan() throws Exception {
        StringBuilder dates = new StringBuilder();
        // Stored plan data 5 gets columns qty1 to qty149, covering 2026-01-01 to 2026-05-29.
        for (int i = 1; i <= 149; i++) {
            dates.append(i > 1 ? "," : "").append("{'fieldkey':'qty").append(i).append("','targetdate':'").append(LocalDate.of(2026, 1, 1).plusDays(i - 1)).append("'}");
        }
        // Bill 30 adds two new dates, 12-01 and 12-02, so 149+2=151, one over 150, hence "reduce
        // 1". Bill 31 adds 01-02, already qty2, and one new date, 12-01, reaching exactly 150.
        assertErrors("{'30':[\"版本编码'V1'时间列超长，请减少1个周期。\"]}", run("MultiPlanDataValidator", "mds_mdsplandatamulti", "save",
                "'mds_plandata':[{'id':5,'fcvrnnum':{'id':1},'org':{'id':3},'dateentity':[" + dates + "],"
                        + "'entryentity':[{'material':{'id':5},'edituser':{'id':100},'qty1':1,'qty2':2}]}],'mds_mdsplandatamulti':["
                        + "{'id':30,'fcvrnnum':" + V1 + ",'dateentity':[{'fieldkey':'qty1','targetdate':'2026-12-01'},{'fieldkey':'qty2','targetdate':'2026-12-02'}]},"
                        + "{'id':31,'fcvrnnum':" + V1 + ",'dateentity':[{'fieldkey':'qty1','targetdate':'2026-01-02'},{'fieldkey':'qty2','targetdate':'2026-12-01'}],"
                        + "'entryentity':[{'material':" + M5 + ",'qty1':20,'qty2':30},{'material':{'id':6,'number':'M6','status':'C','enable':'1'},'qty1':7}]}]",
                "'ids':[30,31]"));
        DynamicObject plan = MemoryStore.get("mds_plandata", 5);
        assertEquals(150, plan.getDynamicObjectCollection("dateentity").size());
        // The new date 12-01 becomes column qty150.
        assertEquals("qty150", plan.getDynamicObjectCollection("dateentity").get(149).getString("fieldkey"));
        var entries = plan.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        // For M5, qty1 keeps 1 because 01-01 is not in the bill, qty2 is replaced, 2 becoming 20
        // rather than 22, and qty150 takes 30.
        assertEquals("1,20,30", entries.get(0).get("qty1") + "," + entries.get(0).get("qty2") + "," + entries.get(0).get("qty150"));
        // M6 is added with the run's user 100, and its 7 goes into qty2, the 01-02 column.
        assertEquals("6,100,7", entries.get(1).getLong("material.id") + "," + entries.get(1).getLong("edituser.id") + "," + entries.get(1).get("qty2"));
        // Bill 31 takes the stored plan's org, 3, not V1's 9.
        assertEquals(3L, MemoryStore.get("mds_mdsplandatamulti", 31).getLong("org.id"));
    }

    /** Quota: bills of one batch overlapping at a shared day; ratios must sum to exactly 100. */
    @Test
    void purQuotaBatchOverlapAndRatioSum() throws Exception {
        String head = "'status':'A','material':{'id':6,'name':'铜'},";
        // Bill 1's 33.33+33.33+33.34 sums to exactly 100. Bill 2 starts on 03-31, bill 1's last
        // day, and is reported with bill 1's dates. Bill 3's 99.5 and bill 4's 100.5 are both
        // refused.
        assertErrors("{'2':['物料“铜”在生效日期2026-03-01和失效日期2026-03-31之间，已经定义了配额。'],'3':['该物料定额的分配比例之和不为100，请检查。'],"
                + "'4':['该物料定额的分配比例之和不为100，请检查。']}", run("PurQuotaAllocateListValidator", "mds_quotadata", "enable", "'mds_quotadata':["
                + "{'id':1," + head + "'effectdate':'2026-03-01','losedate':'2026-03-31','entryentity':[{'quotamod':33.33},{'quotamod':33.33},{'quotamod':33.34}]},"
                + "{'id':2," + head + "'effectdate':'2026-03-31','losedate':'2026-04-30','entryentity':[{'quotamod':100}]},"
                + "{'id':3," + head + "'effectdate':'2027-01-01','losedate':'2027-01-31','entryentity':[{'quotamod':60},{'quotamod':39.5}]},"
                + "{'id':4," + head + "'effectdate':'2028-01-01','losedate':'2028-01-31','entryentity':[{'quotamod':60},{'quotamod':40.5}]}]", "'ids':[1,2,3,4]"));
    }

    /** Save and submit: a supply org given twice in the entries, once per bill; every bill of the batch is checked. */
    @Test
    void purQuotaRefusesSupplyOrgTwiceOnSave() throws Exception {
        String o1 = "{'allocateorg':{'id':1,'name':'O1'}}";
        // Bill 1 repeats O1. Bill 2, with O1 and O2, passes. Bill 3 has no material. Bill 4
        // repeats O1 three times but gets one message.
        assertErrors("{'1':['物料“铜”在分录中供应组织“O1”设置重复。'],'3':['该配额数据物料未找到。'],'4':['物料“锡”在分录中供应组织“O1”设置重复。']}",
                run("PurQuotaAllocateListValidator", "mds_quotadata", "save", "'mds_quotadata':["
                + "{'id':1,'material':{'id':6,'name':'铜'},'entryentity':[" + o1 + "," + o1 + "]},"
                + "{'id':2,'material':{'id':6,'name':'铜'},'entryentity':[" + o1 + ",{'allocateorg':{'id':2,'name':'O2'}}]},"
                + "{'id':3,'entryentity':[" + o1 + "]},{'id':4,'material':{'id':7,'name':'锡'},'entryentity':[" + o1 + "," + o1 + "," + o1 + "]}]", "'ids':[1,2,3,4]"));
    }
}
