/*
 * Drives a production line definition form. Before binding, beforeBindData sets the form title and
 * decides whether "activestandard" must be filled. It then writes "B" into product_type. The
 * must-input check reruns whenever productline_type changes. Opening the "parentcenter" lookup
 * sets its caption and points it at the list form "mpdm_product_line_layout".
 */
package kd.mmc.fmm.formplugin.formula;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产线定义界面插件
 */
public class ProductLineDefFormPlugin extends AbstractFormPlugin implements IDataModelListener, BeforeF7SelectListener {

    /**
     * 设置弹出框标题和表单
     */
    private void setF7Filter(BeforeF7SelectEvent e) {
        // Only the caption and the list form id are changed here; no QFilter is added to the
        // lookup.
        ListShowParameter params = (ListShowParameter) e.getFormShowParameter();
        // 设置弹出框标题，标题多语言
        String title = ResManager.loadKDString("生产线定义", "ProductLineDefFormPlugin_01", "mmc-fmm-formplugin",
                new Object[0]);
        params.setCaption(title);
        // 设置弹出的表单
        params.setBillFormId("mpdm_product_line_layout");
        // 修改表单显示参数
        e.setFormShowParameter(params);
    }

    /**
     * 填充数据前事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        setTitle();
        // Runs before data is shown, so the must-input state matches a productline_type that is
        // already loaded.
        activivestandardIsMustInput();
        // product_type is overwritten with "B" on every bind, whatever value was loaded.
        this.getModel().setValue("product_type", "B");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changes to any other property are ignored.
        if ("productline_type".equals(name)) {
            activivestandardIsMustInput();
        }
    }

    /**
     * 设置 活动量标准值是否必录
     */
    private void activivestandardIsMustInput() {
        DynamicObject productlineType = (DynamicObject) getModel().getValue("productline_type");
        // With no type selected, the must-input setting is left as it was, not cleared.
        if (productlineType != null) {
            // 获取生产线类型 选中的值
            Long productlineTypeId = productlineType.getLong("id");
            // 获取工作中心类别的标准值是否必录
            DynamicObject activitystamust = QueryServiceHelper.queryOne("mpdm_workcentgroup", "activitystamust",
                    new QFilter[] { new QFilter("id", "=", productlineTypeId) });
            // The query result is used without a null check, so a matching group row must exist.
            boolean activitystamustBoolean = activitystamust.getBoolean("activitystamust");

            // 设置字段必录
            BasedataEdit activestandard = this.getControl("activestandard");
            // The group's flag decides it: true makes activestandard mandatory, false makes it
            // optional.
            activestandard.setMustInput(activitystamustBoolean);
        }
    }

    private void setTitle() {
        BillTypeProp billTypeProp = (BillTypeProp) this.getModel().getProperty("billtypefield");
        String title = ResManager.loadKDString("生产线定义", "ProductLineDefFormPlugin_01", "mmc-fmm-formplugin",
                new Object[0]);
        // This checks whether the model has the property, not whether it holds a value.
        if (billTypeProp != null) {
            DynamicObject billtypefield = (DynamicObject) this.getModel().getValue("billtypefield");
            // The bill type name is appended straight after the base title, with no separator.
            String billtypefieldName = billtypefield.get("name").toString();
            this.getView().setFormTitle(new LocaleString(title + billtypefieldName));
        } else {
            this.getView().setFormTitle(new LocaleString(title));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给父工作中心注册过滤
        BasedataEdit parentcenterControl = (BasedataEdit) this.getControl("parentcenter");
        // This plugin is attached only to the parentcenter lookup; beforeF7Select still checks the
        // property name.
        parentcenterControl.addBeforeF7SelectListener(this);
    }

    /**
     * 弹出框 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("parentcenter".equals(name)) {
            this.setF7Filter(e);
        }

    }
}
