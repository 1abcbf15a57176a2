/*
 * Shows only the fields named in the form's "settingparam" custom parameter, and applies each
 * field's lock and mandatory flags. After data binding it restyles the content panel and loads the
 * form's runtime metadata to list every control. It hides every control except the root one, then
 * walks each configured field and collects the field and all its container ancestors. Those
 * collected keys are made visible in one final call, so the blanket hide must run before it.
 */
package kd.industry.model.cust;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.industry.model.bean.BaseDataConfig;
import kd.industry.model.bean.EntitySetingParam;

public class ConfigCustPlugin extends AbstractBillPlugIn {
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        e.getItems();

    }


    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        initSetStyle();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter is JSON for EntitySetingParam; without it binding stops with a business
        // exception, though the style changes above have already been applied.
        Object customParam = formShowParameter.getCustomParam("settingparam");
        if (customParam == null) {
            throw new KDBizException(new ErrorCode("baseconfig_param null error", "baseconfig_param is null"));
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        String entityTypeName = dataEntityType.getName();

        List<ControlAp<?>> allControlAp = getControlApByEntityId(entityTypeName);
        // Hiding everything first means only fields reached in the loop below, and their
        // containers, end up visible.
        setAllContrlVisbleFalse(entityTypeName, allControlAp);

        EntitySetingParam setingParam = SerializationUtils.fromJsonString(customParam.toString(), EntitySetingParam.class);
        List<BaseDataConfig> baseDataConfigs = setingParam.getBaseDataConfigs();
        // Sized for roughly three keys per field, since each field adds itself plus its parent
        // containers.
        Set<String> allShowContrl = new HashSet<>(baseDataConfigs.size() * 3);
        for (BaseDataConfig baseDataConfig : baseDataConfigs) {
            String fieldtag = baseDataConfig.getFieldtag();
            // A dotted tag such as "entry.qty" is reduced to "qty" and enabled on row 0 only; a
            // dot at position 0 does not count as a path.
            if (fieldtag.indexOf(".") > 0) {
                String[] split = StringUtils.split(fieldtag, ".");
                fieldtag = split[split.length - 1];
                this.getView().setEnable(!baseDataConfig.getIslock(), 0, fieldtag);
            } else {
                this.getView().setEnable(!baseDataConfig.getIslock(), fieldtag);
            }

            ControlAp<?> contrl = findContrl(allControlAp, fieldtag);
            // Fields absent from the form metadata are skipped, so they stay hidden and keep their
            // default mandatory setting.
            if (contrl == null) continue;

            FieldEdit control = this.getControl(fieldtag);

            control.setMustInput(baseDataConfig.getMustinputble());
            MulBasedataEdit mulBasedataEditor = new MulBasedataEdit();
            mulBasedataEditor.setF7MultipleSelect(true);
            findParentContrl(allControlAp, contrl, allShowContrl);
        }
        // Skips the visibility call when no configured field matched a control.
        if (allShowContrl.size() > 0) {
            this.getView().setVisible(true, allShowContrl.toArray(new String[0]));
        }
    }

    /**
     * Returns the first control whose key matches ignoring case, or null when none does.
     */
    private ControlAp<?> findContrl(List<ControlAp<?>> allControlAp, String contrlKey) {
        for (ControlAp<?> controlAp : allControlAp) {
            String key = controlAp.getKey();
            if (StringUtils.equalsIgnoreCase(key, contrlKey)) {
                return controlAp;
            }
        }
        return null;
    }

    /**
     * Adds the control's key, then recurses to the control whose id equals its parentId. It stops
     * at a blank parentId or when no control carries that id, so a field inside a panel inside a
     * tab adds all three keys.
     */
    private void findParentContrl(List<ControlAp<?>> allControlAp, ControlAp<?> contrl, Set<String> allShowContrl) {
        if (contrl == null) {
            return;
        }
        String contrlKey = contrl.getKey();
        allShowContrl.add(contrlKey);
        String parentId = contrl.getParentId();
        if (StringUtils.isBlank(parentId)) return;
        for (ControlAp<?> controlAp : allControlAp) {
            String id = controlAp.getId();
            if (StringUtils.equalsIgnoreCase(parentId, id)) {
                findParentContrl(allControlAp, controlAp, allShowContrl);
                return;
            }
        }

    }

    /**
     * The control whose key equals the entity name, compared ignoring case, is left out so the
     * form's root item is never hidden.
     */
    private void setAllContrlVisbleFalse(String entityTypeName, List<ControlAp<?>> controlApByEntityId) {

        Set<String> initVisibleFalseKeys = new HashSet<>(controlApByEntityId.size());

        for (ControlAp<?> controlAp : controlApByEntityId) {
            String controlKey = controlAp.getKey();
            if (StringUtils.equalsIgnoreCase(entityTypeName, controlKey)) continue;
            initVisibleFalseKeys.add(controlKey);
        }
        this.getView().setVisible(false, initVisibleFalseKeys.toArray(new String[0]));
    }

    private void initSetStyle() {
        this.getView().setVisible(false, "titleapanel");
        Map<String, Object> ctrl = new HashMap<>(4);
        // 四边边框设为 0
        ctrl.put("r", "0px solid #ffffff");
        ctrl.put("b", "0px solid #ffffff");
        ctrl.put("t", "0px solid #ffffff");
        ctrl.put("l", "0px solid #ffffff");
        Map<String, Object> data = new HashMap<>(1);
        // The nesting "s" → "b" → r/b/t/l mirrors the metadata structure updateControlMetadata
        // expects for the panel's border style.
        data.put("b", ctrl);

        Map<String, Object> dataa = new HashMap<>(1);
        dataa.put("s", data);
        this.getView().updateControlMetadata("conentpanel", dataa);
    }


    /**
     * Form and entity runtime metadata are both read under the id found for the form number, and
     * the entity is bound before the item list is returned.
     */
    private List<ControlAp<?>> getControlApByEntityId(String formId) {
        String idByNumber = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        EntityMetadata entitymeta = MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
        formMeta.bindEntityMetadata(entitymeta);
        return formMeta.getItems();
    }
}
