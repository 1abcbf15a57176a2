/*
 * Handles the Gantt link command. execute turns the from, to and relation arguments into a link
 * model, crossLine loads both tasks from the data source's entity and writes a relation row on
 * each, and the chart is refreshed after the save. relate keeps one row per counterpart, so
 * relinking a pair updates its relation code.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.common.helper.TaskScheduleHelper;

/**
 * 横道连线：连线的起点任务成为终点任务的前置任务，终点任务成为起点任务的后置任务。
 */
public class CrosslineCommand extends AbstractGanttCommand {

    /** 右键连线，参数 {from, to, relation}。 */
    @Override
    public void execute(GanttCommandContext ctx) {
        JSONObject args = JSONObject.parseObject(ctx.geteArgs());
        GanttLinkTaskModel link = new GanttLinkTaskModel();
        link.setStartObjId(args.getString("from"));
        link.setEndObjId(args.getString("to"));
        // GanttUtils turns the relation argument into a map whose startLinePosType and
        // endLinePosType values crossLine compares with end.
        Map<String, String> ends = GanttUtils.convertRelationsToString(args.getString("relation"));
        link.setStartLinePosType(ends.get("startLinePosType"));
        link.setEndLinePosType(ends.get("endLinePosType"));
        crossLine(link, TaskScheduleHelper.getDataSourceIntoCache(), ctx.getView().getPageId());
        GanttUtils.ganttRefresh(ctx.getView());
    }

    /**
     * 写入连线两端任务的前后置关系（FS/SS/FF/SF，由连线两端在横道的开始或结束得出），已有关系时改为新关系。
     */
    public void crossLine(GanttLinkTaskModel link, DynamicObject dataSource, String pageId) {
        // Only the first entity selection row is read, so the data source needs at least one.
        String entity = dataSource.getDynamicObjectCollection("entityselect").get(0).getDynamicObject("entity").getString("number");
        DynamicObject pre = BusinessDataServiceHelper.loadSingle(link.getStartObjId(), entity);
        DynamicObject post = BusinessDataServiceHelper.loadSingle(link.getEndObjId(), entity);
        // Each end gives F when it is end and S otherwise, with the start end first: bar end to
        // bar start gives FS, start to start SS, end to end FF and start to end SF.
        String relation = ("end".equals(link.getStartLinePosType()) ? "F" : "S") + ("end".equals(link.getEndLinePosType()) ? "F" : "S");
        // The successor stores the predecessor with the code in taskrelation, and the predecessor
        // stores the successor with the code in taskrelationtwo, so both sides carry the same
        // code.
        relate(post, "prepositiontaskentry", "prepositiontask", "taskrelation", pre, relation);
        relate(pre, "postpositiontaskentry", "postpositiontask", "taskrelationtwo", post, relation);
        SaveServiceHelper.save(new DynamicObject[] {pre, post});
    }

    private static void relate(DynamicObject task, String entry, String taskField, String relationField, DynamicObject other, String relation) {
        DynamicObject row = null;
        for (DynamicObject r : task.getDynamicObjectCollection(entry)) {
            // Rows with no task are skipped; if several rows name the other task, the last one is
            // updated.
            if (r.getDynamicObject(taskField) != null && r.getDynamicObject(taskField).getPkValue().equals(other.getPkValue())) {
                row = r;
            }
        }
        if (row == null) {
            row = task.getDynamicObjectCollection(entry).addNew();
            row.set(taskField, other);
        }
        row.set(relationField, relation);
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("连线", "CrosslineCommand_0", "mmc-fmm-formplugin");
    }

    @Override
    public String getCommondNumber() {
        return "crossline";
    }
}
