/*
 * Runs the plan data export plug-ins through HostRunner and checks what they produce. Each test
 * passes JSON holding a store of records and a run spec. It then either reopens the written
 * workbook and compares its rows as text, or reads the tips and cancel flag that the export click
 * returns. The cases cover the column export, the per-user multi export, refusals of the export
 * click, and the forecast export's nine weekly or monthly history columns. Two tests first run an
 * export that fails, then show that the next export on the same thread still comes out right.
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import runner.HostRunner;

class ExportPluginsTest {
    private static final String COLUMN = "kd.mmc.mds.opplugin.FCPlanDataColumnentryExportPlugin";
    private static final String FORECAST = "kd.mmc.mds.opplugin.FCPlanDataColumnentryForecastExportPlugin";
    /**
     * Only these three columns are requested; the expected rows show the export adding name, unit,
     * edit-stamp and date columns around them.
     */
    private static final String COLUMNS = """
        [["fcvrnnum.number", "需求版本.编码"], ["material.number", "物料编码"], ["prodorg.number", "生产组织"]]""";

    @TempDir
    Path dir;

    /**
     * The store and run fragments are spliced into JSON text, so each must be a valid list of
     * members without surrounding braces. The current user is 100 and the org is 1.
     */
    private JSONObject run(String store, String run) throws Exception {
        // Backslashes become slashes because a Windows temp path would otherwise turn into JSON
        // escape sequences inside the string.
        String out = dir.resolve("out.xlsx").toString().replace("\\", "/");
        return HostRunner.run(JSON.parseObject("{\"user\": 100, \"org\": 1, \"store\": {" + store + "}, \"run\": {\"kind\": \"export\", "
                + "\"columns\": " + COLUMNS + ", \"out\": \"" + out + "\", " + run + "}}"));
    }

    /** Rows of the rebuilt file as text; a number shows as value|format. */
    private static List<String> rows(JSONObject out) throws Exception {
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(out.getString("file")))) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell, so gaps inside a row show as "-".
                // Cells after a row's last value are not listed at all, as in the V2 row below.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "-" : cell.getCellType() == CellType.NUMERIC
                            ? cell.getNumericCellValue() + "|" + cell.getCellStyle().getDataFormatString() : cell.getStringCellValue());
                }
                rows.add(String.join(";", cells));
            }
        }
        return rows;
    }

    /**
     * The version is raw JSON, so passing "null" gives a bill without version.
     */
    private static String bill(int id, String version, String dates, String entries) {
        return "{\"id\": " + id + ", \"fcvrnnum\": " + version + ", \"dateentity\": [" + dates + "], \"entryentity\": [" + entries + "]}";
    }

    /**
     * Material n gets the number Mn and the name Matn, and the production org is always ORG1. The
     * more argument must start with a comma.
     */
    private static String entry(int material, String unit, String more) {
        return "{\"material\": {\"id\": " + material + ", \"number\": \"M" + material + "\", \"name\": \"Mat" + material + "\"},"
                + " \"prodorg\": {\"id\": 1, \"number\": \"ORG1\"}, \"baseunit\": " + unit + more + "}";
    }

    /**
     * The unit precision sets the number format: precision 0 gives #,##0 and precision 3 gives
     * #,##0.000.
     */
    private static final String PCS = "{\"id\": 2, \"name\": \"pcs\", \"precision\": 0}";
    private static final String KG = "{\"id\": 3, \"name\": \"kg\", \"precision\": 3}";

    /** An export that fails on a bill without version; the next export on the thread must not see its keys. */
    private void failedExport(String plugin) {
        // Bill 12 has no version, so the export must throw.
        assertThrows(RuntimeException.class, () -> run("\"mds_plandata\": [" + bill(12, "null", "", "") + "]", """
            "entity": "mds_plandata", "plugins": ["%s"], "selected": [12]""".formatted(plugin)));
    }

    @Test
    void columnExportRebuildsFileWithDateColumns() throws Exception {
        failedExport(COLUMN);
        // Trace: the header lists the dated columns of both bills in ascending order: 02-24, 03-03
        // and 03-10. Bill 10's qty3 is a delivery column and its qty4 has no date, and neither
        // appears, so M5's 99 is dropped. M5 of V1 has no value on 02-24 ("-"), gets 7 from qty2
        // on 03-03 and 12 from qty1 on 03-10.
        JSONObject out = run("""
            "mds_plandata": [%s, %s]""".formatted(
                bill(10, "{\"id\": 1, \"number\": \"V1\"}", """
                    {"fieldkey": "qty1", "targetdate": "2025-03-10"}, {"fieldkey": "qty2", "targetdate": "2025-03-03"},
                    {"fieldkey": "qty3", "targetdate": "2025-03-17", "deliverycolumn": true}, {"fieldkey": "qty4"}""",
                    entry(5, PCS, ", \"edituser\": {\"id\": 100, \"name\": \"Ann\"}, \"editdate\": \"2025-02-20 09:30:00\", \"qty1\": 12, \"qty2\": 7, \"qty3\": 99")
                    + "," + entry(6, KG, ", \"qty1\": 1.25, \"qty2\": 0")),
                bill(11, "{\"id\": 2, \"number\": \"V2\"}", "{\"fieldkey\": \"qty1\", \"targetdate\": \"2025-02-24\"}", entry(5, PCS, ", \"qty1\": 4"))), """
            "entity": "mds_plandata", "plugins": ["%s"], "selected": [10, 11]""".formatted(COLUMN));
        List<String> rows = rows(out);
        // Row 0 is the title, row 2 holds the field keys and row 3 the captions; the data starts
        // at row 4.
        assertEquals(List.of("mds_plandata;", "exported data",
                "fcvrnnum.number;material.number;material name;baseunit name;prodorg.number;edituser show;editcreatedate show;entrymodifier show;editdate show",
                "需求版本.编码;物料编码;物料编码.名称;计量单位.名称;生产组织;录入人;录入时间;修改人;修改时间;2025-02-24;2025-03-03;2025-03-10",
                "V1;M5;Mat5;pcs;ORG1;Ann;;;2025-02-20 09:30:00;-;7.0|#,##0;12.0|#,##0",
                "V1;M6;Mat6;kg;ORG1;;;;;-;0.0|#,##0.000;1.25|#,##0.000",
                "V2;M5;Mat5;pcs;ORG1;;;;;4.0|#,##0"), rows);
    }

    @Test
    void multiExportKeepsOnlyTheCurrentUsersEntries() throws Exception {
        String version = "{\"id\": 1, \"number\": \"V1\"}";
        // Bill 20 has entries of Ann (user 100, the current user) and of Bob (200), and has no
        // dates of its own. The only date column in the store is plan data 10's qty1 for the same
        // version, and only Ann's row is expected.
        JSONObject out = run("""
            "mds_plandata": [%s], "mds_mdsplandatamulti": [%s]""".formatted(
                bill(10, version, "{\"fieldkey\": \"qty1\", \"targetdate\": \"2025-03-03\"}", ""),
                bill(20, version, "", entry(5, PCS, ", \"edituser\": {\"id\": 100, \"name\": \"Ann\"}, \"qty1\": 3") + ","
                        + entry(6, PCS, ", \"edituser\": {\"id\": 200, \"name\": \"Bob\"}, \"qty1\": 9"))), """
            "entity": "mds_mdsplandatamulti", "plugins": ["%s"], "selected": [20],
            "pageCache": {"exporttype": "mds_mdsplandatamulti"}""".formatted(COLUMN));
        List<String> rows = rows(out);
        // The exporttype in the page cache names the template in the title row.
        assertEquals("需求计划处理录入人模板 # mds_mdsplandatamulti;", rows.get(0));
        assertEquals(List.of("V1;M5;Mat5;pcs;ORG1;Ann;;;;3.0|#,##0"), rows.subList(4, rows.size()));
    }

    private static String weekly(int id, String cytype, String day) {
        // The version id and number follow the bill id, with the given cycle type and day.
        return bill(id, "{\"id\": " + id + ", \"number\": \"V" + id + "\", \"cytype\": \"" + cytype + "\", \"dayofweek\": \"" + day + "\"}",
                "", entry(5, PCS, ""));
    }

    @Test
    void exportClickRefusesEmptyMixedAndUnalignedSelections() throws Exception {
        // Bills 1 and 3 are weekly, on day 1 and day 3; bill 2 is monthly on day 1. The second
        // case mixes cycle types and the third mixes days.
        String store = "\"mds_plandata\": [" + weekly(1, "1", "1") + "," + weekly(2, "3", "1") + "," + weekly(3, "1", "3") + "]";
        String[][] cases = {{"", "请选择至少一条记录。"}, {"1, 2", "请选择相同周期类型的单据进行导出操作。"},
                {"1, 3", "请选择同一时间点的单据进行导出操作。"}};
        for (String[] c : cases) {
            // Each refusal cancels the click with exactly one tip and writes no file.
            JSONObject out = run(store, """
                "entity": "mds_plandata", "plugins": ["%s"], "item": "export", "selected": [%s]""".formatted(FORECAST, c[0]));
            assertEquals(List.of(c[1]), out.getJSONArray("tips"));
            assertEquals(true, out.getBoolean("cancelled"));
            assertFalse(out.containsKey("file"));
        }
    }

    /** The nine header dates, latest first as the columns run, and the data rows of a forecast export. */
    private List<String> forecast(String cytype, String day, String history) throws Exception {
        // Version type "0" keys history by material and production org only, so the his records
        // need no auxiliary property.
        String version = "{\"id\": 1, \"number\": \"V1\", \"vertype\": \"0\", \"cytype\": \"" + cytype + "\", \"dayofweek\": \"" + day + "\"}";
        JSONObject out = run("""
            "mds_vrds": [%s], "mds_historydata": [%s], "mds_plandata": [%s]""".formatted(version, history,
                bill(10, version, "{\"fieldkey\": \"qty1\", \"targetdate\": \"2025-03-03\"}", entry(5, PCS, ", \"qty1\": 2") + "," + entry(6, KG, ", \"qty1\": 0"))), """
            "entity": "mds_plandata", "plugins": ["%s"], "item": "export", "selected": [10]""".formatted(FORECAST));
        assertEquals("{\"exportcytype\":\"" + cytype + "\",\"dayofweek\":\"" + day + "\"}", out.getJSONObject("pageCache").toJSONString());
        List<String> rows = rows(out);
        // The five fixed columns come first, so header cells 5 to 13 are the nine history dates.
        List<String> result = new ArrayList<>(List.of(rows.get(3).split(";")).subList(5, 14));
        result.addAll(rows.subList(4, rows.size()));
        return result;
    }

    private static String his(int material, LocalDate date, int qty) {
        return "{\"fcvrnnum\": {\"id\": 1}, \"material\": {\"id\": " + material + "}, \"prodorg\": {\"id\": 1}, \"bizdate\": \"" + date + "\", \"qty\": " + qty + "}";
    }

    @Test
    void forecastExportAddsNineWeeklyHistoryColumns() throws Exception {
        // Day "3" moves the Monday week start two days, so periods start on Wednesday. start is
        // the current period's start, and the nine history columns run from start minus one week
        // back to start minus nine weeks.
        LocalDate start = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.WEDNESDAY));
        List<String> expected = new ArrayList<>();
        for (int k = 1; k <= 9; k++) {
            expected.add(start.minusWeeks(k).toString());
        }
        // M5: 3 and 4 both fall in the week before start, giving 7. The 5 lands in the oldest
        // column. The 50 lies before the window and the 100 in the current period, and both are
        // dropped. M6's 6 falls two weeks back. The cell after the history is the plan quantity
        // qty1.
        String history = String.join(",", his(5, start.minusWeeks(1), 3), his(5, start.minusDays(1), 4),
                his(5, start.minusWeeks(9), 5), his(5, start.minusWeeks(9).minusDays(1), 50), his(5, start, 100), his(6, start.minusWeeks(2), 6));
        expected.add("V1;M5;Mat5;pcs;ORG1;7.0|#,##0;" + "0.0|#,##0;".repeat(7) + "5.0|#,##0;2.0|#,##0");
        expected.add("V1;M6;Mat6;kg;ORG1;0.0|#,##0.000;6.0|#,##0.000;" + "0.0|#,##0.000;".repeat(7) + "0.0|#,##0.000");
        failedExport(FORECAST);
        assertEquals(expected, forecast("1", "3", history));
    }

    @Test
    void monthlyHistoryColumnsStartOnTheVersionsDay() throws Exception {
        LocalDate today = LocalDate.now();
        // With day "5", a month's period starts on its 5th. Before the 5th, today still belongs to
        // the period that began in the previous month, so month moves back one.
        LocalDate month = today.withDayOfMonth(1).minusMonths(today.getDayOfMonth() < 5 ? 1 : 0);
        List<String> expected = new ArrayList<>();
        for (int k = 1; k <= 9; k++) {
            expected.add(month.minusMonths(k).plusDays(4).toString());
        }
        // A record on the 11th of the month three periods back sums into the third history column,
        // which gives the 0, 0, 8 after the fixed columns.
        List<String> got = forecast("3", "5", his(5, month.minusMonths(3).plusDays(10), 8));
        assertEquals(expected, got.subList(0, 9));
        assertEquals("V1;M5;Mat5;pcs;ORG1;0.0|#,##0;0.0|#,##0;8.0|#,##0", String.join(";", List.of(got.get(9).split(";")).subList(0, 8)));
    }
}
