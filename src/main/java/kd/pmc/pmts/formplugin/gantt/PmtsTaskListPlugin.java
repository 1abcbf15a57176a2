/*
 * Configures a task list tied to Gantt versions: setFilter scopes rows to the version id passed as
 * the "versionId" custom parameter, or to rows with no version when none is passed, and orders
 * them by newest modification first. filterContainerInit relabels the project filter's options
 * with project names and may preselect a project held in the page cache. A custom data provider
 * trims each row's number at the first "&" before display.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 网络计划任务列表插件
 */
public class PmtsTaskListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        List<QFilter> qFilters = e.getQFilters();
        // Filters on ctrlstrategy are dropped on every call, whatever the view.
        qFilters.removeIf(x -> StringUtils.equals(x.getProperty(), "ctrlstrategy"));
        // 根据versionId获取不同数据
        String versionId = (String) param.getCustomParam("versionId");
        // 当前没有选择版本时，仅查询未关联版本的数据
        if (StringUtils.isBlank(versionId)) {
            // Unversioned rows are those whose version.id is null or 0; both forms are matched.
            QFilter vfilter = new QFilter("version.id", "is null", null);
            vfilter.or("version.id", "=", 0);
            qFilters.add(vfilter);
        } else {
            // 过滤掉版本过滤条件。
            qFilters.removeIf(x -> x.getProperty().contains("version"));
            // 按所选版本查询数据
            QFilter filter = new QFilter("version.id", "=", Long.parseLong(versionId));
            qFilters.add(filter);
        }
        // When opened as a lookup, filters on status and enable are taken out so those conditions
        // do not limit the picker.
        if (param.isLookUp()) {
            List<QFilter> nqFilters = qFilters.stream().filter(qFilter ->
                    StringUtils.equals(qFilter.getProperty(), "status") || StringUtils.equals(qFilter.getProperty(), "enable")).collect(Collectors.toList());
            qFilters.removeAll(nqFilters);
        }
        // 根据修改时间排序


        e.setOrderBy("modifytime desc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns =  args.getCommonFilterColumns();
        Map<String,LocaleString> idToName = new HashMap<>(8);


        // All projects are read without a filter to build a map keyed by the id's string form, so
        // it can be looked up by combo item value.
        DynamicObjectCollection projects = QueryServiceHelper.query(
                "pmpd_project",
                "id,name",
                null);
        projects.forEach(
                project -> {
                    idToName.put(project.getString("id"), new LocaleString(project.getString("name")));
                }
        );
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            // Only the first column whose field name contains projectnum.number is handled; the
            // break ends the loop after it.
            if (!fieldName.contains("projectnum.number")) {
                continue;
            }
            // A non-empty defprojectid in the page cache becomes that filter's default value.
            String defprojectid = this.getPageCache().get("defprojectid");
            if (StringUtils.isNotEmpty(defprojectid)) {
                filterColumn.setDefaultValue(defprojectid);
            }
            // The cast expects a base-data filter column; items whose value is not in the map get
            // a null caption from HashMap.get.
            CommonBaseDataFilterColumn baseDataFilterColumn = (CommonBaseDataFilterColumn) filterColumn;
            List<ComboItem> comboItems = baseDataFilterColumn.getComboItems();
            comboItems.forEach(comboItem -> comboItem.setCaption(idToName.get(comboItem.getValue())));
            break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every page of list data then passes through DealNumberProvider.
        args.setListDataProvider(new DealNumberProvider());
    }


    /**
     * 自定义DataProvider，用于处理number在页面显示的格式
     */
    static class DealNumberProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start,limit);
            // An empty page is returned as is, since the property check below reads the first row.
            if (data.isEmpty()) {
                return data;
            }
            DataEntityPropertyCollection properties = data.get(0).getDataEntityType().getProperties();
            // Whether number exists is decided once from the first row's entity type and applied
            // to all rows.
            boolean hasNumber = properties.containsKey("number");
            if (hasNumber) {
                for (DynamicObject obj : data) {
                    // Keeps the text before the first &, e.g. "T-01&2" shows as "T-01"; a number
                    // without & is unchanged.
                    obj.set("number",obj.getString("number").split("&")[0]);
                }
            }
            return data;
        }
    }
}
