/*
 * Sets a new scene group's sceneparamid from the senceparamid custom param passed by the opening
 * form, so the group belongs to that scene parameter.
 */
package kd.industry.model;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 场景分组编辑插件：新增的分组归属打开它的场景参数
 */
public class ScenegroupEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 所属场景参数id，由场景参数界面打开分组时传入
        Object sceneparamId = this.getView().getFormShowParameter().getCustomParam("senceparamid");
        this.getModel().setValue("sceneparamid", sceneparamId);
    }
}
