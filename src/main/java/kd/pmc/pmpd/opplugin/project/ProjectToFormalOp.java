/*
 * Operation plugin that, inside the operation transaction, turns opportunity projects into formal
 * ones and then saves all entities of the operation.
 */
package kd.pmc.pmpd.opplugin.project;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商机项目转为正式项目：去掉商机项目标识，项目号按项目编码规则重新生成（商机项目号仍留在 busiprojnumb）。
 */
public class ProjectToFormalOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject project : e.getDataEntities()) {
            if (project.getBoolean("isbusiproj")) {
                project.set("isbusiproj", false);
                // The number comes from the project entity's code rule for the current user's
                // organization; when the rule gives null the old number stays. Projects that are
                // already formal keep their number untouched.
                String number = CodeRuleServiceHelper.getNumber("pmpd_project", project, String.valueOf(RequestContext.get().getOrgId()));
                project.set("number", number == null ? project.getString("number") : number);
            }
        }
        SaveServiceHelper.save(e.getDataEntities());
    }
}
