/*
 * Guards the switch that turns on process-route version management for one organisation in the fmm
 * application parameters. When the box is ticked and the saved value is still off, propertyChanged
 * checks the organisation's route initialisation state and version names, and undoes the tick
 * through setOpFalse when a check fails. If routes without a version remain, it asks for
 * confirmation. confirmCallBack then either saves the parameter directly and starts the
 * initialisation job, or undoes the tick. Every organisation id used here comes from the form's
 * orgid custom parameter.
 */
package kd.mmc.fmm.formplugin.basedata;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.common.util.RouteOldVsersionInitUtils;
import kd.mmc.fmm.formplugin.processroute.RouteVersionInitFormPlugin;

public class FmmSystemParamPlugin extends RouteVersionInitFormPlugin {

    /* 是否启用工艺路线版本管理*/
    private static final String PARAM_ISOPENROUTEVERSION = "isopenrouteversion";

    private static final String BIZAPPNUM = "fmm";

    /**
     * Clears the tick by writing the value inside beginInit/endInit, then calls updateView so the
     * checkbox on the page matches the model again.
     */
    public void setOpFalse(){
        this.getModel().beginInit();
        this.getModel().setValue(PARAM_ISOPENROUTEVERSION,false);
        this.getModel().endInit();
        this.getView().updateView(PARAM_ISOPENROUTEVERSION);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if(PARAM_ISOPENROUTEVERSION.equals(propName)){
           Object newValue = e.getChangeSet()[0].getNewValue();
           // Only a change to true is handled; unticking falls through with no check or prompt.
           if((boolean)newValue){
               //仅在该系统参数原先没有启用时处理
               boolean oldData = this.getBizAppParamData(getOrgId(),PARAM_ISOPENROUTEVERSION);
               if(!oldData){
                   Long orgId = this.getOrgId();
                   // For an organisation with historic routes, initialisation must be neither
                   // running nor unfinished. Each failure shows a tip naming the organisation,
                   // reverts the box and stops.
                   if(RouteOldVsersionInitUtils.isExistsHisRtByParam(orgId)){
                       if(RouteOldVsersionInitUtils.isInitRunning(orgId)){
                           String msg = String.format(
                                   ResManager.loadKDString("您勾选了“工艺路线版本管理”，但当前组织“%1$s”正在初始化执行中，请等待完成后再设置。",
                                           "FmmSystemParamPlugin_02", "mmc-fmm-formplugin",  new Object[0]),
                                   RouteOldVsersionInitUtils.getOrgName(orgId));
                           this.getView().showTipNotification(msg);
                           this.setOpFalse();
                           return;
                       }
                       if(!RouteOldVsersionInitUtils.isEndInit(orgId)){
                           String msg = String.format(
                                   ResManager.loadKDString("您勾选了“工艺路线版本管理”，但当前组织“%1$s”还未进行版本初始化，请先在工艺路线维护列表进行初始化操作。",
                                           "FmmSystemParamPlugin_01", "mmc-fmm-formplugin",  new Object[0]),
                                   RouteOldVsersionInitUtils.getOrgName(orgId));
                           this.getView().showTipNotification(msg);
                           this.setOpFalse();
                           return;
                       }
                   }
                   // Where routes without a version still exist, version names are validated
                   // first, and only a blank check message leads on to the confirmation. If no
                   // such routes exist, the tick simply stays with no prompt.
                   if(RouteOldVsersionInitUtils.isExistsHisNullVersionRt(orgId)){
                       String checkMsg = RouteOldVsersionInitUtils.checkVersionNameIsValide(orgId);
                       if(!StringUtils.isEmpty(checkMsg)) {
                           this.getView().showTipNotification(checkMsg);
                           this.setOpFalse();
                           return;
                       }
                       // The default version rule is looked up with the code "B"; only its number
                       // is shown in the prompt.
                       DynamicObject defRule = ProcessRouteVersionUtils.getDefaultVersionRule("B");
                       // The property name doubles as the callback id, and confirmCallBack matches
                       // on that id.
                       ConfirmCallBackListener listener = new ConfirmCallBackListener(propName, this);
                       String tipMsg =  String.format(
                               ResManager.loadKDString("您勾选了“工艺路线版本管理”，将对当前组织“%1$s”对应的工艺路线按照默认版本规则“%2$s”进行初始化操作，并且本参数设置将自动保存，确定执行吗？",
                                       "FmmSystemParamPlugin_03", "mmc-fmm-formplugin",  new Object[0]),
                               RouteOldVsersionInitUtils.getOrgName(orgId),defRule.getString("number"));
                       this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, listener);
                   }
               }
           }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only answers to the prompt raised in propertyChanged are handled here.
        if(PARAM_ISOPENROUTEVERSION.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                //1.保存当前参数
                Long orgId = this.getOrgId();
                // Yes writes the parameter as true at once, without going through the form's own
                // save, and then starts the job.
                RouteOldVsersionInitUtils.setBizAppParamData(orgId,PARAM_ISOPENROUTEVERSION,true);
                //2.工艺路线生成初始化版本以及相关操作
                Set<Long> orgIdSet = new HashSet<>(16);
                orgIdSet.add(orgId);
                // A one-element set is passed because the job call takes a set of organisation
                // ids; "0" and "openRtVersionSystemParam" are passed as given.
                createJobAndLock(orgIdSet, "0","openRtVersionSystemParam");
            } else {
                // Any answer other than Yes reverts the tick.
                this.setOpFalse();
            }
        }
    }

    public Long getOrgId(){
        // Precondition: the form is opened with an orgid custom parameter. A missing value makes
        // toString throw, and a non-numeric one makes parseLong throw.
        Object orgId = this.getView().getFormShowParameter().getCustomParams().get("orgid");
        return Long.parseLong(orgId.toString());
    }

    /**
     * Builds the lookup key for the fmm application's parameters from three parts: the app id and
     * orgfunc of the bos_devportal_bizapp record numbered fmm, the given organisation, and account
     * book 0.
     */
    private AppParam buildAppParam(Long orgId) {
        AppParam appParam = new AppParam();
        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,orgfunc",
                new QFilter[] { new QFilter("number","=", BIZAPPNUM)});
        appParam.setAppId(bizApp.getString("id"));
        appParam.setViewType(bizApp.getString("orgfunc"));
        appParam.setOrgId(orgId);
        appParam.setActBookId(0L);
        return appParam;
    }

    /**
     * A missing key reads as false.
     */
    private boolean getBizAppParamData(Long orgId,String paramNumber) {
       Map<String, Object> appParams = SystemParamServiceHelper.loadAppParameterFromCache(this.buildAppParam(orgId));
       return (boolean)appParams.getOrDefault(paramNumber,false);
    }
}
