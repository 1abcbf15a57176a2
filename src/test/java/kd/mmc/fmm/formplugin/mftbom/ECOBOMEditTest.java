/*
 * Exercises the BOM change form. Eco 3001 or 3002 is opened, and its child ECO BOM form is driven
 * through pickers, toolbar items, field sets and operations. The printed model is then checked for
 * the rows each action writes, by entry mode: B before, C after, E disable, A added. Pickers offer
 * the rows of source BOM 1001, whose replace group ties main and replacement rows together, so
 * disable and delete act on a whole group.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

class ECOBOMEditTest {
    /** BOM 1001: 2001 main row of replace group G1 with its replacement 2003, 2002 plain, co-product 2501. */
    static final String DATA = """
        "data": {
          "bos_org": [ {"id": 100, "number": "O1"} ],
          "bd_material": [ {"id": 10, "number": "P1"}, {"id": 11, "number": "M1"}, {"id": 12, "number": "R1"}, {"id": 13, "number": "R2"} ],
          "bd_materialmftinfo": [ {"id": 20, "masterid": 10}, {"id": 21, "masterid": 11}, {"id": 22, "masterid": 12}, {"id": 23, "masterid": 13} ],
          "mpdm_bomtype": [ {"id": 1, "number": "T1", "purpose": "A"} ],
          "mpdm_replaceplan": [ {"id": 501, "number": "RP1", "status": "C", "enable": "1", "createorg": 100,
              "mainmaterentry": [ {"material": 21, "isreplace": true} ],
              "repmaterentry": [ {"repmaterial": 22, "repmole": 2, "isrep": true, "reppriority": 1} ] } ],
          "pdm_mftbom": [ {"id": 1001, "number": "BOM1", "createorg": 100, "type": 1, "materialid": 10, "iscoproduct": true,
              "entry": [ {"id": 2001, "entrymaterial": 21, "entrymaterialid": 11, "entryqtynumerator": 2, "entryinvaliddate": "2100-01-01",
                          "entryreplaceplan": 501, "entryreplacegroup": "G1", "entryisreplaceplanmm": true},
                         {"id": 2003, "entrymaterial": 22, "entrymaterialid": 12, "entryisreplace": true, "entryinvaliddate": "2100-01-01",
                          "entryreplaceplan": 501, "entryreplacegroup": "G1", "entryisreplaceplanmm": true},
                         {"id": 2002, "entrymaterial": 23, "entrymaterialid": 13, "entryinvaliddate": "2100-01-01"},
                         {"id": 2004, "entrymaterial": 23, "entrymaterialid": 13, "entryinvaliddate": "2023-01-01"} ],
              "copentry": [ {"id": 2501, "copentrymaterial": 22, "copentryinvaliddate": "2100-01-01"} ] } ],
          "pdm_ecotype": [ {"id": 601, "adjustacttime": true, "adjusttype": "A", "refkeytype": "C", "groupkeytype": "D"} ],
          "pdm_bom_eco": [ {"id": 3001, "org": 100, "pentry": [ {"ecobomid": "4001", "bomtype": 1, "entryversioncontrol": "A",
                             "pentryvaliddate": "2024-06-01", "ecotype": 601} ] },
                           {"id": 3002, "org": 100, "pentry": [ {"ecobomid": "4002", "bomtype": 1, "entryversioncontrol": "D",
                             "pentryvaliddate": "2024-06-01", "ecotype": 601} ] } ],
          "pdm_ecobom": [ {"id": 4001, "number": "BOM1", "bomid": "1001", "createorg": 100, "type": 1, "materialid": 10},
                          {"id": 4002, "number": "BOM9", "bomid": "0", "createorg": 100, "type": 1, "materialid": 10,
                           "entry": [ {"entrymode": "A", "entrymaterial": 21, "entryreplacegroup": "G7", "entryreplaceplan": 501},
                                      {"entrymode": "E", "entrymaterial": 23, "entrybomentryid": 2002},
                                      {"entrymode": "A", "entrymaterial": 22, "entryreplacegroup": "G7", "entryreplaceplan": 501,
                                       "entryisreplace": true} ] } ] },
        """;
    /**
     * Opens eco 3001, whose one entry points at ECO BOM 4001 on BOM 1001 with valid date
     * 2024-06-01, and then moves into its child form.
     */
    static final String ECO = "{ \"open\": \"pdm_bom_eco\", \"pkId\": 3001 }, { \"child\": true }, ";
    /**
     * Opens the new-edit picker and returns source row 2001, so later steps work on the rows it
     * produces.
     */
    static final String EDIT_2001 = ECO + "{ \"item\": \"acptbi_entry_newedit\" }, { \"child\": true }, { \"return\": [2001], \"as\": \"rows\" }, ";

    @Test
    void editTurnsPickedSourceRowsIntoBeforeAndAfterRows() {
        // The picker lists 2001, 2003 and 2002 but not 2004, whose invalid date 2023-01-01 lies
        // before the eco's valid date. The before row keeps bomentry 2001 and takes act time
        // 2024-06-01. The after row has bomentry 0 and becomes valid on 2024-06-01.
        Scenario.run("{" + DATA + "\"steps\": [" + EDIT_2001 + "{ \"print\": \"model\" } ] }")
            .has("show pdm_ecobom InContainer", "visible acptbi_entry_newedit true",
                "show bos_list:pdm_mftbomentry", "list pdm_mftbomentry rows [2001, 2003, 2002]", "close bos_list")
            .contains("\"entrymode\":\"B\",\"entrybomentryid\":2001,\"bomentry\":2001,\"acttime\":\"2024-06-01 00:00:00\"",
                "\"entryreplacegroup\":\"G1\"", "\"entrymode\":\"C\",\"entrybomentryid\":2001,\"bomentry\":0",
                "\"entryvaliddate\":\"2024-06-01 00:00:00\"");
    }

    @Test
    void disableTakesTheWholeReplaceGroupAndDeleteKeepsGroupsWhole() {
        // Disabling 2001 writes disable rows for it and its replacement 2003, so the second picker
        // offers only 2002. Delete with no row selected gives a tip. Row 1 is the replacement
        // (shown as row 2) and must be deleted through its main row. Deleting row 0 then empties
        // the entry.
        Scenario.run("{" + DATA + "\"steps\": [" + ECO + """
              { "item": "acptbi_entry_newdisable" }, { "child": true }, { "return": [2001], "as": "rows" },
              { "item": "acptbi_entry_newdisable" }, { "child": true }, { "close": true },
              { "item": "acptbi_entry_delete_fmm" }, { "select": [1], "entry": "entry" }, { "item": "acptbi_entry_delete_fmm" },
              { "print": "model" }, { "select": [0], "entry": "entry" }, { "item": "acptbi_entry_delete_fmm" }, { "print": "model" } ] }""")
            .has("list pdm_mftbomentry rows [2001, 2002]", "list pdm_mftbomentry rows [2002]", "tip 请选择一条组件分录数据。",
                "tip 第“2”行是替代件，请通过选中变更后的主料行后进行“删除行”实施删除。")
            .contains("\"entrymode\":\"E\",\"entrybomentryid\":2001", "\"entrymode\":\"E\",\"entrybomentryid\":2003", "\"entry\":[]");
    }

    @Test
    void replaceDeleteOnAnEditedMainRowDisablesItsReplacementRows() {
        // The act time and reference number set on after row 1 also show on the before row.
        // Replace-delete then clears the after row's replace flag and group and adds a disable row
        // for replacement 2003.
        Scenario.run("{" + DATA + "\"steps\": [" + EDIT_2001 + """
              { "set": "acttime", "value": "2024-07-01", "row": 1 }, { "set": "entryrefno", "value": "R9", "row": 1 },
              { "select": [1], "entry": "entry" }, { "op": "btn_delreplace" }, { "print": "model" } ] }""")
            .has("op btn_delreplace after ok")
            .contains("\"entrymode\":\"B\",\"entrybomentryid\":2001,\"bomentry\":2001,\"acttime\":\"2024-07-01 00:00:00\"",
                "\"entryrefno\":\"R9\"", "\"entryreplaceplan\":501",
                "\"entrymode\":\"C\",\"entrybomentryid\":2001,\"bomentry\":0,\"acttime\":\"2024-07-01 00:00:00\"", "\"entryrefno\":\"R9\"",
                "\"entryisreplaceplanmm\":false,\"entryreplacegroup\":\"\"", "\"entrymode\":\"E\",\"entrybomentryid\":2003");
    }

    @Test
    void replaceDeleteOnAnAfterRowTakesTheReplacementsAddedInTheEco() {
        // Plan 502 makes material 22 a replacement for component 23 and is spliced in ahead of
        // plan 501.
        String plan = "\"mpdm_replaceplan\": [ {\"id\": 502, \"number\": \"RP2\", \"status\": \"C\", \"enable\": \"1\", \"createorg\": 100, "
            + "\"mainmaterentry\": [ {\"material\": 23, \"isreplace\": true} ], \"repmaterentry\": [ {\"repmaterial\": 22, \"isrep\": true, \"reppriority\": 1} ] }, ";
        // Only plan 502 covers source row 2002, so the picker lists it alone. Picking it gives
        // after row 1 the plan and a replacement row of material 22. Replace-delete removes that
        // row again and clears the row's group.
        List<String> lines = Scenario.run("{" + DATA.replace("\"mpdm_replaceplan\": [ ", plan) + "\"steps\": [" + ECO + """
              { "item": "acptbi_entry_newedit" }, { "child": true }, { "return": [2002], "as": "rows" }, { "select": [1], "entry": "entry" },
              { "op": "btn_addreplace" }, { "child": true }, { "return": [502], "as": "rows" }, { "print": "model" },
              { "select": [1], "entry": "entry" }, { "op": "btn_delreplace" }, { "print": "model" } ] }""")
            .has("list mpdm_replaceplan rows [502]")
            .contains("\"entryreplaceplan\":502", "\"entrymaterial\":22,", "\"entryisreplace\":true", "op btn_delreplace after ok", "\"entrymode\":\"C\",\"entrybomentryid\":2002",
                "\"entryisreplaceplanmm\":false,\"entryreplacegroup\":\"\"").lines();
        // The last line is the model printed after replace-delete, and it must hold no entry of
        // material 22.
        assertFalse(lines.get(lines.size() - 1).contains("\"entrymaterial\":22,"), lines::toString);
    }

    @Test
    void coProductDeleteTakesTheEditedPairAndRereadsTheFlag() {
        // Delete with nothing selected gives a tip. Deleting after row 1 removes the picked pair
        // of co-product rows, and the co-product flag is read back from BOM 1001 as true.
        Scenario.run("{" + DATA + "\"steps\": [" + ECO + """
              { "item": "edit_copentry" }, { "child": true }, { "return": [2501], "as": "rows" }, { "item": "acptbi_copentry_delete" },
              { "select": [1], "entry": "copentry" }, { "item": "acptbi_copentry_delete" }, { "print": "model" } ] }""")
            .has("list pdm_mftbomcopentry rows [2501]", "enable copacttime true row 1", "tip 请选择一条联副产品分录数据。")
            .contains("\"iscoproduct\":true", "\"copentry\":[]");
    }

    @Test
    void versionedEcoTakesItsBomFromTheParentCacheAndTabsMirrorTheRowMode() {
        // Eco 3002 uses version control D and points at ECO BOM 4002, whose bomid is 0. With
        // ecotype 601, the ref key and reference number are enabled and the group key and group
        // number are disabled. Selecting a row copies its mode, E or A, into the qty, setup and
        // control tab modes.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "pdm_bom_eco", "pkId": 3002 }, { "child": true }, { "print": "model" },
              { "select": [1], "entry": "entry" }, { "tab": "tabpage_qtyentry" }, { "print": "model" },
              { "select": [0], "entry": "entry" }, { "op": "nextentry" }, { "print": "model" } ] }""")
            .has("enable wbs true", "enable entryconfiguredcode false row 1", "visible acptbi_entry_newedit false",
                "enable acptbi_entry_new_fmm true", "enable refkey true row 1", "enable groupkey false row 1",
                "enable entryrefno true row 1", "enable entrygroupno false row 1",
                "enable qtyentry,setupentry,acpp_entrycontrol", "enable qtyentry,setupentry,acpp_entrycontrol")
            .contains("\"number\":\"BOM9\"", "\"productno\":\"1\"", "\"entrymode\":\"A\"", "\"entrymode\":\"E\"")
            .contains("\"entrymode_ec\":\"E\",\"entrymode_qty\":\"E\",\"entrymode_set\":\"E\"",
                "\"entrymode_ec\":\"A\",\"entrymode_qty\":\"A\",\"entrymode_set\":\"A\"");
    }

    @Test
    void fieldChangesFollowTheRowModeAndTheReplaceGroup() {
        // Row 2 is an added replacement in group G7, so plain delete points the user to
        // replace-delete. Setting row 0's act time also sets its valid date. A new row starts in
        // mode A. Switching it to E locks its material. After the type changes to B, the row holds
        // numerator 1 rather than the 0 set before.
        Scenario.run("{" + DATA + """
            "steps": [ { "open": "pdm_bom_eco", "pkId": 3002 }, { "child": true },
              { "select": [2], "entry": "entry" }, { "item": "acptbi_entry_delete_fmm" },
              { "set": "acttime", "value": "2024-08-01", "row": 0 },
              { "op": "newentry" }, { "set": "entrymode", "value": "E", "row": 3 }, { "set": "entryqtynumerator", "value": 0, "row": 3 },
              { "set": "entrymaterial", "value": 22, "row": 3 }, { "set": "entrytype", "value": "B", "row": 3 }, { "print": "model" } ] }""")
            .has("tip 第“3”行是替代件，请通过“替代删除”实施删除。", "enable acttime true row 3", "op newentry after ok",
                "enable entryunit,entryversion,entryqtytype,entryqtynumerator", "enable refkey,groupkey false row 3",
                "enable refkey true row 3", "enable entrymaterial false row 3", "enable featuretype true row 3")
            .contains("\"acttime\":\"2024-08-01 00:00:00\"", "\"entryvaliddate\":\"2024-08-01 00:00:00\"",
                "\"entrymode\":\"E\"", "\"entrymode\":\"A\",\"entrybomentryid\":0,\"bomentry\":0,\"acttime\":\"2024-08-01 00:00:00\"",
                "\"entrymode\":\"E\",\"entrybomentryid\":100", "\"entrytype\":\"B\",\"entryqtytype\":\"A\",\"entryqtynumerator\":1,");
    }
}
