/*
 * Runs the archive-list button on the project list and checks the messages and the saved bills.
 * Each selected project that has an archive scheme (filescheme) gets one pmpd_interactionlist bill
 * numbered by the GD code rule. The bill's entry rows come from running each scheme row's stored
 * filter on that row's business object. Projects without a scheme are named in the message
 * instead.
 */
package kd.pmc.pmpd.formplugin.bill;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Scenario;

/** Archive lists of the selected projects from their archive schemes (InteractionButtonPlugin). */
class InteractionButtonPluginTest {
    @Test
    void eachProjectWithASchemeGetsAListOfTheObjectsItsFiltersFind() {
        // The first click has nothing selected and only shows a prompt. P1 and P3 point to scheme
        // 31 and P2 has none, so two bills are saved, GD0001 and GD0002 from prefix GD and length
        // 4. The first scheme row filters resource plans on billstatus C, which keeps only RP1,
        // and copies its filter text, directory, archive object and interaction fields. The second
        // row keeps M1 and M3 of the three materials as rows 2 and 3. The bill's org is the user's
        // main org 101, not the login org 100.
        Scenario.run("""
            { "user": 1, "org": 100,
              "data": { "bos_user": [ {"id": 1, "mainorg": 101} ], "bos_org": [ {"id": 101} ],
                "bos_coderule": [ {"id": "R2", "bizobject": "pmpd_interactionlist", "prefix": "GD", "length": 4} ],
                "bos_entityobject": [ {"id": "pmpd_resourceplan", "number": "pmpd_resourceplan", "name": "资源计划"},
                                      {"id": "bd_material", "number": "bd_material", "name": "物料"} ],
                "pmpd_resourceplan": [ {"id": 41, "billno": "RP1", "billstatus": "C"}, {"id": 42, "billno": "RP2"} ],
                "bd_material": [ {"id": 51, "number": "M1"}, {"id": 52, "number": "M2"}, {"id": 53, "number": "M3"} ],
                "pmpd_projectinteraction": [ {"id": 31, "entryentity": [
                    {"businessobj": "pmpd_resourceplan", "archivefilter": "已审核", "edirectory": "计划", "earchiveobj": "资源计划",
                     "interacttype": "A", "interactemodel": "B",
                     "filterstorge_tag": "{\\"filterRow\\":[{\\"fieldName\\":\\"billstatus\\",\\"compareType\\":\\"=\\",\\"value\\":[\\"C\\"]}]}"},
                    {"businessobj": "bd_material", "edirectory": "物料",
                     "filterstorge_tag": "{\\"filterRow\\":[{\\"fieldName\\":\\"number\\",\\"compareType\\":\\"in\\",\\"value\\":[\\"M1\\",\\"M3\\"]}]}"},
                    {"businessobj": "bd_material"} ]} ],
                "pmpd_project": [ {"id": 1, "number": "P1", "filescheme": 31}, {"id": 2, "number": "P2"}, {"id": 3, "number": "P3", "filescheme": 31} ] },
              "steps": [ { "list": "pmpd_project" }, { "item": "btinteraction" }, { "select": [1, 2, 3] }, { "item": "btinteraction" },
                         { "print": "store pmpd_interactionlist" } ] }""")
            .has("message 请先选中数据行，再进行操作。",
                "message 项目：\"P1\"、\"P3\" 归档清单已生成。请维护项目：\"P2\"的“项目归档方案”，然后进行归档处理。",
                "save pmpd_interactionlist [10000000004, 10000000008]")
            .contains("{\"id\":10000000004,\"billno\":\"GD0001\",\"projectinteract\":31,\"project\":1,\"billstatus\":\"C\",\"interacter\":1,\"org\":101",
                "\"objname\":\"资源计划\",\"objnumber\":\"RP1\",\"interactfilter\":\"已审核\",\"directory\":\"计划\",\"interactobj\":\"资源计划\","
                + "\"interacttype\":\"A\",\"interactemodel\":\"B\"", "\"seq\":2,\"objname\":\"物料\",\"objnumber\":\"M1\"",
                "\"seq\":3,\"objname\":\"物料\",\"objnumber\":\"M3\"", "{\"id\":10000000008,\"billno\":\"GD0002\",\"project\":3");
    }
}
