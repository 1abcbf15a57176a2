/*
 * Prepares route rows during a spreadsheet import. Before any row is checked, it collects material
 * and material-control-group numbers, resolves them to ids and caches the matching BOM versions
 * with status C and enable 1 in RouteConst.routeVerMap under a "material-rule-name" key. Each row
 * then passes through beforeImportData, which rejects duplicate routes, main routes with a
 * replacement number and bad sequence data. It also fills missing units, operation descriptions,
 * strategies, machine types and activity rows from the shared lookup maps in RouteConst, drops
 * repeated sequence rows and turns a version name into a version id. Each failed check cancels the
 * row with a message, so one row can collect several messages, and the cache must be filled by
 * initImportData before beforeImportData looks up versions.
 */
package kd.mmc.fmm.formplugin.processroute;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.constants.RouteConst;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * 工艺路线导入插件
 */
public class RouteImportPlugIn extends AbstractBillPlugIn {
	
	private static final String KEY_NUMBER = "number";
	private static final String KEY_CREATEORG = "createorg";
	private static final String KEY_NAME = "name";
	private static final String KEY_UNIT = "unit";

	/**
	 * Runs once for the whole source list. The version cache is filled first, then each row's
	 * version is resolved with no event, so a missing version or rule only writes id 0 here;
	 * rejecting the row is left to beforeImportData.
	 */
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> datalist = e.getSourceDataList();
		this.preSearchImportData(datalist);
		super.initImportData(e);
		int size = datalist.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = datalist.get(i);
			this.dealWithRouteVer(null, map);
		}
	}
	
	// 预先搜索所有物料信息，方便后面使用物料信息转换对应的版本
	private void preSearchImportData(List<Map<String, Object>> datalist) {
		// A null list skips every query, so routeVerMap keeps whatever it already held.
		if (datalist == null) {
			return;
		}
		Set<String> matInfoSet = new HashSet<>(64);
		Set<String> matGroupInfoSet = new HashSet<>(32);
		int size = datalist.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = datalist.get(i);
			
			// Only the number of each material and group is collected. The sets drop repeats, so
			// many rows for one material cause a single lookup.
			JSONObject matJson = map.containsKey("material") ? (JSONObject) JSON
					.toJSON(map.get("material")) : null;
			JSONObject matGroupJson = map.containsKey("materialgroup") ? (JSONObject) JSON
					.toJSON(map.get("materialgroup")) : null;
			if (matJson != null) {
				matInfoSet.add(matJson.getString(RouteImportPlugIn.KEY_NUMBER));
			}
			if (matGroupJson != null) {
				matGroupInfoSet.add(matGroupJson.getString(RouteImportPlugIn.KEY_NUMBER));
			}

		}
		this.searchRouteVersionData(matInfoSet, matGroupInfoSet);
	}
	
	// 搜索所有版本信息
	private void searchRouteVersionData(Set<String> matInfoSet, Set<String> matGroupInfoSet) {
		Set<Long> materialIdSet = this.getIdByNumbers(matInfoSet, "bd_material");
		Set<Long> materialGroupIdSet = this.getIdByNumbers(matGroupInfoSet, "bd_materialcontrolgroup");
		// Each id query runs only when its set is non-empty, while the generic versions, which
		// have neither material nor group, are loaded on every call.
		if (!materialIdSet.isEmpty()) {
			this.queryRouteVersionData(materialIdSet, "A");
		}
		if (!materialGroupIdSet.isEmpty()) {
			this.queryRouteVersionData(materialGroupIdSet, "B");
		}
		this.queryRouteVersionData(null, "C");
	}

	// 基于物料或物料控制组编码获取全部版本信息
	private void queryRouteVersionData(Set<Long> idSet, String type) {
		// The type column is fixed to "B" for every query; the type argument only decides which of
		// material and group must be set. "A" means material among the ids and no group, "B" means
		// group among the ids and no material, and anything else means neither, which selects the
		// generic versions.
		QFilter numQfilter = new QFilter("type", "=", "B");
		if ("A".equals(type)) {
			numQfilter.and(new QFilter("material", "in", idSet));
			numQfilter.and(new QFilter("materialgroup", "=", 0L));
		} else if ("B".equals(type)) {
			numQfilter.and(new QFilter("materialgroup", "in", idSet));
			numQfilter.and(new QFilter("material", "=", 0L));
		} else {
			numQfilter.and(new QFilter("materialgroup", "=", 0L));
			numQfilter.and(new QFilter("material", "=", 0L));
		}
		// Only versions with status C and enable 1 are cached.
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		DynamicObjectCollection bomVerObjCol = QueryServiceHelper.query("bd_bomversion_new",
				"id,number,name,bomversionrule.number verRuleNum,material.id matId, material.number matNum,materialgroup.number matGroupNum",
				new QFilter[] { numQfilter, status, enable });
		int size = bomVerObjCol.size();
		for (int i = 0; i < size; i++) {
			DynamicObject bomVerObj = bomVerObjCol.get(i);
			// The key prefix is the material number, the group number or empty, matching
			// getMatKeys. For material M01, rule R1 and name V2 the key is "M01-R1-V2", and a
			// generic version gives "-R1-V2".
			String matNum = "A".equals(type) ? bomVerObj.getString("matNum")
					: ("B".equals(type) ? bomVerObj.getString("matGroupNum") : "");
			String verRuleNum = bomVerObj.getString("verRuleNum");
			String name = bomVerObj.getString(KEY_NAME);
			String uniqueKey = matNum + "-" + verRuleNum + "-" + name;
			// Entries go into the static RouteConst.routeVerMap, which convertRouteVersion reads
			// later; a version with an equal key replaces the earlier one.
			RouteConst.routeVerMap.put(uniqueKey, bomVerObj);
		}
	}
	
	// 基于物料或物料控制组的编码获取id
	private Set<Long> getIdByNumbers(Set<String> matInfoSet, String entityNumber) {
		Set<Long> materialGroupIdSet = new HashSet<>(32);
		// An empty number set returns an empty set without querying, which lets
		// searchRouteVersionData skip that version query.
		if (!matInfoSet.isEmpty()) {
			String matField = "id";
			QFilter numQfilter = new QFilter("number", "in", matInfoSet);
			QFilter status = new QFilter("status", "=", "C");
			QFilter enable = new QFilter("enable", "=", "1");
			// Only records with status C and enable 1 are resolved; a number with no such record
			// yields no id.
			DynamicObjectCollection matGroupObjCol = QueryServiceHelper.query(entityNumber, matField,
					new QFilter[] { numQfilter , status, enable});
			int size = matGroupObjCol.size();
			for (int i = 0; i < size; i++) {
				DynamicObject matObj = matGroupObjCol.get(i);
				materialGroupIdSet.add(matObj.getLong("id"));
			}
		}
		return materialGroupIdSet;
	}

	/**
	 * 导入前置校验
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// 判断编号是否已经存在
		super.beforeImportData(e);
		// Runs per row. No check returns early, so a cancelled row still has its later fields
		// filled and may collect several cancel messages.
		Map<String, Object> sourceData = e.getSourceData();
		String number = (String) sourceData.get(RouteImportPlugIn.KEY_NUMBER);
		JSONObject org = (JSONObject) JSON.toJSON(sourceData.get(RouteImportPlugIn.KEY_CREATEORG));
		// The route number and creating org must both be present, and the org must carry both
		// number and name, before the existing-route lists are consulted.
		if (StringUtils.isNotEmpty(number) && org != null) {
			String orgnumber = org.getString(RouteImportPlugIn.KEY_NUMBER);
			String orgname = org.getString(RouteImportPlugIn.KEY_NAME);
			if (StringUtils.isNotEmpty(orgnumber) && StringUtils.isNotEmpty(orgname)) {
				// existRoute and existEcnRoute map a route number to the creating-org numbers that
				// already hold such a route or a pending change. A match on this row's org cancels
				// it, and both checks can fire for one row.
				List<String> existCreatorOrgList = RouteConst.existRoute.get(number);
				if (existCreatorOrgList != null && existCreatorOrgList.contains(orgnumber)) {
					e.setCancel(true);
					String strinfo = String.format(ResManager.loadKDString("%1$s下存在已提交或已审核的工艺路线“编码：%2$s”。",
							"RouteImportPlugIn_10", "mmc-fmm-formplugin", new Object[0]),
							orgname, number);
					e.addCancelMessage(0, 0, strinfo);
					e.setFireAfterImportData(false);
				}
				List<String> existEcnCreatorOrgList = RouteConst.existEcnRoute.get(number);
				if (existEcnCreatorOrgList != null && existEcnCreatorOrgList.contains(orgnumber)) {
					e.setCancel(true);
					String strinfo = String.format(ResManager.loadKDString("请先完成工艺路线“编码：%2$s”的工程变更，再进行操作。",
							"RouteImportPlugIn_14", "mmc-fmm-formplugin", new Object[0]),
							orgname, number);
					e.addCancelMessage(0, 0, strinfo);
					e.setFireAfterImportData(false);
				}
			}
		}
		
		// 2.是判断主工艺路线是否是替代号
		boolean mainProReplace = checkMainProReplace(sourceData);
		// True only for a main route whose replacement field names a number or, lacking a number
		// key, a name.
		if (mainProReplace) {
			e.setCancel(true); // 取消导入
			e.addCancelMessage(0, 0, ResManager.loadKDString("主工艺路线不允许录入替代号。", "RouteImportPlugIn_1",
					"mmc-fmm-formplugin", new Object[0]));
			e.setFireAfterImportData(false);
		}
		// 3.字段取值逻辑
		
		// 3.3 联查基本单位字段  取值逻辑  字段如果不为空，则转换给当前字段赋值
		JSONObject unitSQLJSON = handleBaseUnit(sourceData);
		Object unit = sourceData.get("unit");
		if (unit instanceof JSONObject) {
			unitSQLJSON = (JSONObject) JSON.toJSON(unit);
		}
		// 3.1工序说明/工序编码
		Object processentryObj = sourceData.get("processentry");
		// A missing or non-array process entry becomes an empty array, and autoWriteOpDesc then
		// reports nothing.
		JSONArray processJsonArray = new JSONArray();
		if (processentryObj instanceof JSONArray) {
			processJsonArray = (JSONArray) processentryObj;
		}
		// Operation units are filled as well only when the importtype option is the string "new";
		// a non-string option counts as empty.
		Map<String, Object> option = e.getOption();
		Object importTypeObj = option.get("importtype");
		String importTypeStr="";
		if (importTypeObj instanceof String) {
			importTypeStr = importTypeObj.toString();
		}
		String opDescError = autoWriteOpDesc(processJsonArray, unitSQLJSON,importTypeStr);
		// Empty text means every process row had an operation or a description.
		if (!StringUtils.isEmpty(opDescError)) {
			e.setCancel(true); // 取消导入
			e.addCancelMessage(0, 0, opDescError);
			e.setFireAfterImportData(false);
		}
		// 3.2可替代工序
		// 3.2.1取值逻辑
		Object processListObj = sourceData.get("entryentity");
		handleProcess(sourceData);
		// 3.2.2 判断逻辑
		String manyProcessMsg = checkManyProcess(processListObj);
		if (!StringUtils.isEmpty(manyProcessMsg)) {
			e.setCancel(true); // 取消导入
			e.addCancelMessage(0, 0, manyProcessMsg);
			e.setFireAfterImportData(false);
		}
		
		// 4.处理工艺路线版本/版本规则
		this.dealWithRouteVer(e, sourceData);

	}

	/**
	 * 判断主工艺路线是不是替代号
	 * @param sourceData
	 * @return true:是替代号
	 */
	public boolean checkMainProReplace(Map<String, Object> sourceData) {
		boolean resultFlag = false;
		if (sourceData == null) {
			return resultFlag;
		}
		// 是否替换号
		boolean routeReplaceFlag = sourceData.containsKey("routereplace");
		if (!routeReplaceFlag) {
			return resultFlag;
		}
		Object isMainProcess = sourceData.get("ismainprocess");
		boolean isMainPro;
		// Only a real Boolean counts, so a string such as "true" leaves isMainPro false.
		if (isMainProcess instanceof Boolean) {
			isMainPro = (Boolean) isMainProcess;
		}else {
			isMainPro = false;
		}
		JSONObject routeReplaceJObj = (JSONObject) JSON.toJSON(sourceData.get("routereplace"));
		// 判断是否存在number字段
		boolean numberFlag = routeReplaceJObj.containsKey(RouteImportPlugIn.KEY_NUMBER);
		String number = routeReplaceJObj.getString(RouteImportPlugIn.KEY_NUMBER);
		// 判断是否存在name字段
		boolean nameFlag = routeReplaceJObj.containsKey(RouteImportPlugIn.KEY_NAME);
		String name = routeReplaceJObj.getString(RouteImportPlugIn.KEY_NAME);
		// The number takes precedence, and the name counts only when no number key exists. So
		// {"number":"","name":"R1"} is not a replacement, while {"name":"R1"} is.
		if (isMainPro && numberFlag && StringUtils.isNotEmpty(number)) {
			resultFlag = true;
		} else if (isMainPro && !numberFlag && nameFlag && StringUtils.isNotEmpty(name)) {
			resultFlag = true;
		}
		return resultFlag;
	}
	
	/**
	 * 字段“基本单位”取值逻辑
	 * @param sourceData
	 */
	public JSONObject handleBaseUnit(Map<String, Object> sourceData) {
		// The returned object stays empty unless the process type is "A" and the material resolves
		// to a unit in materialUnitMap.
		JSONObject unitSQLJSON = new JSONObject();
		if (sourceData == null) {
			return unitSQLJSON;
		}
		// 获取类型
		Object processTypeObj = sourceData.get("processtype");
		if (processTypeObj instanceof String && "A".equals(processTypeObj.toString())) {
			// 类型为工序版
			// 获取物料列名
			JSONObject materialObj = (JSONObject) JSON.toJSON(sourceData.get("material"));
			// 获取mateiral的可填列列表
			Set<String> materialColSet = RouteConst.columnMap.get("material");
			String materialCol = "";
			if (materialColSet != null && materialObj != null) {
				// The material is keyed by number when the template has a number column, otherwise
				// by name; with neither, the key stays empty.
				if (materialColSet.contains("number")) {
					materialCol = materialObj.getString("number");
				}else if (materialColSet.contains("name")) {
					materialCol = materialObj.getString("name");
				}
			}
			// materialUnitMap
			Object unitValue = RouteConst.materialUnitMap.get(materialCol);
			if (unitValue instanceof DynamicObject) {
				DynamicObject unitDO = (DynamicObject) unitValue;
				unitSQLJSON.put("number", unitDO.getString("number"));
				unitSQLJSON.put("name", unitDO.getString("name"));
				// The unit found is also written into the row's head unit column, completing an
				// existing object or adding a new one.
				this.autoWriteHeadUnitData(sourceData, unitSQLJSON, "unit");
			}
		}
		return unitSQLJSON;
	}

	/**
	 * 基于工序，向基本单位中填入内容
	 * @param sourceData
	 */
	public void autoWriteHeadUnitData(Map<String, Object> sourceData, JSONObject unitJSON,
			String coluName) {
		if (sourceData == null || unitJSON == null) {
			return;
		}
		// 获取"基本单位"信息
		Object baseUnit = sourceData.get(coluName);
		if (unitJSON != null) {
			if (baseUnit instanceof JSONObject) {
				// 如果存在则替换其中的字段
				JSONObject headUnitJsonObj = (JSONObject) JSON.toJSON(baseUnit);
				// An existing unit object only gets its number filled when it has a number key
				// with an empty value; a filled number or a name-only object is left as it is.
				boolean inputTypeF = headUnitJsonObj.containsKey("number");
				String number = headUnitJsonObj.getString("number");
				if (inputTypeF && StringUtils.isEmpty(number)) {
					headUnitJsonObj.put("number", unitJSON.getString("number"));
				}
			} else {
				// 如果不存在则添加基本单位
				Set<String> unitCols = RouteConst.columnMap.get(coluName);
				JSONObject unitJson = new JSONObject();
				if (unitCols != null && !unitCols.isEmpty()) {
					Iterator<String> iterator = unitCols.iterator();
					while (iterator.hasNext()) {
						String colName = iterator.next();
						unitJson.put(colName, unitJSON.getString(colName));
					}
				}else {
					unitJson = unitJSON;
				}
				sourceData.put(coluName, unitJson);
			}
		}
	}
	
	/**
	 * 字段“工序说明”、“工序编码”取值逻辑
	 * @param processJsonArray 工序分录数据
	 * @param unitSQLJSON 基本单位的内容
	 * @param importTypeStr 导入类型
	 */
	public String autoWriteOpDesc(JSONArray processJsonArray, JSONObject unitSQLJSON,String importTypeStr) {
		StringBuilder resultStr = new StringBuilder();
		if (processJsonArray == null) {
			return resultStr.toString();
		}
		// Entries that are not JSON objects are skipped without a message.
		processJsonArray.stream().forEach((rowObj) -> {
			JSONObject processRow;
			if (rowObj instanceof JSONObject) {
				processRow = (JSONObject) JSON.toJSON(rowObj);
				// 判断用户是否填入了“工序说明”
				boolean opDescKFlag = processRow.containsKey("operationdesc");
				Object opDescObj = processRow.get("operationdesc");
				Object operationObj = processRow.get("operation");
				// 第一种情况，用户“工序说明”、“工序编码”未填写提示信息
				if (operationObj == null && (!opDescKFlag || opDescObj == null)) {
					resultStr.append(ResManager.loadKDString("请录入“工序说明”或“工序编码”。", "RouteImportPlugIn_3",
							"mmc-fmm-formplugin", new Object[0]));
				}
				// 第二种情况，通过工序编码获取工序表对应的工序说明，查不到忽略
				if (operationObj instanceof JSONObject && (!opDescKFlag || opDescObj == null)) {
					JSONObject operationJObj = (JSONObject) JSON.toJSON(operationObj);
					String operationNumber = operationJObj.getString("number");
					Object value = RouteConst.operatDescMap.get(operationNumber);
					processRow.put("operationdesc", value);
				}
				// 字段“基本单位”
				
				this.autoWriteUnitData(processRow, unitSQLJSON, "headunit");
				// 字段工序的“基本单位”
				if ("new".equals(importTypeStr)) {
					this.autoWriteUnitData(processRow, unitSQLJSON, "operationunit");
				}
				
				// 根据工作中心获取加工策略及作业
				Object workCenterObj = processRow.get("workcenter");
				String key = "";
				// The work center is keyed by number when its object has a number key, else by
				// name; without a work center the key is the empty string.
				if (workCenterObj instanceof JSONObject) {
					JSONObject workerJson = (JSONObject) JSON.toJSON(workCenterObj);
					boolean numberColFlag = workerJson.containsKey("number");
					if (numberColFlag) {
						key = workerJson.getString("number");
					}else {
						key = workerJson.getString("name");
					}
				}
				Object activeObj = RouteConst.operatActiveMap.get(key);
				Object activeDOC = null;
				DynamicObject proStrategy = null;
				// operatActiveMap holds, per work center, a map with the process strategy and the
				// activity table. Any other value leaves both null, and a null activity table
				// makes autoWriteActiveData return at once.
				if (activeObj instanceof Map) {
					Map<String,Object> activeMap = (Map) activeObj;
					Object proStrategyObj = activeMap.get("processstrategy");
					if (proStrategyObj instanceof DynamicObject) {
						proStrategy = (DynamicObject) proStrategyObj;
					}
					activeDOC = activeMap.get("processactivetable");
				}
				
				// 字段加工策略
				autoWriteProStrategy(processRow, proStrategy, "workcenter", "oprctrlstrategy");
				
				// 字段设备类型
				boolean machTypeFlag = processRow.containsKey("machiningtype");
				Object machTypeObj = processRow.get("machiningtype");
				Object opCtrlObj = processRow.get("oprctrlstrategy"); 
				if (opCtrlObj instanceof JSONObject && (!machTypeFlag || machTypeObj == null)) {
					JSONObject opCtrlJsonObj = (JSONObject) JSON.toJSON(opCtrlObj);
					Set<String> opCtStrategySet = RouteConst.columnMap.get("oprctrlstrategy");
					// The strategy is keyed by number unless the template has a name column and no
					// number column.
					String opStKey = KEY_NUMBER;
					if (!opCtStrategySet.contains(KEY_NUMBER) && opCtStrategySet.contains(KEY_NAME)) {
						opStKey = KEY_NAME;
					}
					String opCtrlNumber = opCtrlJsonObj.getString(opStKey);
					Object machTypeValue = RouteConst.machTypeMap.get(opCtrlNumber);
					processRow.put("machiningtype", machTypeValue);
				}
				// 字段 工序作业
				autoWriteActiveData(processRow, activeDOC, "actentryentity");
			}
		});
		return resultStr.toString();
	}
	
	/**
	 * 字段“加工策略”自动填充
	 * @param processRow 该行数据
	 * @param autoDO 基础资料数据
	 * @param fromColName 来源列
	 * @param colName 当前列
	 */
	public void autoWriteProStrategy(JSONObject processRow,DynamicObject autoDO,String fromColName,String colName) {
		if (processRow == null || StringUtils.isEmpty(colName)) {
			return;
		}
		// 当前列的数据
		Object colNameObj = processRow.get(colName);
		JSONObject colValueJObj;
		if (colNameObj instanceof JSONObject) {
			colValueJObj = (JSONObject) JSON.toJSON(colNameObj);
		}else {
			colValueJObj = new JSONObject();
		}
		// There are three cases. A number key with an empty value gets the number; otherwise a
		// name key with an empty value gets the name; otherwise, when both keys are missing or
		// both are empty, the object gets number and name and is stored in the row. For a row with
		// no strategy, a new object is created this way.
		boolean numberFlag = colValueJObj.containsKey("number");
		String numberValue = colValueJObj.getString("number");
		boolean nameFlag = colValueJObj.containsKey("name");
		String nameValue = colValueJObj.getString("name");
		
		String number = MMCUtils.getDynamicObjectStringData(autoDO, "number");
		String name = MMCUtils.getDynamicObjectStringData(autoDO, "name");
		if (numberFlag && StringUtils.isEmpty(numberValue)) {
			colValueJObj.put("number", number);
		}else if (nameFlag && StringUtils.isEmpty(nameValue)) {
			colValueJObj.put("name", name);
		}
		else if ((!numberFlag && !nameFlag) || (StringUtils.isEmpty(numberValue) && StringUtils.isEmpty(nameValue))) {
			colValueJObj.put("number", number);
			colValueJObj.put("name", name);
			processRow.put(colName, colValueJObj);
		}
		
		
	}
	
	/**
	 * 工序作业自动填充
	 * @param processRow 该行数据
	 * @param entryDOC 基础资料-作业列表 分录数据
	 * @param entryName 当前列字段
	 */
	public void autoWriteActiveData(JSONObject processRow,Object entryDOC,String entryName) {
		if (processRow == null || StringUtils.isEmpty(entryName)) {
			return;
		}
		// Without an activity table from the work center nothing is filled, not even rows left
		// empty by the user.
		if (!(entryDOC instanceof DynamicObjectCollection)) {
			return;
		}
		DynamicObjectCollection entryDOCL = (DynamicObjectCollection) entryDOC;
		
		// 当前列的数据
		Object entryObj = processRow.get(entryName);
		JSONArray entryJsonArray;
		if (entryObj instanceof JSONArray) {
			entryJsonArray = (JSONArray) entryObj;
		}else {
			entryJsonArray = new JSONArray();
		}
		// When the row has no activities, one is built per table entry with activity, stage, base
		// quantity, standard formula and piece formula, and the whole list is stored on the row.
		if (entryJsonArray.isEmpty()) {
			for (DynamicObject entryDO : entryDOCL) {
				JSONObject entryDOJSON = new JSONObject();
				// 填入作业字段
				JSONObject processNumberJOBJ = getDOTranJSON(entryDO, "processnumber");
				entryDOJSON.put("activity", processNumberJOBJ);
				DynamicObject proNumber = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "processnumber");
				String proStage = MMCUtils.getDynamicObjectStringData(proNumber, "processstage");
				if (StringUtils.isNotEmpty(proStage)) {
					entryDOJSON.put("activtyprocessstage", proStage);
				}
				Object baseQry = entryDO.get("processqty");
				entryDOJSON.put("baseqty", baseQry);
				// 填入标准公式字段
				JSONObject activeformulaJOBJ = getDOTranJSON(entryDO, "activeformula");
				entryDOJSON.put("standardformula", activeformulaJOBJ);
				// 填入计件公式字段
				JSONObject reportformulaJOBJ = getDOTranJSON(entryDO, "reportformula");
				entryDOJSON.put("standardformula1", reportformulaJOBJ);
				// 填入entryJsonArray
				entryJsonArray.add(entryDOJSON);
			}
			processRow.put(entryName, entryJsonArray);
		}
		
		// Every activity row, including those just built, is then checked and any gaps are filled
		// from the table.
		entryJsonArray.stream().forEach((entryRowObj) -> {
			JSONObject entryRowJson;
			if (entryRowObj instanceof JSONObject) {
				entryRowJson = (JSONObject) JSON.toJSON(entryRowObj);
			}else {
				return;
			}
			// 判断是否需要自动填充（与操作作业实体对应）
			boolean flag = checkAutoEntry(entryRowJson, "activity", "standardformula","standardformula1");
			if (flag) {
				// All table entries are walked for one row. A null field takes the first entry's
				// value, and once it holds a number, later entries leave it alone. So for entries
				// E1 and E2, a null activity ends up as E1's activity.
				for (Iterator iterator = entryDOCL.iterator(); iterator.hasNext();) {
					DynamicObject entryDO = (DynamicObject) iterator.next();
					// 判断“作业”字段 如果该行为空则填入，如果有数据回填，若相同作业类型，覆盖
					JSONObject processNumberJOBJ = getDOTranJSON(entryDO, "processnumber");
					JSONObject activeJson = setActiveFieldValue(entryRowJson,processNumberJOBJ,"activity");
					if (!activeJson.isEmpty()) {
						entryRowJson.put("activity", activeJson);
					}
					// 判断“标准公式”字段 如果该行为空则回填
					JSONObject standardJson = setActiveFieldValue(entryRowJson,getDOTranJSON(entryDO, "activeformula"),"standardformula");
					if (!standardJson.isEmpty()) {
						entryRowJson.put("standardformula", standardJson);
					}
					// 判断“计件公式”字段 如果该行为空则回填
					JSONObject standard1Json = setActiveFieldValue(entryRowJson,getDOTranJSON(entryDO, "reportformula"),"standardformula1");
					if (!standard1Json.isEmpty()) {
						entryRowJson.put("standardformula1", standard1Json);
					}
					// 基础量
					Object baseqty = entryRowJson.get("baseqty");
					// Base quantity and stage are filled only when absent or null, so a value from
					// the file is kept.
					if (baseqty == null) {
						Object baseQry1 = entryDO.get("processqty");
						entryRowJson.put("baseqty", baseQry1);
					}
					Object activtyProStage = entryRowJson.get("activtyprocessstage");
					if (activtyProStage == null) {
						DynamicObject proNumber1 = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "processnumber");
						String proStage1 = MMCUtils.getDynamicObjectStringData(proNumber1, "processstage");
						if (StringUtils.isNotEmpty(proStage1)) {
							entryRowJson.put("activtyprocessstage", proStage1);
						}
					}
					
				}
			}
		});
	}
	
	/**
	 * 设置对应字段值
	 * @param entryRowJson 该实体行
	 * @param fieldName 字段名称
	 * @param valueJOBJ 要设置的值
	 */
	public JSONObject setActiveFieldValue(JSONObject entryRowJson,JSONObject valueJOBJ,String fieldName) {
		JSONObject resultJson = new JSONObject();
		if (entryRowJson == null || valueJOBJ == null || StringUtils.isEmpty(fieldName)) {
			return resultJson;
		}
		// 获取该字段的excel数据
		Object excelFileObj = entryRowJson.get(fieldName);
		// A missing field takes the whole value. A field with an empty number takes only the
		// number, and otherwise one with an empty name takes only the name. Any other field,
		// including one that is not a JSON object, gives an empty object, which the caller treats
		// as no change.
		if (excelFileObj == null) {
			return valueJOBJ;
		}
		if (excelFileObj instanceof JSONObject) {
			JSONObject excelFieldJson = (JSONObject) JSON.toJSON(excelFileObj);
			if (excelFieldJson.containsKey("number")&&StringUtils.isEmpty(excelFieldJson.getString("number"))) {
				resultJson.put("number", valueJOBJ.getString("number"));
			}else if(excelFieldJson.containsKey("name")&&StringUtils.isEmpty(excelFieldJson.getString("name"))) {
				resultJson.put("name", valueJOBJ.getString("name"));
			}
		}
		return resultJson;
	}
	
	/**
	 * dynamicobject 转为 jsonobject
	 * @param entryDO
	 * @param fieldName
	 */
	public JSONObject getDOTranJSON(DynamicObject entryDO,String fieldName) {
		JSONObject resultJson = new JSONObject();
		// The result is empty when the row or its referenced record is missing, and the callers
		// treat that as nothing to fill.
		if (entryDO == null) {
			return resultJson;
		}
		DynamicObject reportformulaDO = entryDO.getDynamicObject(fieldName);
		if (reportformulaDO!=null) {
			resultJson.put("number", reportformulaDO.get("number"));
			resultJson.put("name", reportformulaDO.get("name"));
		}
		return resultJson;
	}
	
	/**
	 * 判断progressentry下该分录是否存在名字、number、值三个字段中没填 的字段
	 * @param entryRowObj 该分录字段
	 * @param entryFields 判断哪些字段 可变参数 需与实体对应
	 * @return true为需要更新，false为不需要更新
	 */
	public boolean checkAutoEntry(JSONObject entryRowObj,String ... entryFields) {
		boolean flag = false;
		if (entryRowObj == null || entryFields == null || entryFields.length == 0) {
			return flag;
		}
		// Returns true at once for a null field. A JSON object needs filling when it has a number
		// key with an empty value, or has no number key and an empty name; values of other types
		// are skipped. For activity {"name":"A1"}, standardformula {"number":""} and a filled
		// standardformula1, the result is true.
		for (int i = 0; i < entryFields.length; i++) {
			// 判断作业字段
			Object valueObj = entryRowObj.get(entryFields[i]);
			if (valueObj == null) {
				flag = true;
				return flag;
			}
			if (valueObj instanceof JSONObject) {
				JSONObject valueJO = (JSONObject)JSON.toJSON(valueObj);
				boolean numberFlag = valueJO.containsKey("number");
				Object number = valueJO.get("number");
				Object name = valueJO.get("name");
				if (numberFlag && (number==null || StringUtils.isEmpty(String.valueOf(number)))) {
					flag = true;
				}else if (numberFlag || (name != null && !StringUtils.isEmpty(String.valueOf(name)))) {
					continue;
				}else {
					flag = true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * 字段“基本单位”、工序的“基本单位” 自动填充
	 * @param processRow 该行数据
	 * @param unit 基本单位的内容
	 * @param columnName 当前列字段
	 */
	public void autoWriteUnitData(JSONObject processRow,JSONObject unit,String columnName) {
		if (processRow == null || unit == null || StringUtils.isEmpty(columnName)) {
			return;
		}
		// 补全已有字段或直接替换
		Object headUnitObj = processRow.get(columnName);
		// Follows the same rules as autoWriteHeadUnitData, applied to a process row: an existing
		// object only gets an empty number filled, and a missing one is built from the template
		// columns or set to the unit object itself.
		if (headUnitObj instanceof JSONObject) {
			// 如果存在则替换其中的字段
			JSONObject headUnitJsonObj = (JSONObject) JSON.toJSON(headUnitObj);
			boolean inputTypeF = headUnitJsonObj.containsKey("number");
			String number = headUnitJsonObj.getString("number");
			if (inputTypeF && StringUtils.isEmpty(number)) {
				headUnitJsonObj.put("number", unit.getString("number"));
			}
		} else {
			// 如果不存在则添加基本单位
			Set<String> unitCols = RouteConst.columnMap.get(columnName);
			JSONObject unitJson = new JSONObject();
			if (unitCols != null && !unitCols.isEmpty()) {
				Iterator<String> iterator = unitCols.iterator();
				while (iterator.hasNext()) {
					String colName = iterator.next();
					unitJson.put(colName, unit.getString(colName));
				}
			}else {
				unitJson = unit;
			}
			processRow.put(columnName, unitJson);
		}
	}
	
	/**
	 * 字段“可替代工序”校验逻辑
	 * @param processListObj 可替代工序字段的值
	 */
	public String checkManyProcess(Object processListObj) {
		StringBuilder message = new StringBuilder();
		boolean flag = processListObj instanceof JSONArray;
		if (!flag) {
			return message.toString();
		}
		((JSONArray) processListObj).stream().forEach((proRow) -> {
			JSONObject proRowJsonObj = (JSONObject) JSON.toJSON(proRow);
			Object proSeqObj = proRowJsonObj.get("processseq");
			Object proTypeObj = proRowJsonObj.get("processseqtype");
			Object referenceObj = proRowJsonObj.get("reference");
			Object relationObj = proRowJsonObj.get("relation");
			Object outputObj = proRowJsonObj.get("output");
			Object inputObj = proRowJsonObj.get("input");
			// Sequence "1" is the main sequence and must have no reference, relation, input or
			// output; a non-string sequence number is never treated as main.
			boolean mainProFlag =  proSeqObj instanceof String && "1".equals(String.valueOf(proSeqObj));
			if (mainProFlag && (referenceObj != null || relationObj != null || outputObj != null || inputObj != null)) {
				message.append(String.format(ResManager.loadKDString("主序列“参照序列”、“并行关系”、“转入工序”、“转出工序”必须为空，请修改。",
						"RouteImportPlugIn_4", "mmc-fmm-formplugin", new Object[0])));
			}
			// “序列类型”为替代序列
			boolean proTypeFlag = proTypeObj instanceof String && StringUtils.equals("C", String.valueOf(proTypeObj));
			// “参照序列”不为主序列1
			boolean referenceFlag = referenceObj instanceof String && StringUtils.equals("1", String.valueOf(referenceObj));
			if (proTypeFlag && !referenceFlag) {
				message.append(String.format(ResManager.loadKDString("“序列类型”为替代序列，其“参照序列”必须是主序列“1”，请修改。",
						"RouteImportPlugIn_5", "mmc-fmm-formplugin", new Object[0])));
			}
			
			// “序列号”为非1且“序列类型”为空
			boolean noMainProFlag = proSeqObj instanceof String && !"1".equals(String.valueOf(proSeqObj));
			if (noMainProFlag && proTypeObj == null) {
				String proSeqStr = proSeqObj instanceof String ? String.valueOf(proSeqObj) : "";
				message.append(String.format(ResManager.loadKDString("工序序列分录序列“%s”，序列类型不能为空，请修改。",
						"RouteImportPlugIn_13", "mmc-fmm-formplugin", new Object[0]),proSeqStr));
			}
			
			// Input and output operations must be 1 to 9999 without a leading zero, so "10" passes
			// while "010" and "10000" fail. A null value becomes the text "null", so the null
			// checks below keep absent fields from failing.
			String optionFormat = "^[1-9][0-9]{0,3}$";
			// 判断转出工序是否合法
			boolean outFormat = Pattern.matches(optionFormat, String.valueOf(outputObj));
			if (outputObj != null && !outFormat) {
				message.append(String.format(ResManager.loadKDString("工序序列“%1$s”下转出工序“%2$s”不合法，请输入4位或4位以内的正整数。",
						"RouteImportPlugIn_11", "mmc-fmm-formplugin", new Object[0]),
						String.valueOf(proSeqObj),String.valueOf(outputObj)));
			}
			// 判断转入工序是否合法
			boolean inFormat = Pattern.matches(optionFormat, String.valueOf(inputObj));
			if (inputObj != null && !inFormat) {
				message.append(String.format(ResManager.loadKDString("工序序列“%1$s”下转入工序“%2$s”不合法，请输入4位或4位以内的正整数。",
						"RouteImportPlugIn_12", "mmc-fmm-formplugin", new Object[0]),
						String.valueOf(proSeqObj),String.valueOf(inputObj)));
			}
			// The sequence number must be digits only, so "2" passes while "2a" and "-1" fail;
			// unlike the operation rule, "0" is accepted.
			String proFormat = "^\\d+$";
			boolean proFormatFlag = Pattern.matches(proFormat, String.valueOf(proSeqObj));
			if (proSeqObj != null && !proFormatFlag) {
				message.append(String.format(ResManager.loadKDString("工序序列的序列号“%s”不合法，请输入正整数。",
						"RouteImportPlugIn_9", "mmc-fmm-formplugin", new Object[0]),
						String.valueOf(proSeqObj)));
			}
		});
		return message.toString();
	}
	
	/**
	 * 字段“可替代工序”自动填充
	 * @param sourceData 总数据
	 */
	public void handleProcess(Map<String, Object> sourceData) {
		Object processListObj = sourceData.get("entryentity");
		if (processListObj instanceof JSONArray) {
			JSONArray proListArray = (JSONArray) processListObj;
			JSONArray lastProListArray = new JSONArray();
			JSONObject rowJsonObj;
			// Only consecutive duplicates are dropped, so rows A, A, B, A become A, B, A. Entries
			// that are not JSON objects are left out of the new list.
			for (int i = 0; i < proListArray.size(); i++) {
				Object rowObj = proListArray.get(i);
				if (rowObj instanceof JSONObject) {
					rowJsonObj = (JSONObject) JSON.toJSON(rowObj);
					if (lastProListArray.size() == 0) {
						lastProListArray.add(rowJsonObj);
					} else {
						if (!checkPreRow(lastProListArray, rowJsonObj)) {
							lastProListArray.add(rowJsonObj);
						}
					}
				}
			}
			// The entry list is replaced with the new array, so later steps see the reduced list.
			sourceData.put("entryentity",lastProListArray);
		}
	}

	/**
	 * 比较当前行是否与上一行数据相同，相同返回true，不同返回false
	 * @param lastProListArray
	 * @param rowObj
	 */
	public boolean checkPreRow(JSONArray lastProListArray, JSONObject rowObj) {
		boolean resultFlag = false;
		if (rowObj == null || lastProListArray == null) {
			return resultFlag;
		}
		// Only the last kept row is compared, which is why handleProcess calls this only once the
		// list is non-empty.
		Object lastRowObj = lastProListArray.get(lastProListArray.size() - 1);
		if (lastRowObj instanceof JSONObject) {
			JSONObject lastRowJsonObj = (JSONObject) JSON.toJSON(lastRowObj);
			// The current row is re-parsed from its JSON text, so its values are compared as
			// fastjson parses them against the stored row's values.
			Map<String, Object> rowMap = JSONObject.parseObject(rowObj.toString(), Map.class);
			boolean nullFlag = true;
			// 若该列所有字段均相同，舍弃
			for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
				String key = entry.getKey();
				if (StringUtils.equals("rowNum", key)) {
					continue;
				}
				Object currentValue = entry.getValue();
				if (StringUtils.isNotBlank(currentValue) && nullFlag) {
					nullFlag = false;
				}
				Object lastValue = lastRowJsonObj.get(key);
				if (!compareData(currentValue, lastValue)) {
					return false;
				} else {
					resultFlag = true;
				}
			}
			// A row whose only key is rowNum, or that has no keys, counts as a duplicate through
			// nullFlag and is dropped.
			if (nullFlag || resultFlag) {
				return true;
			}
		}
		return resultFlag;
	}

	/**
	 * 判断两个数据是否相等
	 * @param currentValue
	 * @param lastValue
	 * @return true：是相等
	 */
	public boolean compareData(Object currentValue, Object lastValue) {
		if (currentValue == null && lastValue == null) {
			return true;
		}else if (currentValue == null && lastValue != null){
			return false;
		}else if (currentValue != null && lastValue == null){
			return false;
		} 
		// Values of different classes never count as equal, so an Integer 1 and a Long 1 differ.
		// Same-class values are equal when the two-element HashSet keeps one element, that is,
		// when equals and hashCode agree.
		Class<?> currClass = currentValue.getClass();
		Class<?> lastClass = lastValue.getClass();
		if (currClass == lastClass) {
			Set<Object> set = new HashSet<>(2);
			set.add(currentValue);
			set.add(lastValue);
			if (set.size() > 1) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * 处理工艺路线版本/工艺路线版本规则
	 * @param e
	 * @param sourceData
	 */
	private void dealWithRouteVer(BeforeImportDataEventArgs e, Map<String, Object> sourceData ) {
		// Each of the four fields becomes null when its key is absent, and convertRouteVersion
		// treats a null material and group as the generic case.
		JSONObject matJson = sourceData.containsKey("material") ? (JSONObject) JSON
				.toJSON(sourceData.get("material")) : null;
		JSONObject matGroupJson = sourceData.containsKey("materialgroup") ? (JSONObject) JSON
				.toJSON(sourceData.get("materialgroup")) : null;
		JSONObject verJson = sourceData.containsKey("routeversion") ? (JSONObject) JSON
				.toJSON(sourceData.get("routeversion")) : null;
		JSONObject verRuleJson = sourceData.containsKey("routeversionrule")? (JSONObject) JSON
				.toJSON(sourceData.get("routeversionrule")) : null;
		this.convertRouteVersion(e, matJson, matGroupJson, verJson, verRuleJson);
		
	}
	
	private String getMatKeys(JSONObject matJson, JSONObject matGroupJson) {
		// The material number takes precedence over the group number, and neither gives an empty
		// prefix, matching the keys built in queryRouteVersionData.
		return matJson == null ? (matGroupJson == null ? "" : matGroupJson.getString(RouteImportPlugIn.KEY_NUMBER)) : matJson.getString("number");
	}
	
	/**
	 * 基于物料规则转换版本号
	 * @param e
	 * @param matJson
	 * @param matGroupJson
	 * @param verJson
	 * @param verRuleJson
	 */
	public void convertRouteVersion(BeforeImportDataEventArgs e, JSONObject matJson, JSONObject matGroupJson,
			JSONObject verJson,JSONObject verRuleJson) {
		Map<String, Object> verMap = RouteConst.routeVerMap;
		if (verJson ==null) {
			return;
		}
		Object verNameObj = verJson.get(RouteImportPlugIn.KEY_NAME);
		Object verNum = verJson.get(RouteImportPlugIn.KEY_NUMBER);
		// Only a version given by name without a number is resolved; a version with a number is
		// left unchanged.
		if (verNameObj != null && verNum == null ) {
			String verName = String.valueOf(verNameObj);
			String verRuleNum = verRuleJson == null ? "" : verRuleJson.getString(RouteImportPlugIn.KEY_NUMBER);
			String matNum = getMatKeys(matJson, matGroupJson);
			// For material M01, rule R1 and name V2 the key is "M01-R1-V2"; with only group G1 it
			// is "G1-R1-V2".
			String uniqueKey = matNum + "-" + verRuleNum + "-" + (verName == null ? "" : verName);
			DynamicObject bomVer = (DynamicObject) verMap.get(uniqueKey);
			
			// With no event, as in the initImportData pass, neither check runs and an unknown
			// version simply gets id 0.
			if (e != null) {
				if (verRuleJson == null || StringUtils.isEmpty(verRuleNum)) {
					e.setCancel(true);
					String strinfo = String.format(ResManager.loadKDString("工艺路线版本规则为空，无法按工艺路线版本名称导入。",
							"RouteImportPlugIn_6", "mmc-fmm-formplugin", new Object[0]));
					e.addCancelMessage(0,0, strinfo);
					e.setFireAfterImportData(false);
					return;
				}
				
				// The message names the dimension that was searched: material first, then group,
				// else generic.
				StringBuilder msg = new StringBuilder(ResManager.loadKDString("不存在",
						"RouteImportPlugIn_7", "mmc-fmm-formplugin", new Object[0]));
				if (matJson != null) {
					msg.append(ResManager.loadKDString("“物料+版本号+版本规则”",
							"RouteImportPlugIn_8", "mmc-fmm-formplugin", new Object[0]));
				} else if (matGroupJson != null) {
					msg.append(ResManager.loadKDString("“物料控制组+版本号+版本规则”",
							"RouteImportPlugIn_15", "mmc-fmm-formplugin", new Object[0]));
				} else {
					msg.append(ResManager.loadKDString("“通用+版本号+版本规则”",
							"RouteImportPlugIn_16", "mmc-fmm-formplugin", new Object[0]));
				}
				// 未查询到，则返回报错，取消导入
				if (bomVer == null) {
					e.setCancel(true); // 取消导入
					msg.append(ResManager.loadKDString("对应的版本号。",
							"RouteImportPlugIn_17", "mmc-fmm-formplugin", new Object[0]));
					e.addCancelMessage(0, 0,msg.toString());
					e.setFireAfterImportData(false);
					return;
				}
			}
			
			// The resolved id and the importprop marker "id" are written into the version object;
			// without an event, a miss writes id 0.
			verJson.put("id", bomVer == null ? 0L : bomVer.getLong("id"));
			verJson.put("importprop", "id");
			
		}else if (verNameObj == null && verNum == null){
			verJson.put("id", 0L);
		    verJson.put("importprop", "id");
		}
	}
}
