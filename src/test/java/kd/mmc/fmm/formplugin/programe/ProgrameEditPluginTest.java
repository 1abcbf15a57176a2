/*
 * Runs the programe edit form through scenarios on the ProgrameData set. They cover process rows
 * taken from a production line, process numbering and deletion guards, version locking, component
 * defaults, BOM loading with jump levels and tiers, bounds set by assigned quantities, the submit
 * prompt and tier ranges. Results are compared by flattening the first or last printed model with
 * rows.
 */
package kd.mmc.fmm.formplugin.programe;

import static kd.mmc.fmm.formplugin.programe.ProgrameData.LOADED;
import static kd.mmc.fmm.formplugin.programe.ProgrameData.START;
import static kd.mmc.fmm.formplugin.programe.ProgrameData.model;
import static kd.mmc.fmm.formplugin.programe.ProgrameData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ProgrameEditPluginTest {

    /**
     * Joins the given keys of each row with commas and separates rows with " | ". An absent value
     * prints as null, and an empty entry gives "". No comma is written before any key equal to
     * keys[0].
     */
    private static String rows(JSONObject m, String entry, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (Object o : m.getJSONArray(entry)) {
            JSONObject row = (JSONObject) o;
            sb.append(sb.length() > 0 ? " | " : "");
            for (String k : keys) {
                sb.append(k.equals(keys[0]) ? "" : ",").append(row.get(k));
            }
        }
        return sb.toString();
    }

    @Test
    void processRowsComeFromTheAuditedLine() {
        Scenario s = run(START + """
            { "set": "proroute", "value": 50 }, { "f7": "prostatge", "row": 0 }, { "print": "model" },
            { "set": "proroute", "value": 3000000051 }, { "confirm": "Yes" }, { "print": "model" }""");
        s.has("f7 prostatge mpdm_workprocedure rows [61, 62, 63]", "confirm {\"oldVal\":50,\"field\":\"proroute\",\"callBackId\":\"proRouteChange\",\"newVal\":3000000051}");
        JSONObject first = firstModel(s);
        // Strategy 80 comes from work centre 50. Both units come from the paint's base unit 1.
        // Fill is a stage row because of its step flag, and Mix is the milestone.
        assertEquals("10,61,Mix,,false,true,80,1,1 | 20,62,Grind,10,false,false,80,1,1 | 30,63,Fill,20,true,false,80,1,1",
            rows(first, "entryentity", "processno", "prostatge", "prostatgedesc", "parentprocessno", "isstage", "milestone",
                "proctrlstrategy", "probaseunit", "prounit"));
        assertEquals(1, first.get("baseunit"));
        assertEquals(0, model(s).getJSONArray("entryentity").size());
    }

    private static JSONObject firstModel(Scenario s) {
        // Takes the first printed model. If none was printed, get() throws NoSuchElementException.
        return com.alibaba.fastjson.JSON.parseObject(s.lines().stream().filter(l -> l.startsWith("model ")).findFirst().get().substring(6));
    }

    @Test
    void processNumbersStayUniqueAndParentsFollow() {
        // Setting row 0 to 20 is refused as a duplicate, and 15 is then accepted. Picking
        // procedure 63 makes row 1 Fill. Clearing row 2's stage flag asks, and No leaves it set.
        // An invalidity time earlier than the validity time gives a tip. add_pro adds row 3 and
        // del_pro removes it again.
        Scenario s = run(START + """
            { "set": "proroute", "value": 50 }, { "set": "processno", "value": 20, "row": 0 }, { "set": "processno", "value": 15, "row": 0 },
            { "set": "prostatge", "value": 63, "row": 1 }, { "set": "isstage", "value": false, "row": 2 }, { "confirm": "No" },
            { "set": "validate", "value": "2024-05-01" }, { "set": "invalidate", "value": "2024-04-01" }, { "op": "add_pro" },
            { "select": [3], "entry": "entryentity" }, { "op": "del_pro" }, { "print": "model" }""");
        s.has("tip 工序号“20”重复，请修改。", "confirm {\"callBackId\":\"del_active\"}", "tip 生效时间必须大于失效时间。",
            "op add_pro after ok", "op del_pro after ok");
        JSONObject m = model(s);
        assertEquals("15,,Mix,false | 20,15,Fill,true | 30,15,Fill,true", rows(m, "entryentity", "processno", "parentprocessno", "prostatgedesc", "isstage"));
        // The invalidity time that came before the validity time is not kept.
        assertEquals(null, m.get("invalidate"));
    }

    @Test
    void addedProcessTakesTheNextNumberAndActivitiesTheirUnit() {
        Scenario s = run(START + """
            { "set": "proroute", "value": 50 }, { "op": "add_pro" }, { "rowClick": "entryentity", "row": 2 }, { "op": "add_active" },
            { "set": "activenum", "value": 41, "row": 0 }, { "print": "model" }""");
        // With rows 10, 20 and 30, the added process gets 40 and takes the same strategy 80 and
        // units. The added activity 41 takes its own unit 1.
        assertEquals("40,80,1,1", rows(model(s), "entryentity", "processno", "proctrlstrategy", "probaseunit", "prounit").split(" \\| ")[3]);
        assertEquals("41,1", rows(model(s), "activeentity", "activenum", "activeunit"));
        // Without a product, add_pro shows a tip and is cancelled.
        run("{ \"open\": \"fmm_programe\" }, { \"op\": \"add_pro\" }").has("tip 请填写产品编码。", "op add_pro before cancel");
    }

    @Test
    void versionIsLockedUnlessTheMaterialOrTheOrgUsesVersions() {
        // Under org 101 the version is enabled for the paint because of the org parameter, and its
        // F7 lists only 601 of the paint's versions. Under org 100 it follows the material: Resin
        // is enabled and takes its version 603, while Base mix is disabled. Back under org 101,
        // Solvent has no version, so B1_V1 of type C is created and saved.
        Scenario s = run("""
            { "open": "fmm_programe" }, { "set": "createorg", "value": 101 }, { "set": "material", "value": 201 }, { "f7": "version" },
            { "print": "model" }, { "set": "createorg", "value": 100 }, { "set": "material", "value": 202 }, { "confirm": "Yes" },
            { "print": "model" }, { "set": "material", "value": 203 }, { "confirm": "Yes" }, { "set": "createorg", "value": 101 },
            { "set": "material", "value": 205 }, { "confirm": "Yes" }, { "print": "store bd_bomversion_new" }""");
        s.has("enable version true", "f7 version bd_bomversion_new rows [601]", "enable version false", "enable version true",
            "enable version false", "enable version true", "save bd_bomversion_new")
            .contains("bd_bomversion_new {\"id\":10000000009,", "\"number\":\"B1_V1\",\"enable\":\"1\",\"type\":\"C\",\"material\":205");
        assertEquals(603, model(s).get("version"));
        assertEquals(601, firstModel(s).get("version"));
        assertEquals(1.0, firstModel(s).getDouble("yieldrate"));
    }

    @Test
    void headChangesAskBeforeClearingTheComponents() {
        // Changing the material with No keeps the paint. With a component selected, clearing the
        // expand config asks, and Yes removes the components. The material change is then
        // accepted. Loading with config 95 for Resin finds no BOM.
        Scenario s = run(LOADED + """
            { "set": "material", "value": 202 }, { "confirm": "No" }, { "select": [0], "entry": "groupentity" }, { "set": "expandconfig", "value": null },
            { "confirm": "Yes" }, { "print": "model" }, { "set": "material", "value": 202 }, { "confirm": "Yes" }, { "print": "model" },
            { "set": "expandconfig", "value": 95 }, { "op": "loadbom" }""");
        s.has("confirm {\"oldVal\":201,\"field\":\"material\",\"unitId\":1,\"callBackId\":\"matChange\"}",
            "confirm {\"oldVal\":95,\"field\":\"expandconfig\",\"callBackId\":\"expandChange\"}", "tip 不存在满足条件的BOM。");
        JSONObject kept = firstModel(s);
        assertEquals(201, kept.get("material"));
        assertEquals(0, kept.getJSONArray("groupentity").size());
        assertEquals(202, model(s).get("material"));
    }

    @Test
    void componentTakesItsDefaultsFromTheMaterial() {
        // Row 0's defaults come from Resin: description, base unit, scrap rate 0.02 from plan 82,
        // and attribute, issue mode and warehouse from mft info 91. Its location F7 lists the
        // warehouse's locations 401 and 402. Before type B is picked, row 1's material F7 omits
        // Resin. Owner becomes editable for a supplier owner type and not for an org. Type C then
        // sets issue mode 11040 and supply org 100.
        Scenario s = run(START + """
            { "op": "add_group" }, { "set": "entrymaterial", "value": 202, "row": 0 }, { "f7": "entryversion", "row": 0 },
            { "f7": "entrylocation", "row": 0 }, { "f7": "entryoutlocation", "row": 0 }, { "op": "add_group" },
            { "f7": "entrymaterial", "row": 1 }, { "set": "prodtype", "value": "B", "row": 1 }, { "f7": "entrymaterial", "row": 1 },
            { "set": "entryownertype", "value": "bd_supplier", "row": 1 }, { "set": "entryownertype", "value": "bos_org", "row": 1 },
            { "set": "prodtype", "value": "C", "row": 1 }, { "print": "model" }""");
        s.has("enable entryversion true row 0", "f7 entryversion bd_bomversion_new rows [603]", "f7 entrylocation bd_location rows [401, 402]",
            "f7 entryoutlocation bd_location rows []", "f7 entrymaterial bd_material rows [203, 204, 205]",
            "f7 entrymaterial bd_material rows [202, 203, 204, 205]", "enable entryowner true row 1", "enable entryowner false row 1");
        // null is turned into 0 so that absent values and zeros compare the same way.
        assertEquals("D,A,Resin,1,0.02,10030,11010,301,0 | C,B,,0,0,,11040,0,100",
            rows(model(s), "groupentity", "prodtype", "investproduct", "entrydesc", "entryunit", "scraprate", "entrymaterialattr",
                "entryissuemode", "entrywarehouse", "entrysupplyorg").replace("null", "0"));
    }

    @Test
    void headBomLoadsComponentsTiersAndCarryOuts() {
        // After the first print, the steps load Base mix alone (a jump row), then two rows at
        // once, then Resin, which is not a jump row.
        Scenario s = run(LOADED + """
            { "print": "model" }, { "select": [1], "entry": "groupentity" }, { "op": "loadbom" }, { "select": [0, 1], "entry": "groupentity" },
            { "op": "loadbom" }, { "select": [0], "entry": "groupentity" }, { "op": "loadbom" }, { "print": "model" }""");
        s.has("success 加载成功。", "success 加载成功。", "tip 只能选中一行数据进行加载。", "tip 非跳层件不能进行数据加载。");
        JSONObject head = firstModel(s);
        // Base mix's 1/2 scales Pigment's 3 to 1.5 per unit. Its tiers 1 and 2 become 0.5 and 1.0
        // in the tier check below. Solvent keeps its denominator of 10 as a type-B row.
        assertEquals("202,D,A,2,1,0.1,B | 203,D,A,1,2,0,B | 204,D,A,1.5,1,0,B | 205,B,B,1,10,0,B",
            rows(head, "groupentity", "entrymaterial", "prodtype", "investproduct", "entryqtynumerator", "entryqtydenominator", "tobeassignrate", "createtype"));
        JSONArray groups = head.getJSONArray("groupentity");
        // Pigment's sourceid links it to Base mix's row id, and parentmatno 2 is Base mix's
        // one-based row.
        assertEquals(groups.getJSONObject(1).get("cgroupid"), groups.getJSONObject(2).get("sourceid"));
        assertEquals(2, groups.getJSONObject(2).get("parentmatno"));
        assertEquals("0,10,0.5,A | 10,100,1.0,A", rows(groups.getJSONObject(2), "stageentity", "batchstartqty", "batchendqty", "stagenumerator", "stagetype"));
        // Reloading Base mix places Pigment after Solvent.
        assertEquals("202 | 203 | 205 | 204", rows(model(s), "groupentity", "entrymaterial"));
        // Without the expand config, loading asks for the material and the config, and the
        // operation is cancelled.
        run(START + "{ \"op\": \"loadbom\" }").has("tip 请填写物料编码和BOM展开设置。", "op loadbom before cancel");
        // Swapping 201 for 202 in START makes Resin the head. No pdm_mftbom has Resin as its head,
        // so no BOM is found.
        run(START.replace("201", "202") + "{ \"set\": \"expandconfig\", \"value\": 95 }, { \"op\": \"loadbom\" }").has("tip 不存在满足条件的BOM。");
    }

    /** A manual Resin row (4) of which 1 is assigned to Mix, the copy at row 1. */
    private static final String ASSIGNED = START + """
        { "set": "proroute", "value": 50 }, { "op": "add_group" }, { "set": "entrymaterial", "value": 202, "row": 0 },
        { "set": "entryqtynumerator", "value": 4, "row": 0 }, { "set": "fixscrap", "value": 0.3, "row": 0 },
        { "op": "pro_assign" }, { "child": true }, { "select": [0], "entry": "entryentity" }, { "select": [0], "entry": "groupentity" },
        { "set": "qtynumerator", "value": 1, "row": 0 }, { "set": "assignfixscrap", "value": 0.1, "row": 0 }, { "op": "input" }, { "op": "ok" },
        """;

    @Test
    void assignedQuantitiesBoundTheStandardQuantity() {
        // A standard quantity of 0.5 is refused because it is below the 1 already assigned, and 6
        // is then accepted. The process number and description changes are made on process row 0.
        Scenario s = run(ASSIGNED + """
            { "set": "entryqtynumerator", "value": 0.5, "row": 0 }, { "set": "entryqtynumerator", "value": 6, "row": 0 },
            { "set": "fixscrap", "value": 0.5, "row": 0 }, { "set": "processno", "value": 15, "row": 0 },
            { "set": "prostatgedesc", "value": "Mixing", "row": 0 }, { "print": "model" }""");
        s.has("return [{\"isstage\":false,\"qtynumerator\":1,", "tip “标准用量：分子”/“标准用量：分母”大于该组件所有已分配分录");
        // 6 minus the assigned 1 leaves 5 to assign, and scrap 0.5 minus the assigned 0.1 leaves
        // 0.4. The copy keeps 1 and 0.1 and follows Mix's new number 15.
        assertEquals("6,5,0,0.4,,0 | 6,0,1,0,15,0.1", rows(model(s), "groupentity", "entryqtynumerator", "assignnumerator", "qtynumerator",
            "tobeassignrate", "entryprono", "assignrate"));
        // Renaming process row 0 to Mixing is carried to the copy's description, which keeps
        // procedure 61.
        assertEquals("Mixing,61", rows(model(s), "groupentity", "groupstatgedesc", "prodstage").split(" \\| ")[1]);
    }

    @Test
    void assignedRowsAndProcessesAreKeptFromDeletion() {
        // The steps try to delete the assigned copy, the assigned process and the original Resin
        // row, and to switch to another line. Each delete is refused and the line stays 50, yet
        // the final model has no components.
        Scenario s = run(ASSIGNED + """
            { "select": [1], "entry": "groupentity" }, { "op": "del_group" }, { "select": [0], "entry": "entryentity" }, { "op": "del_pro" },
            { "set": "proroute", "value": 3000000051 }, { "confirm": "Yes" }, { "select": [0], "entry": "groupentity" }, { "op": "del_group" },
            { "print": "model" }""");
        s.has("tip 第\"2\"行为分配数据，不能删除。", "op del_group before cancel", "tip 第\"1\"行工序已经被分配，不能删除。",
            "op del_pro before cancel", "tip 第\"1\"行工序已经被分配，不能删除。", "op del_group before cancel");
        assertEquals(50, model(s).get("proroute"));
        assertEquals(0, model(s).getJSONArray("groupentity").size());
        // Rows loaded from the BOM cannot be deleted either.
        run(LOADED + "{ \"select\": [1], \"entry\": \"groupentity\" }, { \"op\": \"del_group\" }")
            .has("tip 第\"2\"行为BOM加载数据，不能删除。", "op del_group before cancel");
    }

    @Test
    void jumpChildrenGoWithTheirJumpRow() {
        // Clearing Base mix's jump flag asks. With No, Pigment stays. With Yes, Pigment is removed
        // with its jump row.
        Scenario s = run(LOADED + """
            { "set": "entryisjumplevel", "value": false, "row": 1 }, { "confirm": "No" }, { "print": "model" },
            { "set": "entryisjumplevel", "value": false, "row": 1 }, { "confirm": "Yes" }, { "print": "model" }""");
        assertEquals("202 | 203 | 204 | 205", rows(firstModel(s), "groupentity", "entrymaterial"));
        assertEquals("202,false | 203,false | 205,false", rows(model(s), "groupentity", "entrymaterial", "entryisjumplevel"));
        Scenario added = run(START + """
            { "set": "expandconfig", "value": 95 }, { "op": "add_group" }, { "set": "entrymaterial", "value": 203, "row": 0 },
            { "set": "entryisjumplevel", "value": true, "row": 0 }, { "select": [0], "entry": "groupentity" }, { "op": "loadbom" },
            { "print": "model" }, { "select": [0], "entry": "groupentity" }, { "op": "del_group" }, { "print": "model" }""");
        // Loading under a manual jump row adds Pigment with createtype C, while the manual row is
        // A.
        assertEquals("203,A | 204,C", rows(firstModel(added), "groupentity", "entrymaterial", "createtype"));
        // Deleting the jump row also removes its loaded child, so nothing is left.
        assertEquals("", rows(model(added), "groupentity", "entrymaterial"));
    }

    @Test
    void submitAsksWhileComponentsAreUnassigned() {
        // Rows 1 to 4 still hold unassigned quantity, so submit asks first. No cancels it. Yes
        // saves, submits and refreshes.
        Scenario s = run(LOADED + """
            { "op": "submit" }, { "confirm": "No" }, { "op": "submit" }, { "confirm": "Yes" }""");
        s.has("confirm submit_checkassigndata 第\"1,2,3,4\"行组件还有未分配到工序的用量，是否继续提交？", "op submit before cancel",
            "op submit before cancel", "save fmm_programe", "op submit after ok", "op refresh after ok");
    }

    @Test
    void tiersGetRangesAndMustNotOverlap() {
        // Tiering Resin shows the tier page. Tier 1 is set to 0-50 at 2, and the added tier starts
        // at that end. Setting the second tier's end to 40, below its start of 50, makes
        // pro_assign fail with a tip. Deleting a tier is cancelled. Switching the quantity type
        // back to A asks, then clears the tiers and hides the page.
        Scenario s = run(START + """
            { "op": "add_group" }, { "set": "entrymaterial", "value": 202, "row": 0 }, { "set": "entryqtytype", "value": "C", "row": 0 },
            { "op": "add_stage" }, { "set": "batchendqty", "value": 50, "row": 0 }, { "set": "stagenumerator", "value": 2, "row": 0 },
            { "op": "add_stage" }, { "print": "model" }, { "set": "batchendqty", "value": 40, "row": 1 }, { "op": "pro_assign" },
            { "select": [1], "entry": "stageentity" }, { "op": "del_stage" }, { "set": "entryqtytype", "value": "A", "row": 0 },
            { "confirm": "Yes" }, { "print": "model" }""");
        s.has("visible groustageppage true", "tip 第1行组件第2行阶梯用量，起始批量必须小于截止批量。", "op pro_assign before cancel",
            "op del_stage before cancel", "confirm {\"oldVal\":\"C\"", "visible groustageppage false");
        // The second tier starts at the first tier's end of 50 and ends at 51. Both tiers take
        // scrap rate 0.02 from Resin's plan.
        assertEquals("0,50,2,2,0.02 | 50,51,0,0,0.02", rows(firstModel(s).getJSONArray("groupentity").getJSONObject(0), "stageentity",
            "batchstartqty", "batchendqty", "stagenumerator", "assignstagenumerator", "stagescraprate"));
        assertEquals(0, model(s).getJSONArray("groupentity").getJSONObject(0).getJSONArray("stageentity").size());
    }

    @Test
    void stageProcessPicksItsParentAndQtyTypesFollowTheJumpFlag() {
        // The parent dialog for Fill returns 10, so Fill's parent becomes 10. The quantity type
        // offers A, B and C until the jump flag is set, then only A and B. Clicking parent on Mix,
        // which is not a stage row, opens no dialog.
        Scenario s = run(START + """
            { "set": "proroute", "value": 50 }, { "select": [2], "entry": "entryentity" }, { "click": "parentprocessno" }, { "child": true },
            { "select": [0], "entry": "entryentity" }, { "click": "btnok" }, { "op": "add_group" }, { "click": "entryqtytype" },
            { "set": "entryisjumplevel", "value": true, "row": 0 }, { "click": "entryqtytype" }, { "rowClick": "groupentity", "row": 0 },
            { "select": [0], "entry": "entryentity" }, { "click": "parentprocessno" }, { "print": "model" }""")
            .has("show fmm_parent_productline Modal {\"sourceType\":\"programe\"", "return 10", "control entryqtytype [A, B, C]",
                "control entryqtytype [A, B]", "control entryqtytype [A, B]");
        assertEquals(1, s.lines().stream().filter(l -> l.startsWith("show fmm_parent_productline")).count());
        assertEquals("Mix, | Grind,10 | Fill,10", rows(model(s), "entryentity", "prostatgedesc", "parentprocessno"));
    }

    @Test
    void tierChangesReachTheAssignedCopies() {
        // Assigns 0.4 of Pigment's second tier to Grind. Then that tier's numerator becomes 2 and
        // its end becomes 90 on the original row.
        Scenario s = run(LOADED + """
            { "op": "pro_assign" }, { "child": true }, { "rowClick": "groupentity", "row": 2 }, { "set": "assignqty", "value": 0.4, "row": 1 },
            { "rowClick": "stageentity", "row": 1 }, { "select": [], "entry": "groupentity" }, { "select": [1], "entry": "entryentity" },
            { "op": "input" }, { "op": "ok" }, { "rowClick": "groupentity", "row": 2 }, { "set": "stagenumerator", "value": 2, "row": 1 },
            { "set": "batchendqty", "value": 90, "row": 1 }, { "print": "model" }""");
        JSONArray groups = model(s).getJSONArray("groupentity");
        // 2 minus the 0.4 already assigned leaves 1.6 to assign on the original.
        assertEquals("10,90,2,1.6,0", rows(groups.getJSONObject(2), "stageentity", "batchstartqty", "batchendqty", "stagenumerator",
            "assignstagenumerator", "assignedstagenumerator").split(" \\| ")[1]);
        // The copy at row 4 takes the new range and numerator and keeps 0.4 as assigned.
        assertEquals("10,90,2,0,0.4", rows(groups.getJSONObject(4), "stageentity", "batchstartqty", "batchendqty", "stagenumerator",
            "assignstagenumerator", "assignedstagenumerator"));
    }
}
