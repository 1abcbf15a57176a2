package kd.mmc.fmm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.business.BusiSyschFieldUtil;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Copies values from source fields into sync target fields on stored records, one entity at a
 * time, when the "fixdata" operation runs.
 */
public class ProjectAndWbsFixSysFieldUtilEdit extends AbstractFormPlugin {

    /**
     * Default mappings shown on a new form. Field order is entity number, is-entry flag, entry
     * name, source field, target field.
     */
    List<FixEntryModel> preSetModels = new ArrayList<FixEntryModel>() {{
        add(new FixEntryModel("pmpd_project", false, null, "id", "sysproject"));
        add(new FixEntryModel("pmts_wbs", false, null, "projectnum", "sysproject"));
        add(new FixEntryModel("pmts_wbs", false, null, "releasewbs", "sysreleasewbs"));
        add(new FixEntryModel("pmts_demand_list", false, null, "project", "sysproject"));
        add(new FixEntryModel("pmts_demand_list", false, null, "wbs", "syswbs"));
    }};


    @Override
    public void afterCreateNewData(EventObject e) {
        // Row i is filled from preSetModels.get(i), so list order decides grid order.
        this.getModel().batchCreateNewEntryRow("entryentity", preSetModels.size());
        for (int i = 0; i < preSetModels.size(); i++) {
            this.getModel().setValue("entitynumber", preSetModels.get(i).getEntityNumber(), i);
            this.getModel().setValue("isentry", preSetModels.get(i).getIsEntry(), i);
            this.getModel().setValue("entryname", preSetModels.get(i).getEntryName(), i);
            this.getModel().setValue("mmcfield", preSetModels.get(i).getMmcField(), i);
            this.getModel().setValue("sysfield", preSetModels.get(i).getSysField(), i);
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("fixdata".equals(operateKey)) {
            Map<String, List<FixEntryModel>> fixEntryModels = new HashMap<>(8);
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // A row is skipped without notice if it lacks an entity number, a source field or a
            // target field, or if it is flagged as an entry row but has no entry name.
            if (!CollectionUtils.isEmpty(entryentity)) {
                int i = 1;
                for (DynamicObject entryObj : entryentity) {
                    String entitynumber = entryObj.getString("entitynumber");
                    boolean isentry = entryObj.getBoolean("isentry");
                    String entryname = entryObj.getString("entryname");
                    String mmcfield = entryObj.getString("mmcfield");
                    String sysfield = entryObj.getString("sysfield");
                    if (StringUtils.isEmpty(entitynumber)
                            || (isentry && StringUtils.isEmpty(entryname))
                            || StringUtils.isEmpty(mmcfield)
                            || StringUtils.isEmpty(sysfield)) {
                        // 必填项需要填一下
                        continue;
                    }
                    // Grouping by entity means each entity is loaded and saved once, whatever
                    // number of rows name it.
                    fixEntryModels.computeIfAbsent(entitynumber, t -> new ArrayList<>(8))
                            .add(new FixEntryModel(
                                    entitynumber,
                                    isentry,
                                    entryname,
                                    mmcfield,
                                    sysfield
                            ));
                    i++;
                }


                fixData(fixEntryModels);
            }
        }
    }

    /**
     * For each entity this builds one select list, loads every record with a null filter, rewrites
     * the target fields and saves the batch.
     */
    private void fixData(Map<String, List<FixEntryModel>> fixEntryModels) {
        for (Map.Entry<String, List<FixEntryModel>> fixEntry : fixEntryModels.entrySet()) {
            String entityNumber = fixEntry.getKey();
            List<FixEntryModel> needFixFields = fixEntry.getValue();

            StringBuilder selectFields = new StringBuilder();
            Map<String, List<Tuple<String, String>>> syschEntryFieldMap = new HashMap<>(8);
            Map<String, String> syschFieldMap = new HashMap<>(8);

            for (FixEntryModel needFixField : needFixFields) {
                if (needFixField.isEntry) {
                    String entryName = needFixField.entryName;
                    syschEntryFieldMap.computeIfAbsent(entryName, t -> new ArrayList<>(8))
                            .add(new Tuple<>(needFixField.mmcField, needFixField.sysField));

                    // The entry collection name goes in before its subfields. Entry "e1" with a ->
                    // b gives "e1,e1.a,e1.b".
                    if (selectFields.indexOf(entryName) == -1) {
                        if (selectFields.length() > 0) {
                            selectFields.append(",");
                        }
                        selectFields.append(entryName);
                    }
                    // entry1.name,entry1.code
                    if (selectFields.length() > 0) {
                        selectFields.append(",");
                    }
                    selectFields.append(entryName);
                    selectFields.append(".");
                    selectFields.append(needFixField.mmcField);
                    selectFields.append(",");
                    selectFields.append(entryName);
                    selectFields.append(".");
                    selectFields.append(needFixField.sysField);

                } else {
                    // Keyed by source field, so a second mapping from the same source field
                    // replaces the earlier target.
                    syschFieldMap.put(needFixField.mmcField, needFixField.sysField);
                    if (selectFields.length() > 0) {
                        selectFields.append(",");
                    }
                    // Header mappings a -> b and c -> d give "a,b,c,d".
                    selectFields.append(needFixField.mmcField);
                    selectFields.append(",");
                    selectFields.append(needFixField.sysField);
                }
            }
            DynamicObject[] needUpdateObjs = BusinessDataServiceHelper.load(entityNumber, selectFields.toString(), null);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            for (DynamicObject needUpdateObj : needUpdateObjs) {
                if (syschFieldMap.size() > 0) {
                    for (Map.Entry<String, String> field : syschFieldMap.entrySet()) {
                        String srcField = field.getKey();
                        String targetField = field.getValue();
                        IDataEntityProperty srcProperty = mainType.findProperty(srcField);
                        IDataEntityProperty targetProperty = mainType.findProperty(targetField);
                        Object srcValue = needUpdateObj.get(srcField);
                        // "id" is mapped through the entity's own number and the record's Long id.
                        // Other base data values use the target property's base entity, so the
                        // target must also be a base data field or the cast fails.
                        if (srcProperty instanceof BasedataProp || "id".equals(srcField)) {
                            if ("id".equals(srcField)) {
                                needUpdateObj.set(targetField, BusiSyschFieldUtil.getSysField(entityNumber, (Long) srcValue));
                            } else {
                                needUpdateObj.set(targetField, BusiSyschFieldUtil.getSysField(((BasedataProp) targetProperty).getBaseEntityId(), (DynamicObject) srcValue));
                            }

                        } else if (srcProperty instanceof MulBasedataProp) {
                            // Multi base data likewise needs a multi base data target property.
                            needUpdateObj.set(targetField, BusiSyschFieldUtil.getExistentPksFromSrcDObjColl(((MulBasedataProp) targetProperty).getBaseEntityId(), (DynamicObjectCollection) srcValue));
                        } else {
                            // Any other field type is copied unchanged.
                            needUpdateObj.set(targetField, srcValue);
                        }
                    }
                }
                if (syschEntryFieldMap.size() > 0) {
                    for (Map.Entry<String, List<Tuple<String, String>>> entryField : syschEntryFieldMap.entrySet()) {
                        String entryName = entryField.getKey();
                        List<Tuple<String, String>> entryMappings = entryField.getValue();
                        DynamicObjectCollection entryColl = needUpdateObj.getDynamicObjectCollection(entryName);
                        for (DynamicObject entryObj : entryColl) {
                            for (Tuple<String, String> entryMapping : entryMappings) {
                                String srcField = entryMapping.item1;
                                String targetField = entryMapping.item2;
                                // Entry fields are resolved on the main entity type by their bare
                                // names, and there is no "id" case here.
                                IDataEntityProperty srcProperty = mainType.findProperty(srcField);
                                IDataEntityProperty targetProperty = mainType.findProperty(targetField);
                                Object srcValue = entryObj.get(srcField);
                                if (srcProperty instanceof BasedataProp) {
                                    entryObj.set(targetField, BusiSyschFieldUtil.getSysField(((BasedataProp) targetProperty).getBaseEntityId(), (DynamicObject) srcValue));
                                } else if (srcProperty instanceof MulBasedataProp) {
                                    entryObj.set(targetField, BusiSyschFieldUtil.getExistentPksFromSrcDObjColl(((MulBasedataProp) targetProperty).getBaseEntityId(), (DynamicObjectCollection) srcValue));
                                } else {
                                    entryObj.set(targetField, srcValue);
                                }
                            }
                        }
                    }

                }
            }
            // All records of one entity are saved together after every mapping has been applied.
            SaveServiceHelper.save(needUpdateObjs);
        }

    }
}
