package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import runner.HostRunner;

class PlanDataValidatorTest {

    @Test
    void negativeQuantityIsRefusedAndGoodBillSaved() throws Exception {
        JSONObject out = HostRunner.run(JSON.parseObject("""
            {"user": 100, "org": 1,
             "store": {"mds_forecastplandata": [
               {"id": 10, "fcvrnnum": {"id": 1, "number": "V1", "vertype": "0", "enable": "1", "status": "C"},
                "entryentity": [{"material": {"id": 5, "number": "M5", "status": "C", "enable": "1"}, "qty1": -5}]},
               {"id": 11, "fcvrnnum": {"id": 1, "number": "V1", "vertype": "0", "enable": "1", "status": "C"},
                "entryentity": [{"material": {"id": 5, "number": "M5", "status": "C", "enable": "1"}, "qty1": 7}]}]},
             "run": {"kind": "operation", "entity": "mds_forecastplandata", "operation": "save",
                     "plugins": ["kd.mmc.mds.opplugin.validator.PlanDataValidator"], "ids": [10, 11]}}
            """));
        assertEquals("{\"10\":[\"'-5'格式有误。\"]}", out.getJSONObject("errors").toJSONString());
    }
}
