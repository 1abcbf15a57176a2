/*
 * Checks the version and baseline lists opened with showFlag and currentpublish params: the rows
 * each shows, the columns and buttons it hides, the gantt page a name link opens, and confirmed
 * deletes. A version reaches its page through its version type's versionpage, which is a
 * bos_formmeta row.
 */
package kd.pmc.pmts.formplugin.gantt;

import static kd.pmc.pmts.formplugin.gantt.GanttData.run;

import org.junit.jupiter.api.Test;

/** The version lists: baseline versions (PmtsGanttBaseLineVersionPlugin) and history versions (PmtsGanttHistoryVersionPlugin). */
class PmtsGanttVersionPluginsTest {
    /**
     * Types 902, 906 and 908 point at form 701, pmts_task_mp_history; 901, 905 and 907 have no
     * page. Versions 302 to 304 carry plantype masterplan. Task 401, numbered T1&302 with initid
     * 101, belongs to version 302.
     */
    static final String VERSIONS = """
        "bos_formmeta": [ {"id": 701, "number": "pmts_task_mp_history"} ], "pmts_plantype": [ {"id": 911, "number": "masterplan"} ],
        "mpdm_gantt_versiontype": [ {"id": 901, "number": "task_release"}, {"id": 905, "number": "task_history_version"},
            {"id": 902, "number": "masterplan_release", "versionpage": 701}, {"id": 906, "number": "masterplan_history", "versionpage": 701},
            {"id": 907, "number": "baseline"}, {"id": 908, "number": "masterplan_baseline", "versionpage": 701} ],
        "mpdm_gantt_version_task": [ {"id": 301, "number": "V1", "name": "一版", "projectnum": 1, "versiontype": 901, "currentpublish": "1"},
            {"id": 302, "number": "V2", "name": "二版", "projectnum": 1, "plantype": 911, "versiontype": 906},
            {"id": 303, "number": "V3", "name": "三版", "projectnum": 1, "plantype": 911, "versiontype": 902, "currentpublish": "1"},
            {"id": 304, "number": "B1", "name": "主计划基线", "projectnum": 1, "plantype": 911, "versiontype": 908},
            {"id": 305, "number": "B2", "name": "项目基线", "projectnum": 1, "versiontype": 907},
            {"id": 306, "number": "V4", "name": "四版", "projectnum": 1, "versiontype": 905} ],
        "pmts_task": [ {"id": 401, "number": "T1&302", "name": "拆卸", "projectnum": 1, "wbs": 11, "version": 302, "initid": 101} ],
        """;

    @Test
    void historyListsShowTheVersionTypesOfThePlan() {
        // Without params all six rows show. projectPlan keeps 301 and 306 and hides the trade,
        // planarea and areas columns. overhaulPlan with currentpublish 1 keeps only 303 and hides
        // delete.
        run(VERSIONS, """
            { "list": "mpdm_gantt_version_task" }, { "list": "mpdm_gantt_version_task", "params": { "showFlag": "projectPlan" } },
            { "list": "mpdm_gantt_version_task", "params": { "showFlag": "overhaulPlan", "currentpublish": "1" } }""")
            .has("list mpdm_gantt_version_task rows [301, 302, 303, 304, 305, 306]", "list mpdm_gantt_version_task rows [301, 306]",
                "column trade.name visible 0", "column planarea.name visible 0", "column areas.name visible 0",
                "list mpdm_gantt_version_task rows [303]", "visible tbldel false");
    }

    @Test
    void aVersionLinkOpensItsGanttPageOnTheVersionTasks() {
        // Overhaul history with currentpublish 0 lists 302. Its link opens the history page with
        // versionId 302 as a string, showing task 401. The project-plan lists start at 301, whose
        // type has no page, so its link gets the configure-page tip and no page opens for 301, not
        // even with openByF7.
        run(VERSIONS, """
            { "list": "mpdm_gantt_version_task", "params": { "showFlag": "overhaulPlan", "currentpublish": "0" } }, { "link": "name", "row": 0 },
            { "list": "mpdm_gantt_version_task", "params": { "showFlag": "projectPlan" } }, { "link": "name", "row": 0 },
            { "list": "mpdm_gantt_version_task", "params": { "showFlag": "projectPlan", "openByF7": true } }, { "link": "name", "row": 0 }""")
            .has("list mpdm_gantt_version_task rows [302]", "show bos_list:pmts_task_mp_history MainNewTabPage {\"versionId\":\"302\"}",
                "list pmts_task_mp_history rows [401]", "control ganttctl {\"action\":\"gtRefreshGanttData\"",
                "tip 请先在版本类型配置中配置“页面”。", "list mpdm_gantt_version_task rows [301, 306]")
            .lacks("show bos_list:pmts_task_mp_history MainNewTabPage {\"versionId\":\"301\"}");
    }

    @Test
    void regionAndIndustryVersionsShowTheirTasksOnTheirPages() {
        // Only these two versions exist here. Region history 307 opens pmts_task_qy_history with
        // task 402, and industry baseline 308 opens pmts_task_ip_history with its caption and task
        // 403.
        run("""
            "bos_formmeta": [ {"id": 702, "number": "pmts_task_qy_history"}, {"id": 703, "number": "pmts_task_ip_history"} ],
            "mpdm_gantt_versiontype": [ {"id": 909, "number": "regionplan_history", "versionpage": 702},
                {"id": 910, "number": "industryplan_baseline", "versionpage": 703} ],
            "mpdm_gantt_version_task": [ {"id": 307, "number": "Q1", "name": "区域版", "projectnum": 1, "versiontype": 909},
                {"id": 308, "number": "I1", "name": "行业基线", "projectnum": 1, "versiontype": 910} ],
            "pmts_task": [ {"id": 402, "number": "T1&307", "projectnum": 1, "wbs": 11, "version": 307, "initid": 101},
                {"id": 403, "number": "T1&308", "projectnum": 1, "wbs": 11, "version": 308, "initid": 101} ],""", """
            { "list": "mpdm_gantt_version_task", "params": { "showFlag": "overhaulPlan", "currentpublish": "0" } }, { "link": "name", "row": 0 },
            { "list": "mpdm_gantt_baseline", "params": { "showFlag": "overhaulPlan" } }, { "link": "name", "row": 0 }""")
            .has("show bos_list:pmts_task_qy_history MainNewTabPage {\"versionId\":\"307\"}", "list pmts_task_qy_history rows [402]",
                "show bos_list:pmts_task_ip_history MainNewTabPage {\"versionId\":\"308\"} caption 行业计划基线版本",
                "list pmts_task_ip_history rows [403]");
    }

    @Test
    void baselineLinksNameTheirPageAndDeletesAreConfirmed() {
        // The overhaul baseline list shows 304, whose link opens with the master plan baseline
        // caption. Its delete asks about B1: No cancels the operation, while Yes deletes 304,
        // empties the list and refreshes. The project-plan baseline list shows 305, hides trade,
        // and its page-less type gives the tip.
        run(VERSIONS, """
            { "list": "mpdm_gantt_baseline", "params": { "showFlag": "overhaulPlan" } }, { "link": "name", "row": 0 },
            { "select": [304] }, { "op": "delversion" }, { "confirm": "No" }, { "op": "delversion" }, { "confirm": "Yes" },
            { "list": "mpdm_gantt_baseline", "params": { "showFlag": "projectPlan" } }, { "link": "name", "row": 0 }""")
            .has("list mpdm_gantt_baseline rows [304]", "show bos_list:pmts_task_mp_history MainNewTabPage {\"versionId\":\"304\"} caption 主计划基线版本",
                "confirm deleteVersionConfirm 确认删除 B1 版本的数据？", "op delversion before cancel", "confirm deleteVersionConfirm",
                "delete mpdm_gantt_baseline [304]", "list mpdm_gantt_baseline rows []", "op refresh after ok",
                "list mpdm_gantt_baseline rows [305]", "column trade.name visible 0", "tip 请先在版本类型配置中配置“页面”。");
    }

    @Test
    void historyDeletesAreConfirmed() {
        // History deletes warn that the data cannot be recovered; Yes deletes 306 and leaves 301.
        run(VERSIONS, """
            { "list": "mpdm_gantt_version_task", "params": { "showFlag": "projectPlan" } }, { "select": [306] }, { "op": "delversion" },
            { "confirm": "Yes" }""")
            .has("confirm deleteVersionConfirm 删除版本后，该版本数据将不可恢复，是否确认删除？", "op delversion before cancel",
                "delete mpdm_gantt_version_task [306]", "list mpdm_gantt_version_task rows [301]", "op refresh after ok");
    }
}
