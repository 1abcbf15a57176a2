// Stand-in for the host platform's app service (not rebuilt): a form's app from its metadata, and the tree of
// business clouds (rows of bos_devportal_bizcloud) and their apps (rows of bos_devportal_bizapp, by bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Rows;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static String getAppIdByFormNum(String formNum) {
        Meta.Form f = Meta.form(formNum);
        return f == null ? null : f.appId;
    }

    /**
     * The clouds (node data "cloud") with their apps (node data "app") under one root, limited to a cloud or an
     * app when given. Apps are the lowest level the stand-in knows, so every level ends there; the display
     * switches change nothing.
     */
    public static TreeNode getSubsysTree(String cloudId, String appId, String unitId, String level, boolean showCloud,
            boolean showApp, boolean showUnit) {
        TreeNode root = new TreeNode(null, "root", "全部应用");
        for (DynamicObject cloud : Rows.load("bos_devportal_bizcloud", new QFilter[] {cloudId == null ? null : new QFilter("id", "=", cloudId)})) {
            TreeNode cloudNode = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            cloudNode.setData("cloud");
            cloudNode.setChildren(new java.util.ArrayList<>());
            root.addChild(cloudNode);
            QFilter apps = new QFilter("bizcloud", "=", cloud.getPkValue());
            for (DynamicObject app : Rows.load("bos_devportal_bizapp", new QFilter[] {apps, appId == null ? null : new QFilter("id", "=", appId)})) {
                TreeNode appNode = new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"));
                appNode.setData("app");
                cloudNode.addChild(appNode);
            }
        }
        return root;
    }
}
