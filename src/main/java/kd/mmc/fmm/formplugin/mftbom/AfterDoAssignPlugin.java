/*
 * Adds BOM-specific checks and rewrites to the base-data assign dialog. Before the assign button
 * is handled, beforeClick loads every selected BOM and every checked organization. It checks each
 * pair against the material manufacturing info sets that getUseOrgDataOfOrg builds once per
 * organization, and against a uniqueness check, then cancels with one combined message if anything
 * fails. After the click, when the model's isreload value is true, click reloads each BOM for each
 * organization and singleDataAssign rewrites it. That rewrite goes through copEntryMatInfo,
 * isModify and the shared static fieldMaps table, then removes earlier assigned copies.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.bdctrl.AssignPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * BOM组织维护分配插件
 *
 **/
public class AfterDoAssignPlugin extends AssignPlugin {

    /**
     * Model field read in click; only a Boolean true stored there turns on the post-assign
     * rewrite, and any other value or null counts as false.
     */
    private static final String IS_RELOAD = "isreload";
    private static final String BD_MATERIALMFTINFO="bd_materialmftinfo";
    /**
     * Maps a target entry field on the BOM to a source field on the bd_materialmftinfo record. It
     * is filled once in the static block and walked for every entry row in singleDataAssign. The
     * order of the copy is unspecified because this is a HashMap.
     */
    private static final Map<String, String> fieldMaps = new HashMap<>();

    static {

        /**
         *  put("目标字段"，"来源字段")
         */

        //分录字段map
        fieldMaps.put("entrymaterial", "id"); //物料生产信息
        fieldMaps.put("entryisbackflush", "isbackflush");
        fieldMaps.put("entryisbulkmaterial", "isbulkmaterial"); //散装物料
        fieldMaps.put("entryiskey", "iskeypart");
        fieldMaps.put("entryisstockalloc", "isstockallot");
        fieldMaps.put("entryissuemode", "issuemode"); //领料方式
        fieldMaps.put("entryoutorg", "outstorageunit");
        fieldMaps.put("entryoutwarehouse", "outwarehouse");
        fieldMaps.put("entrysupplyorg", "supplyorgunitid"); //	供货组织
        fieldMaps.put("entrywarehouse", "warehouse"); //	仓库
        fieldMaps.put("entrylocation", "location"); //	库位
        fieldMaps.put("entrymaterialattr", "materialattr"); //	物料属性
        fieldMaps.put("entryoutlocation", "outwarelocation");
    }

    /**
     * Runs before the base class handles a click; for btn_assign, cancelling the event here stops
     * the assignment from going ahead.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control control = (Control) evt.getSource();
        // Only btn_assign is validated; every other control passes through after the super call
        // with no extra checks.
        if (control.getKey().equals("btn_assign")) {

            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection col = billList.getSelectedRows();
            if (col.isEmpty()) {
                // 未选择数据,直接取消
                return;
            }
            TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
            List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
            // 检查是否选择了当前组织并清除(如果已经设置)
            String useOrgID = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();//使用组织ID
            // The dialog's own use organization is dropped from the checked list, so no BOM is
            // validated against itself. If that organization was the only one checked, the list is
            // now empty and the method returns without cancelling.
            orgIDs.remove(useOrgID);
            if (orgIDs.isEmpty()) {
                // 未选择要分配的组织
                return;
            }
            String entity = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
            if (StringUtils.isBlank(entity)) {
                // 未传递实体编码
                return;
            }
            // Primary keys are turned into text before parsing, so a key of either 123L or "123"
            // becomes 123L. A key that is not numeric would throw NumberFormatException.
            List<Long> dataIDs = new ArrayList<Long>(col.size());
            for (ListSelectedRow row : col) {
                dataIDs.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
            // Converting to a set drops duplicate organization ids before they are used for
            // loading and querying.
            Set<Long> orgIds = new HashSet<Long>(orgIDs.size());
            for (String orgID : orgIDs) {
                orgIds.add(Long.valueOf(orgID));
            }
            // Material info is queried once per organization here, so the nested loop below runs
            // no info queries of its own. For example, 2 BOMs and 3 organizations give 3 queries
            // and 6 checks.
            Map<Long, Map<String, Set<Long>>> mftInfoUseOrgMap = getUseOrgDataOfOrg(orgIds);
            DynamicObject[] boms = BusinessDataServiceHelper.load(dataIDs.toArray(), EntityMetadataCache
                    .getDataEntityType(entity));
            DynamicObject[] orgs = BusinessDataServiceHelper.load(orgIds.toArray(), EntityMetadataCache
                    .getDataEntityType("bos_org"));
            StringBuilder error = new StringBuilder();
            StringBuilder mftError = new StringBuilder();
            // Each BOM is checked against each organization in turn. Its createorg is overwritten
            // with the target organization first, so the uniqueness check judges it as that
            // organization's copy; these loaded objects are not saved in this method.
            for (DynamicObject bom : boms) {
                for (DynamicObject org : orgs) {
                    bom.set("createorg", org);
                    bom.set("createorg_id", org.getPkValue());
                    String number = MMCUtils.getDynamicObjectStringData(bom, "number");
                    //判断物料主生产信息相关物料分配组织是否存在可用的，否则不能分配该物料的BOM
                    long orgId = org.getLong("id");
                    Map<String, Set<Long>> hasMatInfoOfOrgMap = mftInfoUseOrgMap.get(orgId);
                    String matInfoError = matInfoValidate(bom,hasMatInfoOfOrgMap,org);
                    if (StringUtils.isNotBlank(matInfoError)) {
                        if (mftError.length() > 0) mftError.append("\r\n");
                        // Each message is prefixed with the BOM number and a full-width colon, and
                        // messages are separated by CRLF.
                        mftError.append(number).append('：').append(matInfoError);
                    }
                    String uniqueError = BOMUniqueUtil.bomUniqueCheck(bom, "assign");
                    if (StringUtils.isNotBlank(uniqueError)) {
                        if (error.length() > 0) error.append("\r\n");
                        error.append(number).append('：').append(uniqueError);
                    }
                }
            }
            // Material-info messages are added after all uniqueness messages, so both kinds of
            // error show up in one dialog.
            if (mftError.length() > 0){
                error.append(mftError);
            }
            // Any error text at all blocks the whole assignment, including the BOM and
            // organization pairs that passed.
            if (error.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("分配失败", "AfterDoAssignPlugin_0", "mmc-fmm-formplugin",new Object[0]), error.toString(), MessageTypes.Default);
                evt.setCancel(true);
            }
        }
    }

    /**
     * 传入组织，查出组织下拥有的物料生产信息物料id
     * @param orgIdSet  组织集合
     * @return Map<组织，Map<分类(allSet/mianSet/joinSet)，Set<相关物料id>>>
     */
    private Map<Long,Map<String,Set<Long>>> getUseOrgDataOfOrg(Set<Long> orgIdSet){
        // Returns one map per organization with three sets of master material ids taken from
        // bd_materialmftinfo records visible to that organization, with status C and enable 1.
        // allSet holds every id, mianSet only the ismainproduct ids and joinSet only the
        // isjointproduct ids. A null input gives an empty map.
        if (null == orgIdSet) {
            return new HashMap<>(1);
        }
        Map<Long,Map<String,Set<Long>>> retMap  =  new HashMap<>(orgIdSet.size());
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        for (long orgId: orgIdSet) {
            QFilter ids = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId);
            DynamicObjectCollection mftinfoCol = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid,ismainproduct,isjointproduct", new QFilter[]{ids,status,enable});
            // The capacity uses the organization count only as a size hint; the sets grow as
            // needed.
            Set<Long> allSet = new HashSet<>(orgIdSet.size());
            Set<Long> mianSet = new HashSet<>(orgIdSet.size());
            Set<Long> joinSet = new HashSet<>(orgIdSet.size());
            for (int i = 0; i < mftinfoCol.size(); i++) {
                DynamicObject obj = mftinfoCol.get(i);
                long matId = obj.getLong("masterid");
                boolean isMaianPro = obj.getBoolean("ismainproduct");
                boolean isJoinPro = obj.getBoolean("isjointproduct");
                // Records whose masterid is 0 are left out of all three sets.
                if(matId != 0){
                    allSet.add(matId);
                    if (isMaianPro) { mianSet.add(matId); }
                    if (isJoinPro) { joinSet.add(matId); }
                }
            }
            // These three keys must match the keys read in matInfoValidate.
            Map<String,Set<Long>> dataMap = new HashMap<>(16);
            dataMap.put("allSet",allSet);
            dataMap.put("mianSet",mianSet);
            dataMap.put("joinSet",joinSet);
            retMap.put(orgId,dataMap);
        }
        return retMap;
    }

    /**
     * 单据验证物料生产主数据是否分配
     * @param bomObj    BOM单据
     * @param hasMatInfoOfOrgMap 分配组织下拥有物料生产信息的物料id集合
     * @param org    分配组织
     * @return 返回错误提示语
     */
    private String matInfoValidate(DynamicObject bomObj,Map<String,Set<Long>> hasMatInfoOfOrgMap,DynamicObject org){
        // Returns null when the BOM is null or the organization map is empty. Otherwise it returns
        // text that may be empty; callers test with isNotBlank, so null and empty both mean "no
        // error". Three rules apply: the header material must be in mianSet, each co-product in
        // joinSet, and each entry material in allSet.
        if (null != bomObj && !hasMatInfoOfOrgMap.isEmpty()) {
            Set<Long> allSet = hasMatInfoOfOrgMap.get("allSet");
            Set<Long> mianSet = hasMatInfoOfOrgMap.get("mianSet");
            Set<Long> joinSet = hasMatInfoOfOrgMap.get("joinSet");
            List<String> matInfoNumList = new ArrayList<>(128);
            StringBuilder errorInfo = new StringBuilder();

            String errorMsg = ResManager.loadKDString("组织“%1$s”下,物料“%2$s”不存在可用且审核的物料生产信息",
                    "AfterDoAssignPlugin_1", "mmc-fmm-formplugin", new Object[0]);

            // 主产品物料验证
            DynamicObject matInfo = bomObj.getDynamicObject("material");
            if (null != matInfo) {
                DynamicObject matObj = matInfo.getDynamicObject("masterid");
                long matId = matObj.getLong("id");
                // Only the header material's master id is checked here. A miss adds its number to
                // the list reported for this rule.
                if (!mianSet.contains(matId)) { matInfoNumList.add(matObj.getString("number" )); }
            }
             // 拼装tip
            if (!matInfoNumList.isEmpty()) {
                // The template is replaced by the formatted text, which is why each later rule
                // loads its own template again. For example, misses B and C give "[B, C]" through
                // List.toString.
                errorMsg = String.format(errorMsg, org.getString("name"), matInfoNumList.toString());
                errorInfo.append(errorMsg).append("\n");
                // Clearing the list keeps one rule's failing materials out of the next rule's
                // message.
                matInfoNumList.clear();
            }

            // 联副产品物料验证
            errorMsg = ResManager.loadKDString("组织[%1$s]下,物料%2$s不存在可用且审核的可联副产品生产信息",
                    "AfterDoAssignPlugin_2", "mmc-fmm-formplugin", new Object[0]);
            DynamicObjectCollection copEntryCol = bomObj.getDynamicObjectCollection("copentry");
            for (int i = 0; i < copEntryCol.size(); i++) {
                DynamicObject copEntryObj = copEntryCol.get(i);
                DynamicObject copMatInfo = copEntryObj.getDynamicObject("copentrymaterial");
                if ( null != copMatInfo ) {
                    DynamicObject matObj = copMatInfo.getDynamicObject("masterid");
                    long copMatId = matObj.getLong("id");
                    // Co-product rows with no material reference are skipped instead of being
                    // reported.
                    if (!joinSet.contains(copMatId)) { matInfoNumList.add(matObj.getString("number" )); }
                }
            }
            // 拼装tip
            if (!matInfoNumList.isEmpty()) {
                errorMsg = String.format(errorMsg, org.getString("name"), matInfoNumList.toString());
                errorInfo.append(errorMsg).append("\n");
                matInfoNumList.clear();
            }

            // 子项物料验证
            errorMsg = ResManager.loadKDString("组织[%1$s]下,物料%2$s不存在可用且审核的物料生产信息",
                    "AfterDoAssignPlugin_3", "mmc-fmm-formplugin", new Object[0]);
            DynamicObjectCollection entryCol = bomObj.getDynamicObjectCollection("entry");
            for (int i = 0; i < entryCol.size(); i++) {
                DynamicObject entryObj = entryCol.get(i);
                DynamicObject entrymaterial = entryObj.getDynamicObject("entrymaterial");
                if ( null != entrymaterial ) {
                    DynamicObject matObj = entrymaterial.getDynamicObject("masterid");
                    long entryMatId = matObj.getLong("id");
                    // Entry materials only need some usable info record in the organization; they
                    // are not checked against mianSet or joinSet.
                    if (!allSet.contains(entryMatId)) { matInfoNumList.add(matObj.getString("number" )); }
                }
            }
            // 拼装tip
            if (!matInfoNumList.isEmpty()) {
                errorMsg = String.format(errorMsg, org.getString("name"), matInfoNumList.toString());
                // The last message gets no trailing newline, unlike the two before it.
                errorInfo.append(errorMsg);
                matInfoNumList.clear();
            }
            return errorInfo.toString();
        }
        return null;
    }

    /**
     * Runs after the base class has handled the click, so the rewrite below works on records that
     * the base assign has just processed.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btn_assign")) {

            Object entityNumber = this.getView().getFormShowParameter().getCustomParam("entityNumber");
            TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
            List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
            List<Long> orgs = new ArrayList<Long>(orgIDs.size());
            for (String orgID : orgIDs) {
                orgs.add(Long.valueOf(orgID));
            }
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection col = billList.getSelectedRows();
            List<Long> datas = new ArrayList<Long>(col.size());
            for (ListSelectedRow row : col) {
                datas.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
            }
            // Returns when the entity number is blank or when no organization or row is selected.
            // The checked list is not stripped of the current organization here; singleDataAssign
            // skips that case itself.
            if (StringUtils.isBlank(entityNumber) || orgs.isEmpty() || datas.isEmpty()) {
                // 数据校验
                return;
            }
            Object isReload = this.getModel().getValue(IS_RELOAD);
            boolean isUpdate = (isReload instanceof Boolean) ? (Boolean) isReload : Boolean.FALSE;
            if (isUpdate) {
                // These records are loaded only for their keys. Each target organization gets a
                // fresh loadSingle, so changes made for one organization never carry into the
                // next.
                DynamicObject[] oldDatas = BusinessDataServiceHelper.load(datas.toArray(), ORM.create().newDynamicObject(entityNumber.toString()).getDynamicObjectType());
                for (int i = 0; i < oldDatas.length; i++) {
                    DynamicObject obj = oldDatas[i];
                    // 更新使用组织，每个组织从原单据开始
                    for (Long useOrgId : orgs) {
                        singleDataAssign(BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entityNumber.toString()), useOrgId, entityNumber.toString());
                    }
                }

            }
        }
    }

    /**
     * 单据数据分配
     * @param obj           要分配的单据信息
     * @param useOrgId      要分配的使用组织ID
     * @param entityNumber  单据编码
     */
    private void singleDataAssign(DynamicObject obj, Long useOrgId, String entityNumber) {

        // Organization id 0 is treated as "none" and nothing is done.
        if (useOrgId == 0L) return;

        DynamicObject createorg = null;
        DynamicObject adminorg = null;
        // 使用组织
        DynamicObject useorg = BusinessDataServiceHelper.loadSingle(useOrgId, "bos_org");
        // 主业务组织
        Long createOrgId = 0L;
        // 专属组织
        Long adminOrgId = 0L;

        // createorg may come as a referenced object or as a raw Long, and both are accepted. Any
        // other value leaves createOrgId at 0.
        if (obj.get("createorg") instanceof  DynamicObject) {
            createorg = obj.getDynamicObject("createorg");
            createOrgId = (Long) createorg.getPkValue();
        } else if (obj.get("createorg") instanceof Long ) {
            createOrgId = (Long)obj.get("createorg");
        }

        if ( obj.get("org") instanceof DynamicObject) {
            adminorg =  obj.getDynamicObject("org");
            adminOrgId = (Long)adminorg.getPkValue();
        } else if (obj.get("org") instanceof Long) {
            adminOrgId = (Long)obj.get("org");
        }

        //使用组织=主业务组织,则跳过
        if(createOrgId.equals(useOrgId)) {
            return;
        }
        if (useorg != null) {
            obj.set("useorg", useorg);
            obj.set("useorg_id", useOrgId);
        }
        //专属组织为空或与主业务组织不一致时，替换为主业务组织
        if((adminOrgId == 0L)
                || !adminOrgId.equals(createOrgId)){
            obj.set("org_id", createOrgId);
        }

        // The strategy text is comma-separated. With several parts the first non-empty one is
        // used, so ",a,b" gives "a"; with no comma the whole text is used.
        if (StringUtils.isEmpty(obj.getString("ctrlstrategy") )) {
            // 控制策略为空时，取主业务组织的控制策略中第一个非空值
            String ctrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(obj.getDynamicObjectType().getName(), ""+createOrgId);
            if (ctrlStrgy != null && ctrlStrgy.length() > 0) {
                String[] ctrlStrgys = ctrlStrgy.split(",");
                if (ctrlStrgys.length > 1) {
                    for (String ctr : ctrlStrgys) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            obj.set("ctrlstrategy", ctr);
                            break;
                        }
                    }
                } else {
                    obj.set("ctrlstrategy", ctrlStrgy);
                }
            }
        }
        // Tracks whether any field changed; only a change leads to the delete and handleModify
        // steps at the end.
        boolean isModify = false;

        //主产品：替换为分配组织下可用且已审核的物料生产信息
        DynamicObject matObj = obj.getDynamicObject("materialid");
        DynamicObject matInfoObj = obj.getDynamicObject("material");
        long matInfoId = (matInfoObj == null ) ? 0L : matInfoObj.getLong("id");
        String field = "id";
        // A missing materialid gives a filter on 0 for masterid. The header reference is replaced
        // only when the target organization has an enabled record with status C whose id is
        // different; otherwise the current reference stays.
        QFilter matFilter = new QFilter("masterid","=" , (matObj == null )?0L:matObj.getLong("id"));
        QFilter qFilter1  = new QFilter("createorg", "=", useOrgId);
        QFilter qFilter2  = new QFilter("enable","=","1");
        QFilter qFilter3  = new QFilter("status","=","C");
        DynamicObject newMatInfoObj = BusinessDataServiceHelper.loadSingle(BD_MATERIALMFTINFO, field,
                new QFilter[]{matFilter, qFilter1, qFilter2, qFilter3});
        long newMatInfoId = (newMatInfoObj == null) ? 0L : newMatInfoObj.getLong("id");
        if (0 != newMatInfoId && newMatInfoId != matInfoId) {
            isModify = true;
            obj.set("material",  newMatInfoObj);
        }

        // 联副产品验证
        DynamicObjectCollection copEntrys  =  obj.getDynamicObjectCollection("copentry");
        // The call comes before the || so copEntryMatInfo always runs; with isModify first,
        // short-circuiting would skip it once a change was already found.
        isModify = copEntryMatInfo(copEntrys, useOrgId) || isModify;

        // 分录列表
        DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            // 物料
            DynamicObject material = entry.getDynamicObject("entrymaterial");
            if ( material == null) {continue;}
            // masterid is used when it is a referenced object; otherwise the entry material's own
            // id is the lookup key.
            Object masterid = material.get("masterid");
            Long mId = 0L;
            if (masterid instanceof DynamicObject) {
                mId = ((DynamicObject) masterid).getLong("id");
            } else {
                mId = material.getLong("id");
            }

            // 查询分配组织下的物料生产信息,并设置相关字段
            String selectFields = "id,masterid,iskeypart,supplyorgunitid,issuemode,isstockallot,outstorageunit,outwarehouse,outwarelocation,"
                    + "isbulkmaterial,isbackflush,materialattr,warehouse,location";
            QFilter qFilter = new QFilter("masterid", "=", mId);
            // Reuses the organization, enable and status filters from the header lookup, so
            // entries follow the same rules.
            DynamicObject minfo = BusinessDataServiceHelper.loadSingle(BD_MATERIALMFTINFO, selectFields,
                    new QFilter[]{qFilter,qFilter1,qFilter2,qFilter3});

            // Entries with no matching record in the target organization keep all their current
            // values.
            if ( minfo == null) {continue;}

            for (Map.Entry<String, String> mEntry : fieldMaps.entrySet()) {
                // isModify is called before the || so every mapped field is copied even after an
                // earlier change; the result works like isModify |= change.
                boolean modifyStatus = isModify(entry, mEntry.getKey(), minfo, mEntry.getValue()) || isModify;
                if (modifyStatus) {
                    isModify = true;
                }
            }
            String matAttr = minfo.getString("materialattr");

            // 按子项物料属性设置是否跳层
            String rowIsJumpLevel = "entryisjumplevel";
            // Only these two materialattr values set the jump-level flag; any other value leaves
            // it as it is.
            if ("10040".equals(matAttr)) {
                entry.set(rowIsJumpLevel, "0");
            } else if ("10020".equals(matAttr)) {
                entry.set(rowIsJumpLevel, "1");
            }
        }

        // Finds other records of this entity whose masterid is this BOM's key and whose createorg
        // is the target organization, leaving out the BOM itself. Their _r3 rows are deleted by
        // raw batch SQL, then the records are deleted through DeleteServiceHelper, before
        // handleModify processes the changed object.
        if (isModify) {
            // 已修改时，先删除该使用组织下已分配的数据
            Object oldPK = obj.getPkValue();
            QFilter qFilterMasterid  = new QFilter("masterid", "=", oldPK);
            QFilter qFilterCreateOrg = new QFilter("createorg", "=", useOrgId);
            QFilter qFilterAssignData = new QFilter("id", "!=", oldPK);
            DynamicObjectCollection olds = QueryServiceHelper.query(entityNumber, "id",
                    new QFilter[] { qFilterMasterid,qFilterCreateOrg,qFilterAssignData });
            List<Object[]> deleteParamsList = new ArrayList<Object[]>();
            List<Object> deletePks = new ArrayList<Object>();
            for (DynamicObject old : olds) {
                Object[] o = new Object[1];
                o[0] = old.get("id");
                deletePks.add(old.get("id"));
                deleteParamsList.add(o);
            }

            if (!deleteParamsList.isEmpty()) {
                String entityType = obj.getDataEntityType().getAlias();
                // The table name is the entity alias with "_r3" appended, and the same entity type
                // supplies the database route key.
                String bsaeDataR3TableName = entityType + "_r3";
                String dbRouteKey = obj.getDataEntityType().getDBRouteKey();
                DBRoute dbRoute = DBRoute.of(dbRouteKey);
                String deleteSql = "delete from " + bsaeDataR3TableName + " where fid = ?";
                DB.executeBatch(dbRoute, deleteSql, deleteParamsList);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityNumber), deletePks.toArray());
            }

            // 处理修改后的分配数据
            isModify = BaseDataServiceHelper.handleModify(obj);
        }

    }

    /**
     * 联副产品修改
     * @param copEntrys 联副产品集合
     * @param useOrgId  使用组织id
     * @return          是否修改
     */
    private boolean copEntryMatInfo(DynamicObjectCollection copEntrys,long useOrgId){
        // Works in two passes. The first collects master ids, taken from copentrymaterial.masterid
        // or else from copentrymaterialid. A single query then fetches all matching
        // target-organization records, keyed as "org-material", for example "100-200". The second
        // pass sets each row's copentrymaterial to the matching record, or null when there is
        // none.
        boolean isModify = false;
        if (null == copEntrys || copEntrys.isEmpty()) {
            return isModify;
        }
        Set<Long> matIdSet = new HashSet<>(copEntrys.size());
        for (int i = 0; i < copEntrys.size(); i++) {
            DynamicObject entryObj = copEntrys.get(i);
            DynamicObject copMatInfo = entryObj.getDynamicObject("copentrymaterial");
            DynamicObject copMatObj = entryObj.getDynamicObject("copentrymaterialid");
            if (copMatInfo != null ) {
                copMatObj = copMatInfo.getDynamicObject("masterid") ;
            }
            long matId = (null == copMatObj) ? 0 : copMatObj.getLong("id");
            // An id of 0 is not queried; if every row has 0, the method returns false without
            // touching any row.
            if (0L != matId) matIdSet.add(matId);
        }
        if (matIdSet.isEmpty()) {
            return isModify;
        }
        Map<String,DynamicObject> matInfoMap = new HashMap<>(copEntrys.size());
        QFilter filter = new  QFilter("masterid", "in", matIdSet);
        QFilter qFilter1 = new  QFilter("createorg", "=", useOrgId);
        QFilter qFilter2 = new  QFilter("enable","=","1");
        QFilter qFilter3  = new QFilter("status","=","C");
        QFilter filters = filter.and(qFilter1).and(qFilter2).and(qFilter3);
        DynamicObjectCollection col = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid,createorg",
                new QFilter[] { filters });
        for (int i = 0; i < col.size(); i++) {
            DynamicObject mftObj = col.get(i);
            long matId = mftObj.getLong("masterid");
            long org = mftObj.getLong("createorg");
            // The key includes the organization even though the query already limits to one
            // organization; the lookup below must build the same format.
            String keyStr = org + "-" + matId;
            matInfoMap.put(keyStr, mftObj);
        }

        for (int i = 0; i < copEntrys.size(); i++) {
            DynamicObject entryObj = copEntrys.get(i);
            DynamicObject copMatInfo = entryObj.getDynamicObject("copentrymaterial");
            DynamicObject copMatObj = entryObj.getDynamicObject("copentrymaterialid");
            if (copMatInfo != null ) {
                copMatObj = copMatInfo.getDynamicObject("masterid") ;
            }
            long matId = (null == copMatObj) ? 0 : copMatObj.getLong("id");
            String keyStr = useOrgId + "-" + matId;
            DynamicObject matInfo =  matInfoMap.get(keyStr);
            // Every row is rewritten and the result becomes true, even when the reference was
            // already correct. A row whose id is 0 looks up "org-0" and is set to null.
            entryObj.set("copentrymaterial",matInfo == null ? null : BusinessDataServiceHelper.loadSingle(matInfo.get("id"), BD_MATERIALMFTINFO));
            isModify = true;
        }
        return  isModify;
    }

    /**
     * 字段是否修改并设置值
     * @param oldData           旧业务数据
     * @param oldField          旧业务数据字段
     * @param newData           新业务数据
     * @param newField          新业务数据字段
     * @return                  是否修改
     */
    private boolean isModify(DynamicObject oldData, String oldField, DynamicObject newData, String newField) {
        // Returns false and changes nothing when both values are null or old equals new. Otherwise
        // it writes and returns true. When the old value is an object of newData's own type, as
        // entrymaterial is, the whole newData record is stored; otherwise the raw new value is
        // copied.
        Object oldValue = oldData.get(oldField);
        Object newValue = newData.get(newField);
        if (oldValue == null && newValue == null) {
            return false;
        }
        if (oldValue != null && oldValue.equals(newValue)) {
            return false;
        }
        DynamicObject oldObj = null;
        if (oldValue instanceof DynamicObject) {
            oldObj = (DynamicObject) oldValue;
        }
        if (oldObj != null && oldObj.getDynamicObjectType().getName().equals(newData.getDataEntityType().getName())) {
            // 物料生产信息的物料
            oldData.set(oldField, newData);
        } else {
            oldData.set(oldField, newValue);
        }
        return true;
    }

    /**
     * Only delegates to the base class; this plugin registers no listeners of its own.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

}
