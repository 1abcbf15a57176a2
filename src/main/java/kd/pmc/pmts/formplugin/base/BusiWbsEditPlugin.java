/*
 * Form plug-in for a WBS edit form that mirrors three reference fields (project, parent WBS and
 * release WBS) into matching sys-prefixed fields through BusiSyschFieldUtil. The mirroring runs
 * once when data is bound and again on every property change. On binding, the plug-in also locks
 * the isbusiwbs switch if two things are true: the record has a tracked source bill or a
 * source-entry row of bill type pmpd_project, and the referenced project is flagged as a business
 * project. Otherwise the switch is made editable.
 */
package kd.pmc.pmts.formplugin.base;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bd.mpdm.common.business.BusiSyschFieldUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BusiWbsEditPlugin extends AbstractFormPlugin {

    /**
     * Maps each edited field key to the field that mirrors it. The same map goes to both
     * BusiSyschFieldUtil calls.
     */
    Map<String,String> syschFieldMap = new HashMap<>(2);

    {
        syschFieldMap.put("projectnum","sysproject");
        syschFieldMap.put("parent","sysparentwbs");
        syschFieldMap.put("releasewbs","sysreleasewbs");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The && short-circuits, so the project is only read once a source has been found.
        if(fromProjectBOTP(this.getCurEntityId()) && isBusiProj()){
            this.getView().setEnable(Boolean.FALSE, "isbusiwbs");
        }else{
            this.getView().setEnable(Boolean.TRUE, "isbusiwbs");
        }
        BusiSyschFieldUtil.afterBindSetValue(this.getView(),syschFieldMap,null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        BusiSyschFieldUtil.propertyChanged(e, this.getView(), syschFieldMap, null);
    }

    /**
     * Returns FALSE when no project is selected.
     */
    private Boolean isBusiProj(){
        Boolean result = Boolean.FALSE;
        DynamicObject projectObj = (DynamicObject)this.getModel().getValue("projectnum");
        if(projectObj != null){
            result = projectObj.getBoolean("isbusiproj");
        }
        return result;
    }

    private Boolean fromProjectBOTP(Long curEntityId){
        Boolean result = Boolean.FALSE;
        // getCurEntityId returns 0 for an unsaved record, so the tracker query is skipped and only
        // the source entry is checked.
        if(curEntityId != 0){
            Map<String,HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmts_wbs", new Long[]{curEntityId});
            if(!CollectionUtils.isEmpty(sourceBills)){
                result =  Boolean.TRUE;
            }
        }
        // Fallback for when tracking finds nothing, for example on a new record whose source rows
        // were filled in before saving.
        if(!result){
            DynamicObjectCollection srcEntry = this.getModel().getEntryEntity("src_entryentity");
            if(!CollectionUtils.isEmpty(srcEntry)){
                for(DynamicObject entryObj : srcEntry){
                    DynamicObject sourcebilltype = entryObj.getDynamicObject("sourcebilltype");
                    // The loop keeps running after a match, but result never goes back to FALSE.
                    if(sourcebilltype != null && "pmpd_project".equals(sourcebilltype.getString("id"))){
                        result =  Boolean.TRUE;
                    }

                }
            }
        }
        return result;
    }

    private Long getCurEntityId(){
        DynamicObject entity = this.getModel().getDataEntity();
        Long id;
        // Covers a missing entity, a null id and a zero id, and maps all three to 0L so that
        // callers need only one comparison.
        if (entity != null && (id = entity.getLong("id")) != null && id.longValue() != 0L) {
            return id;
        }
        return 0L;
    }
}
