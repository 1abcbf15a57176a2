/*
 * Bill plug-in for adding a WBS in fast-definition mode, which is signalled by the custom
 * parameter entity equal to "fastdefined". In that mode it presets project, creating organisation,
 * using organisation and, when given, parent WBS and plan type, all from string custom parameters,
 * before data is bound. After a successful save it writes needUpdateGantt = "true" into the page
 * cache of the page whose id arrived as ganttPageId. On closing it clears the business-changed
 * flag of sysproject.
 */
package kd.pmc.pmts.formplugin.base;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.SessionManager;

public class WbsInsertEditIPlugin  extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
        if("fastdefined".equals(entity)){
            String project = (String) this.getView().getFormShowParameter().getCustomParam("project");
            String org = (String) this.getView().getFormShowParameter().getCustomParam("createorg");
            // project and createorg must be present and numeric, because Long.parseLong throws on
            // null or non-digit text. parentWBS and plantype are optional.
            this.getModel().setValue("projectnum", Long.parseLong(project));
            this.getModel().setValue("createorg", Long.parseLong(org));
            // The same organisation id is used for both the creating and the using organisation.
            this.getModel().setValue("useorg", Long.parseLong(org));
            //父级
            String parentWBS = (String) this.getView().getFormShowParameter().getCustomParam("parentWBS");
            if(parentWBS != null){
                this.getModel().setValue("parent", Long.parseLong(parentWBS));
            }
            //方案
            String plantype = (String) this.getView().getFormShowParameter().getCustomParam("plantype");
            if(plantype != null){
                this.getModel().setValue("plantype", Long.parseLong(plantype));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IDataEntityProperty sysproject = this.getModel().getProperty("sysproject");
        int ordinal = sysproject.getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a save that reported success counts.
        if (StringUtils.equals(args.getOperateKey(), "save")
                && args.getOperationResult().isSuccess()) {
            String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
            if(StringUtils.equals("fastdefined", entity)){
                String ganttPageId = (String) this.getView().getFormShowParameter().getCustomParam("ganttPageId");
                if(StringUtils.isNotBlank(ganttPageId)){
                    // The flag is left in the other page's cache within the current session. If
                    // that page's cache can no longer be found, nothing is written.
                    IPageCache pageCache = SessionManager.getCurrent().getPageCache(ganttPageId);
                    if(pageCache != null){
                        pageCache.put("needUpdateGantt","true");
                    }

                }

            }
        }
    }
}
