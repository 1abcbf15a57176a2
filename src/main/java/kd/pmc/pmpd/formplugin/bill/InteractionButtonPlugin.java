/*
 * Turns the projects selected in a list into archive interaction lists when the btinteraction
 * toolbar item is clicked. The selected projects are read with their archive scheme ids, and the
 * entry rows of those schemes are loaded in one query for all of them. Each project that has a
 * scheme gets a new pmpd_interactionlist, with one entry row for every record matched by each of
 * its scheme entries' stored filters. Projects without a scheme are only named in the message, and
 * the new lists are saved together in one call at the end.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class InteractionButtonPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "btinteraction")) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            // With nothing selected, only a prompt is shown and nothing is queried or saved.
            if (selectedRows.isEmpty()){
                String msg = ResManager.loadKDString("请先选中数据行，再进行操作。", "InteractionButtonPlugin_1", "mmc-fmm-formplugin");
                this.getView().showMessage(msg);
            }else {
                this.newDataToList(selectedRows);
            }
        }
    }

    protected void newDataToList(ListSelectedRowCollection selectedRows){
        // Gives one row per selected project with its id, number and scheme id; getEntryData also
        // fills ids, which then decides which projects get a list.
        DynamicObjectCollection data = this.getData(selectedRows.getPrimaryKeyValues());
        Set<Long> ids = new HashSet<Long>(8);
        DynamicObjectCollection schemeEntries = this.getEntryData(data,ids);
        // 每个项目生成一张清单，多个项目可共用同一归档方案
        DynamicObject[] interactionLists = new DynamicObject[data.size()];
        int index = 0;
        StringBuilder generatedNumbers = new StringBuilder();
        StringBuilder noSchemeNumbers = new StringBuilder();
        for (DynamicObject obj : data) {
            // Only positive scheme ids were put into ids, so a project whose scheme id is 0 takes
            // the else branch.
            if (ids.contains(obj.get("filescheme.id"))){
                // Each number is quoted and followed by the 、 separator, and the last separator is
                // removed below; for example, P1 and P2 give "P1"、"P2".
                generatedNumbers.append("\"").append(obj.getString("number")).append("\"、");
                interactionLists[index] = BusinessDataServiceHelper.newDynamicObject("pmpd_interactionlist");
                fillData(interactionLists[index],obj,schemeEntries);
                index++;
            }else {
                noSchemeNumbers.append("\"").append(obj.getString("number")).append("\"、");
            }
        }
        String msg = "" ,msg2 = "";
        if (generatedNumbers.length() > 0){
            generatedNumbers.deleteCharAt(generatedNumbers.length() - 1);
            msg = String.format(ResManager.loadKDString("项目：%s 归档清单已生成。", "InteractionButtonPlugin_5", "mmc-fmm-formplugin"),generatedNumbers.toString());
        }
        if (noSchemeNumbers.length() > 0){
            noSchemeNumbers.deleteCharAt(noSchemeNumbers.length() - 1);
            msg2 = String.format(ResManager.loadKDString("请维护项目：%s的“项目归档方案”，然后进行归档处理。", "InteractionButtonPlugin_4", "mmc-fmm-formplugin"),noSchemeNumbers.toString());
        }
        this.getView().showMessage(msg + msg2);
        // Only the filled slots are saved, so the trailing null slots are dropped; when no project
        // had a scheme, nothing is saved.
        if (ids.size() > 0)
            SaveServiceHelper.save(Arrays.copyOf(interactionLists, index));
    }

    /**
     * Puts the positive scheme ids of the projects into the caller's set and loads the entry rows
     * of those schemes in one query, each row carrying its scheme id in id. With no scheme ids, no
     * query runs and an empty collection is returned.
     */
    protected DynamicObjectCollection getEntryData(DynamicObjectCollection data,Set<Long> ids){
        for (DynamicObject obj : data) {
            long id = obj.getLong("filescheme.id");
            if (id > 0) ids.add(id);
        }
        if (ids.size() > 0){
            QFilter filter = new QFilter("id","in",ids.toArray());
            return QueryServiceHelper.query("pmpd_projectinteraction","id,entryentity.businessobj.name,entryentity.businessobj.number,entryentity.*", new QFilter[]{filter});
        }
        return new DynamicObjectCollection();
    }

    /**
     * Fills one new list for a project. It takes a number from the code rule for the current
     * request's organization and sets the scheme and project references. It adds entry rows from
     * the matching scheme entries, then sets status C, the current user as interacter, the current
     * time and that user's main organization.
     */
    protected void fillData(DynamicObject interactionList, DynamicObject obj, DynamicObjectCollection schemeEntries) {
        String number = CodeRuleServiceHelper.getNumber("pmpd_interactionlist",interactionList, String.valueOf(RequestContext.get().getOrgId()));
        interactionList.set("billno",number);
        long fid = obj.getLong("filescheme.id");
        interactionList.set("projectinteract",fid);
        interactionList.set("project",obj.get("id"));
        if (!schemeEntries.isEmpty()){
            DynamicObjectCollection newEntry = interactionList.getDynamicObjectCollection("interactentry");
            for (DynamicObject row : schemeEntries) {
                // schemeEntries holds the entries of every selected project's scheme, so only rows
                // whose scheme id matches this project's are used.
                if (fid == row.getLong("id")){
                    String entityNumber = row.getString("entryentity.businessobj.number");
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                    String fields = "billno";
                    // Basedata records are identified by number and other entities by billno; the
                    // same field is read back from the query results below.
                    if (dataEntityType  instanceof BasedataEntityType){
                        fields = "number";
                    }
                    //获取到拼接的过滤条件语句，查询出所有的数据
                    DynamicObjectCollection numbers = getDataNumber(entityNumber, row.getString("entryentity.filterstorge_tag"), fields,dataEntityType);
                    // A filter that parses to null yields no records, so that scheme entry adds no
                    // rows.
                    if (numbers != null){
                        for (DynamicObject n : numbers) {
                            // Each matched record becomes its own entry row, which copies the
                            // scheme entry's settings and stores the record's identifying value in
                            // objnumber.
                            DynamicObject temp = new DynamicObject(newEntry.getDynamicObjectType());
                            temp.set("objname",row.get("entryentity.businessobj.name"));
                            temp.set("objnumber",n.get(fields));
                            temp.set("interactfilter",row.get("entryentity.archivefilter"));
                            temp.set("directory",row.get("entryentity.edirectory"));
                            temp.set("interactobj",row.get("entryentity.earchiveobj"));
                            temp.set("interacttype",row.get("entryentity.interacttype"));
                            temp.set("interactemodel",row.get("entryentity.interactemodel"));
                            newEntry.add(temp);
                        }
                    }
                }
            }
        }
        interactionList.set("billstatus","C");
        long currentUserId = UserServiceHelper.getCurrentUserId();
        interactionList.set("interacter",currentUserId);
        interactionList.set("interactdate",new Date());
        interactionList.set("org",UserServiceHelper.getUserMainOrgId(currentUserId));
    }

    /**
     * Turns the JSON filter stored on a scheme entry into QFilters for the given entity type and
     * returns the requested field of every matching record. Returns null when the JSON gives no
     * condition.
     */
    protected DynamicObjectCollection getDataNumber(String number , String filterStr , String fields,MainEntityType dataEntityType){
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if (filterCondition != null){
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType,filterCondition);
            filterBuilder.buildFilter();
            List<QFilter> qFilters = filterBuilder.getQFilters();
            return QueryServiceHelper.query(number, fields, qFilters.toArray(new QFilter[0]));
        }
        return null;
    }

    /**
     * Reads id, number and the archive scheme id of the given projects from pmpd_project.
     */
    protected DynamicObjectCollection getData(Object[] primaryKeyValues){
        QFilter filter = new QFilter("id","in",primaryKeyValues);
        String fields = "id,number,filescheme.id";
        return QueryServiceHelper.query("pmpd_project", fields, new QFilter[]{filter});
    }

}
