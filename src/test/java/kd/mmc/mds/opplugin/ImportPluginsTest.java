/*
 * Drives the three plan-data import plugins end to end through HostRunner. Each test writes .xlsx
 * sheets into a JUnit temp directory, runs an import against an in-memory store seeded from STORE,
 * and checks the returned results and the store afterwards. sheet builds a workbook whose data
 * begins below two title rows. run wraps the file paths and the store into the runner's JSON
 * input. errors and qtyByDate reduce the output to strings the assertions compare. Every run call
 * builds its store text afresh from STORE plus the extra tables passed in.
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import runner.HostRunner;

class ImportPluginsTest {
    /**
     * Simple class names of the plugins under test; run prefixes them with the kd.mmc.mds.opplugin
     * package.
     */
    private static final String PLAIN = "FCPlanDataColumnentryImportPlugin";
    private static final String MDS = "FCPlanDataColumnentryMDSImportPlugin";
    private static final String MULTI = "FCPlanDataColumnentryMDSMultiImportPlugin";
    /**
     * Field-code row placed above the header names: column 1 maps to the version number and column
     * 2 to the material number, while date columns get no code cell.
     */
    private static final String CODES = "fcvrnnum.number,material.number";
    /**
     * Seed data for every import. As the tests show, cytype 1 sums into one weekday per week
     * (dayofweek counted from Monday as 1), cytype 2 keeps each day, and cytype 3 sums into day
     * dayofweek of each month. The trailing %s is where extraStore is inserted, so extraStore must
     * be empty or start with a comma.
     */
    private static final String STORE = """
        {"mds_vrds": [{"id": 1, "number": "V1", "cytype": "1", "dayofweek": "1"}, {"id": 2, "number": "V2", "cytype": "2"},
                      {"id": 3, "number": "V3", "cytype": "3", "dayofweek": "10"}, {"id": 4, "number": "V4", "cytype": "1", "dayofweek": "3"}],
         "bd_material": [{"id": 5, "number": "M1", "baseunit": {"id": 50}}, {"id": 6, "number": "M2", "baseunit": {"id": 60}}],
         "bos_user": [{"id": 100, "number": "U100", "name": "张三"}, {"id": 200, "number": "U200", "name": "李四"}],
         "mds_plandata": [{"id": 9, "fcvrnnum": {"id": 1, "number": "V1"}, "billstatus": "C"},
                          {"id": 8, "fcvrnnum": {"id": 2, "number": "V2"}, "billstatus": "B"}] %s}""";

    /**
     * A fresh directory per test, holding every workbook that test writes.
     */
    @TempDir
    Path dir;

    @Test
    void importSumsWeeksKeepsDaysAndReopensTheVersionsBills() throws Exception {
        // The blank version cell on the M2 row continues V1, so V1 has two material rows and V2
        // has one.
        JSONObject out = run(PLAIN, "mds_plandata", "", CODES, "版本,物料,2024-01-01,2024-01-02,2024-01-08,2024-01-09",
                "V1,M1,1,2,3,4", ",M2,5,6,7,8", "V2,M1,10,0,0,20");
        // One bill per version comes back for the single sheet.
        assertEquals(2, out.getJSONArray("results").getJSONObject(0).getJSONArray("data").size());
        JSONArray bills = out.getJSONObject("store").getJSONArray("mds_plandata");
        // V1's seeded bill in status C is reopened to A, while V2's bill in status B is left as it
        // was.
        assertEquals("A", bills.getJSONObject(0).getString("billstatus"));
        assertEquals("B", bills.getJSONObject(1).getString("billstatus"));
        // New bills are appended after the two seeded ones: index 2 holds V1 and index 3 holds V2.
        JSONObject weekly = bills.getJSONObject(2);
        // V1 is weekly on Monday: 2024-01-01 and 01-02 give 1+2=3 on Monday 01-01, and 01-08 and
        // 01-09 give 3+4=7 on 01-08.
        assertEquals("{2024-01-01=3, 2024-01-08=7}", qtyByDate(weekly, 0));
        assertEquals("{2024-01-01=11, 2024-01-08=15}", qtyByDate(weekly, 1));
        // The entry's base unit comes from material M2's baseunit, 60.
        assertEquals(60, weekly.getJSONArray("entryentity").getJSONObject(1).getJSONObject("baseunit").getIntValue("id"));
        JSONObject daily = bills.getJSONObject(3);
        // V2 keeps every day, including the zero quantities.
        assertEquals("{2024-01-01=10, 2024-01-02=0, 2024-01-08=0, 2024-01-09=20}", qtyByDate(daily, 0));
        // The quantity fields run up to qty150, and columns with no date stay at 0.
        assertEquals(0, daily.getJSONArray("entryentity").getJSONObject(0).getIntValue("qty150"));
    }

    @Test
    void mdsImportTakesAndFreesTheMutexAndRejectsAVersionAnotherUserImports() throws Exception {
        // User 200 already holds the import lock on version V2 (id 2).
        JSONObject out = run(MDS, "mds_plandata", """
                , "bos_datamutex": [{"entitykey": "mds_vrds", "objectid": "2", "operationkey": "importdata", "userid": 200}]""",
                CODES, "版本,物料,2024-01-30,2024-02-02", "V3,M1,1,2", "V2,M1,3,4", ",M2,5,6");
        assertEquals(2, out.getJSONArray("results").size());
        // The key is the sheet row of the V2 row: rows 0–1 are titles, 2 holds the codes, 3 the
        // names, and data starts at 4. Its continuation row 6 gets no message of its own.
        assertEquals("{\"5\":[\"需求版本'V2'正在被用户'李四'导入数据，请稍后再试。\"]}", errors(out).toJSONString());
        JSONArray bills = out.getJSONObject("store").getJSONArray("mds_plandata");
        // Only V3's new bill is added; both V2 rows are rejected.
        assertEquals(3, bills.size());
        // V3 is monthly on day 10, so each date moves to day 10 of its own month: 01-30 goes to
        // 01-10 and 02-02 goes to 02-10.
        assertEquals("{2024-01-10=1, 2024-02-10=2}", qtyByDate(bills.getJSONObject(2), 0));
        JSONArray locks = out.getJSONObject("store").getJSONArray("bos_datamutex");
        // The lock taken for V3 is released after the import; only user 200's lock is left.
        assertEquals(1, locks.size());
        assertEquals(200, locks.getJSONObject(0).getIntValue("userid"));
    }

    @Test
    void multiImportRefusesAnyImportLockAndStampsTheImportingUser() throws Exception {
        JSONObject out = run(MULTI, "mds_mdsplandatamulti", """
                , "bos_datamutex": [{"entitykey": "mds_vrds", "objectid": "2", "operationkey": "importdata", "userid": 100}]""",
                CODES, "版本,物料,2024-01-01,2024-01-02", "V1,M1,1,2", "V2,M1,3,4");
        assertEquals("{\"5\":[\"需求版本'V2'正在被用户'张三'导入数据，请稍后再试。\"]}", errors(out).toJSONString());
        JSONArray bills = out.getJSONObject("store").getJSONArray("mds_mdsplandatamulti");
        assertEquals(1, bills.size());
        // The creator is the importing user, 100.
        assertEquals("U100", bills.getJSONObject(0).getJSONObject("creator").getString("number"));
        // V1 is weekly on Monday: 1+2=3 on 01-01.
        assertEquals("{2024-01-01=3}", qtyByDate(bills.getJSONObject(0), 0));
    }

    @Test
    void weekAndMonthBucketsFollowTheOffsetAndANonNumericCellKeepsTheDays() throws Exception {
        JSONObject out = run(PLAIN, "mds_plandata", "", CODES,
                "版本,物料,2024-01-01,2024-01-02,2024-01-07,2024-01-08,2024-01-31,2024-02-01,2024-02-29",
                "V4,M1,1,2,3,4,5,6,7", "V3,M1,1,2,3,4,5,6,7", "V1,M2,1,x,3,4,5,6,7");
        JSONArray bills = out.getJSONObject("store").getJSONArray("mds_plandata");
        // V4 uses Wednesday (3) of each Monday–Sunday week. 01-01, 01-02 and 01-07 give 1+2+3=6 on
        // 01-03. 01-08 gives 4 on 01-10. 01-31 and 02-01 give 5+6=11 on 01-31. 02-29 gives 7 on
        // 02-28.
        assertEquals("{2024-01-03=6, 2024-01-10=4, 2024-01-31=11, 2024-02-28=7}", qtyByDate(bills.getJSONObject(2), 0));
        // V3 monthly: the January columns give 1+2+3+4+5=15 on 01-10, and the February columns
        // give 6+7=13 on 02-10.
        assertEquals("{2024-01-10=15, 2024-02-10=13}", qtyByDate(bills.getJSONObject(3), 0));
        // The non-numeric cell 'x' makes the weekly V1 bill keep every day column, and the text
        // stays as the cell value.
        assertEquals("{2024-01-01=1, 2024-01-02=x, 2024-01-07=3, 2024-01-08=4, 2024-01-31=5, 2024-02-01=6, 2024-02-29=7}",
                qtyByDate(bills.getJSONObject(4), 0));
    }

    @Test
    void badSheetsFailOnlyTheirOwnBatchesWithTheMessageOnTheRow() throws Exception {
        // Each plugin gets the same sheets, MULTI included, against mds_plandata.
        for (String plugin : new String[]{PLAIN, MDS, MULTI}) {
            JSONObject out = run(plugin, "mds_plandata", "", CODES, "版本,物料,abc,1800-01-01,,2024-01-05,2024-01-05",
                    "V1,M1,1,2,,3,4", "V2,M1,1,2,,3,4");
            // Every header problem is joined into one message on the first data row, with 1-based
            // columns: abc is column 3, 1800 is column 4, the blank header is column 5, and the
            // repeated date is in columns 6 and 7.
            assertEquals("{\"4\":[\"第3列[abc]时间格式有误，请修改。，第4列年份超出范围，请重新输入。，请填写第[5]列。，第[6, 7]列重复日期为'2024-01-05'\"]}",
                    errors(out).toJSONString(), plugin);
            // No bill is added when the header is refused.
            assertEquals(2, out.getJSONObject("store").getJSONArray("mds_plandata").size());
            // The null row leaves sheet row 7 empty, so the second V1 row sits on row 8, after V2
            // and its continuation row.
            out = run(plugin, "mds_plandata", "", List.of(sheet(CODES, "版本,物料,2024-01-05", "V1,M1,1", "V2,M1,1", ",M2,1", null, "V1,M2,1"),
                    sheet(CODES, "版本,物料,2024-01-05", "V2,M1,1", ",M2,1", ",M1,1")));
            // V1's rows 4 and 8 are not adjacent, and the message lands on the later row.
            assertEquals("{\"8\":[\"需求版本'V1'的数据行不连续，请放在一起导入\"]}", errors(out).toJSONString(), plugin);
            // V1's seeded bill stays in C because its batch failed, unlike the first test, where
            // the import reopened it.
            assertEquals("C", out.getJSONObject("store").getJSONArray("mds_plandata").getJSONObject(0).getString("billstatus"));
            JSONArray results = out.getJSONArray("results");
            // The second sheet holds only V2 and its continuation rows, and it succeeds.
            assertTrue(results.getJSONObject(results.size() - 1).getBooleanValue("success"), plugin);
        }
        StringBuilder names = new StringBuilder("版本,物料");
        // 151 consecutive days from 2024-01-01, one more than the 150-column limit.
        for (int i = 0; i < 151; i++) {
            names.append(',').append(LocalDate.of(2024, 1, 1).plusDays(i));
        }
        assertEquals("{\"4\":[\"时间列超长，请控制在150个时间周期内\"]}",
                errors(run(PLAIN, "mds_plandata", "", CODES, names.toString(), "V1,M1,1")).toJSONString());
        List<String> rows = new ArrayList<>(List.of(CODES, "版本,物料,2024-01-05"));
        // i runs from 0 to 10000 inclusive, giving 10001 data rows, one over the limit.
        for (int i = 0; i <= 10000; i++) {
            rows.add("V1,M1,1");
        }
        JSONObject out = run(PLAIN, "mds_plandata", "", rows.toArray(new String[0]));
        assertEquals("{\"4\":[\"导入物料行数为10001，超过10000行，请分批导入。\"]}", errors(out).toJSONString());
        // The whole sheet's result fails, not just a batch.
        assertFalse(out.getJSONArray("results").getJSONObject(0).getBooleanValue("success"));
    }

    /** Imports one sheet of the rows. */
    private JSONObject run(String plugin, String entity, String extraStore, String... rows) throws Exception {
        return run(plugin, entity, extraStore, List.of(sheet(rows)));
    }

    /** An .xlsx with a two-row title, then the rows from row 2 (codes, names, data); a null row is left out of the file. */
    private Path sheet(String... rows) throws Exception {
        // nanoTime keeps file names distinct, since one test may write several sheets.
        Path file = dir.resolve("sheet" + System.nanoTime() + ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            // The two title rows put input row r on sheet row r+2, which is why row messages are
            // keyed from 4 for the first data row.
            sheet.createRow(0).createCell(0).setCellValue("计划数据");
            sheet.createRow(1).createCell(0).setCellValue("日期列无编码");
            for (int r = 0; r < rows.length; r++) {
                // A null still advances r, leaving that sheet row blank.
                if (rows[r] == null) {
                    continue;
                }
                Row row = sheet.createRow(r + 2);
                // Limit -1 keeps trailing empty strings so cells keep their column positions; for
                // example ",M2,5" gives "", "M2", "5".
                String[] cells = rows[r].split(",", -1);
                for (int c = 0; c < cells.length; c++) {
                    // Only all-digit cells become numbers, so dates, "x" or a minus sign stay
                    // text; empty strings get no cell at all.
                    if (cells[c].matches("\\d+")) {
                        row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
                    } else if (!cells[c].isEmpty()) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }

    private JSONObject run(String plugin, String entity, String extraStore, List<Path> files) throws Exception {
        // User 100 and org 1 act as the importer; extraStore fills STORE's placeholder, and the
        // paths go in as a JSON array.
        return HostRunner.run(JSON.parseObject("""
            {"user": 100, "org": 1, "store": %s,
             "run": {"kind": "import", "entity": "%s", "plugins": ["kd.mmc.mds.opplugin.%s"], "files": %s}}
            """.formatted(STORE.formatted(extraStore), entity, plugin, JSON.toJSONString(files.stream().map(Path::toString).toList()))));
    }

    /** Every row message of the run, by sheet row. */
    private static JSONObject errors(JSONObject out) {
        // JSONObject(true) keeps insertion order; a row number seen in more than one result keeps
        // the later message.
        JSONObject all = new JSONObject(true);
        for (Object result : out.getJSONArray("results")) {
            for (Object data : ((JSONObject) result).getJSONArray("data")) {
                JSONObject rows = ((JSONObject) data).getJSONObject("convertResult");
                // A data item without convertResult adds nothing.
                all.putAll(rows == null ? Map.of() : rows);
            }
        }
        return all;
    }

    /** An entry's quantities by the target date of their column. */
    private static String qtyByDate(JSONObject bill, int entry) {
        // TreeMap orders the yyyy-MM-dd keys by date, so the output is stable, for example
        // {2024-01-01=3, 2024-01-08=7}.
        Map<String, String> byDate = new TreeMap<>();
        JSONObject row = bill.getJSONArray("entryentity").getJSONObject(entry);
        for (Object date : bill.getJSONArray("dateentity")) {
            JSONObject d = (JSONObject) date;
            // substring(0, 10) drops any time part of targetdate; fieldkey names the entry's
            // quantity field, such as qty1.
            byDate.put(d.getString("targetdate").substring(0, 10), row.getString(d.getString("fieldkey")));
        }
        return byDate.toString();
    }
}
