/*
 * Checks and prepares imported BOM rows before they are saved. initImportData sees the whole
 * source list first. It collects every material, BOM type and organization number and queries them
 * in batches into the static maps on MFTBOMConst. It then builds a composite key for each row,
 * records later rows with the same key in errorMap, and resolves version names to ids.
 * beforeImportData then runs once per row: it cancels rows flagged in errorMap or whose status is
 * not "A", runs the head, entry and co-product checks, and resolves versions again with the event
 * so failures can cancel the row. The per-row steps read the caches filled earlier, so
 * initImportData has to run before them.
 */
package kd.mmc.fmm.formplugin.mftbom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.constants.MFTBOMConst;

/**
 * 物料清单触发导入插件
 */
public class BomImportPlugIn extends AbstractBillPlugIn{

	/**
	 * Keys for head fields of a source row map. Each value is a nested object that the code reads
	 * through its number or name key.
	 */
	private static final String KEY_NUMBER = "number";
	private static final String KEY_CREATEORG = "createorg";
	private static final String KEY_NAME = "name";
	private static final String KEY_STATUS = "status";
	private static final String KEY_MATERIALID = "materialid";
	private static final String KEY_REPBOM = "repbom";
	private static final String KEY_REPACENO = "replaceno";
	private static final String KEY_CONFIGCODE = "configuredcode";
	private static final String KEY_WBS = "wbs";

	/**
	 * Keys read from each object of the row's "entry" array, the component lines.
	 */
	private static final String KEY_ENTRYMATERIALID = "entrymaterialid";
	private static final String KEY_ENTRYISJUMPLEVEL = "entryisjumplevel";
	private static final String KEY_ENTRYQTYTYPE = "entryqtytype";
	private static final String KEY_ENTRYMATERIALATTR = "entrymaterialattr";
	private static final String KEY_ENTRYREPLACEPLAN = "entryreplaceplan";
	private static final String KEY_ENTRYVALIDDATE = "entryvaliddate";
	private static final String KEY_ENTRYINVALIDDATE = "entryinvaliddate";

	/**
	 * Validity-date keys of the "copentry" array, which copValidate parses and compares.
	 */
	private static final String KEY_COPENTRYVALIDDATE = "copentryvaliddate";
	private static final String KEY_COPENTRYINVALIDDATE = "copentryinvaliddate";

	/**
	 * Maps a source rowNum to a duplicate-key message. initImportData fills it and
	 * beforeImportData reads it to cancel that row. Nothing in this class removes entries.
	 */
	private Map<Integer, String> errorMap = new HashMap<>(10);


	/**
	 * 在导入数据之前获取数据
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void initImportData(InitImportDataEventArgs e) {

		List<Map<String, Object>> datalist = e.getSourceDataList();
		// Fills the MFTBOMConst caches first, because dealWithBomVer at the end of each iteration
		// looks up versions in bomVerMap.
		preSearchImportData(datalist);
		int size = datalist.size();
		// Composite keys already seen in this batch. The first row with a given key is kept and
		// later rows with the same key are flagged.
		Set<String> existSet = new HashSet<>(size);
		for(int i=0; i<size; i++){
			Map<String, Object> map = datalist.get(i);
			//获取BomHead信息字符串
			JSONObject orgJson = (JSONObject) JSON.toJSON(map.get(KEY_CREATEORG));
			JSONObject typeJson = (JSONObject) JSON.toJSON(map.get("type"));
			JSONObject matJson = (JSONObject) JSON.toJSON(map.get(KEY_MATERIALID));
			JSONObject verJson = (JSONObject) JSON.toJSON(map.get("version"));
			JSONObject repNumJson = (JSONObject) JSON.toJSON(map.get(KEY_REPACENO));
			JSONObject configCodeJson = (JSONObject) JSON.toJSON(map.get(KEY_CONFIGCODE));
			Map<String, Object> auxpMap = (Map<String, Object>) map.get("auxproperty");
			JSONObject verRuleJson = (JSONObject) JSON.toJSON(map.get("bomversionrule"));
			JSONObject wbs = (JSONObject) JSON.toJSON(map.get("wbs"));

			// Rows without an organization, type or material are left out of the duplicate check
			// and out of version resolution here. headValidate reports a missing type or material
			// later, per row.
			if(null == orgJson || null==typeJson || null == matJson) {
				continue;
			}
			String typeNum = typeJson.getString(KEY_NUMBER);
			String matNum = matJson.getString(KEY_NUMBER);

			// Worked example: type "T1", material "M1", no auxiliary properties, replace number,
			// configured code or WBS, and version number "V1" give "T1-M1-0-0-0-V1-0".
			String unique = typeNum + "-"+matNum;

			//产品编码、BOM类型、版本号、版本规则、替代号、辅助属性、配置号、wbs必须全部一致

			//处理辅助属性
			String auxpStr = dealWithAuxp(auxpMap);
			// dealWithAuxp returns "0" for a missing map, so rows without auxiliary properties
			// share that segment.
			unique = unique + "-" + auxpStr;

			// An absent field adds "-0". A row without the field and a row whose number is
			// literally "0" therefore produce the same key.
			if(null == repNumJson){
				unique = unique + "-0";
			}else{
				String repNum = repNumJson.getString(KEY_NUMBER);
				unique = unique + "-" + repNum;
			}

			if(null == configCodeJson){
				unique = unique + "-0";
			}else{
				String codeNum = configCodeJson.getString(KEY_NUMBER);
				unique = unique + "-" + codeNum;
			}

			// A version number takes precedence. Without one, the rule number plus the version
			// name is used when both are present. So the same version given by number in one row
			// and by name in another produces different keys.
			if(null == verJson){
				unique = unique + "-0";
			}else{
				Object numObj = verJson.get(KEY_NUMBER);
				Object nameObj = verJson.get(KEY_NAME);
				if(null != numObj){
					unique = unique + "-" + numObj;
				}else if(null == numObj && null != verRuleJson && null != nameObj){
					// If the rule object has no number, the segment text becomes "null", because
					// concatenating a null Object yields that string.
					Object ruleNumObj = verRuleJson.get(KEY_NUMBER);
					unique = unique + "-" + ruleNumObj + "-" +nameObj;
				}else{
					unique = unique + "-0";
				}
			}

			// The WBS segment prefers its number, falls back to its name, and otherwise uses "0".
			if(null == wbs){
				unique = unique + "-0";
			}else{
				Object numObj = wbs.get(KEY_NUMBER);
				Object nameObj = wbs.get(KEY_NAME);
				if(null != numObj){
					unique = unique + "-" + numObj;
				}else if(null == numObj && null !=  nameObj ){
					unique = unique + "-" + nameObj;
				}else{
					unique = unique + "-0";
				}
			}

			if(existSet.contains(unique)){
				// Assumes each row map carries rowNum as an Integer. It is unboxed by the cast.
				int rowNum = (int) map.get("rowNum");
				errorMap.put(rowNum, ResManager.loadKDString("存在“产品编码”、“BOM类型”、“版本号”、“替代号”、“辅助属性”、“配置号”、“WBS”相同的BOM数据，请至少修改一项。", "BomImportPlugIn_33", "mmc-fmm-formplugin", new Object[0]));
				continue;
			}else{
				existSet.add(unique);
				// Passes a null event, so convertBomVersion only writes version ids and never
				// cancels. Lookup failures are reported when beforeImportData calls it again with
				// the event.
				dealWithBomVer(null, map);
			}
		}
	}

	/**
	 * 预查询所需要的数据
	 * @param datalist
	 */
	private void preSearchImportData(List<Map<String, Object>> datalist){
		// A null list leaves the caches untouched, and searchData is not called.
		if(datalist==null){
			return;
		}
		//物料编码
		Set<String> matInfoSet = new HashSet<>(128);
		//BOM类型
		Set<String> typeInfoSet = new HashSet<>(16);
		//组织编码
		Set<String> orgNumberSet = new HashSet<>(16);
		int size = datalist.size();
		for(int i=0; i<size; i++){
			Map<String, Object> map = datalist.get(i);
			JSONObject matJson = (JSONObject) JSON.toJSON(map.get(KEY_MATERIALID));
			JSONObject typeJson = (JSONObject) JSON.toJSON(map.get("type"));
			JSONObject orgJson = (JSONObject) JSON.toJSON(map.get(KEY_CREATEORG));
			if(null != matJson){
				matInfoSet.add(matJson.getString(KEY_NUMBER));
			}
			if(null != typeJson){
				typeInfoSet.add(typeJson.getString(KEY_NUMBER));
			}
			if(null != orgJson){
				orgNumberSet.add(orgJson.getString(KEY_NUMBER));
			}
			// Component and co-product materials join the head materials, so one material query
			// covers every level of the BOM.
			Set<String> entryMatSet = getChildMatInfo(map,"entry",KEY_ENTRYMATERIALID);
			Set<String> copEntryMatSet = getChildMatInfo(map,"copentry","copentrymaterialid");
			matInfoSet.addAll(entryMatSet);
			matInfoSet.addAll(copEntryMatSet);
		}
		searchData(matInfoSet, typeInfoSet, orgNumberSet);
	}

	/**
	 * 获取分录物料Num集合
	 * @param map
	 * @return
	 */
	private Set<String> getChildMatInfo(Map<String, Object> map,
			String entryName, String fieldName) {
		// Returns an empty set when the row has no such array. Elements without the given material
		// field are skipped.
		Set<String> entryMatInfoSet = new HashSet<>(100);
		JSONArray entryJsonArray = (JSONArray) JSON.toJSON(map.get(entryName));
		if(null == entryJsonArray){
			return entryMatInfoSet;
		}
		int size = entryJsonArray.size();
		for(int i=0; i<size;i++){
			// Assumes every element of the array is a JSONObject.
			JSONObject entryJson = (JSONObject) entryJsonArray.get(i);
			JSONObject entryMatJson = (JSONObject) entryJson.get(fieldName);
			if(null != entryMatJson){
				entryMatInfoSet.add(entryMatJson.getString(KEY_NUMBER));
			}
		}
		return entryMatInfoSet;
	}

	/**
	 * 查询数据并缓存
	 */
	private void searchData(Set<String> matInfoSet, Set<String> typeInfoSet,
			Set<String> orgNumberSet) {
		//批量查询物料信息
		Set<Long> materialIdSet = new HashSet<>(matInfoSet.size());
		// The alias unitNum is the base-unit number that entryValidate and copValidate compare
		// against imported units.
		String matField = "id,number,createorg,baseunit.number unitNum,configproperties";
		QFilter numQfilter = new QFilter("number", "in", matInfoSet);
		// Only materials with status "C" and enable "1" are cached. Any other material is absent
		// from matMap, and copValidate reports it as not existing.
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		DynamicObjectCollection matObjCol =  QueryServiceHelper.query("bd_material", matField, new QFilter[]{numQfilter,status,enable});
		int size = matObjCol.size();
		for(int i=0; i<size; i++){
			DynamicObject matObj = matObjCol.get(i);
			String matNum = matObj.getString(KEY_NUMBER);
			// Keyed by material number. If two records share a number, the later one replaces the
			// earlier.
			MFTBOMConst.matMap.put(matNum, matObj);
			materialIdSet.add(matObj.getLong("id"));
		}
		//批量查询物料工厂
		matField = "id,number,createorg.number orgNum,masterid.number matNum,materialattr";
		// Factory records are fetched by the ids of the materials found above. With no materials
		// cached the id set is empty.
		numQfilter = new QFilter("masterid", "in", materialIdSet);
		status = new QFilter("status", "=", "C");
		enable = new QFilter("enable", "=", "1");
		DynamicObjectCollection matInfoObjCol =  QueryServiceHelper.query("bd_materialmftinfo", matField, new QFilter[]{numQfilter, status, enable});
		size = matInfoObjCol.size();
		for(int i=0; i<size; i++){
			DynamicObject matInfoObj = matInfoObjCol.get(i);
			String matNum = matInfoObj.getString("matNum");
			String createOrgNum = matInfoObj.getString("orgNum");
			// Key format is organization number, dash, material number, for example "ORG1-M1".
			String uniqueKey = createOrgNum + "-" + matNum;
			MFTBOMConst.matInfoMap.put(uniqueKey, matInfoObj);
		}
		//批量查询BOM版本
		numQfilter = new QFilter("material", "in", materialIdSet);
		numQfilter.and(new QFilter("type", "=", "A"));
		numQfilter.and(new QFilter("enable", "=", "1"));
		numQfilter.and(new QFilter("status", "=", "C"));
		DynamicObjectCollection bomVerObjCol = QueryServiceHelper.query("bd_bomversion_new","id,number,name,bomversionrule.number verRuleNum,material.id matId, material.number matNum",
				new QFilter[]{numQfilter,status, enable});
		size = bomVerObjCol.size();
		for(int i=0;i<size;i++){
			DynamicObject bomVerObj = bomVerObjCol.get(i);
			String matNum = bomVerObj.getString("matNum");
			String verRuleNum = bomVerObj.getString("verRuleNum");
			String name = bomVerObj.getString(KEY_NAME);
			// Uses the same material-rule-name format that convertBomVersion builds, for example
			// "M1-R1-V1", so a version named in the import can be found without another query.
			String uniqueKey = matNum + "-" + verRuleNum + "-" + name;
			MFTBOMConst.bomVerMap.put(uniqueKey, bomVerObj);
		}
		//批量查询已存在BOMNumber
		numQfilter = new QFilter("materialid", "in", materialIdSet);
		DynamicObjectCollection bomObjCol = QueryServiceHelper.query("pdm_mftbom","id,number,status", new QFilter[]{numQfilter,status,enable});
		size = bomObjCol.size();
		for(int i=0;i<size;i++){
			DynamicObject bomObj = bomObjCol.get(i);
			String uniqueKey = bomObj.getString(KEY_NUMBER);
			MFTBOMConst.bomMap.put(uniqueKey, bomObj);
		}

		//批量查询BOM类型
		numQfilter = new QFilter(KEY_NUMBER, "in", typeInfoSet);
		DynamicObjectCollection bomTypeObjCol = QueryServiceHelper.query("mpdm_bomtype", "id,number,isinsloc,configtype,purpose", new QFilter[]{numQfilter,status,enable});
		size = bomTypeObjCol.size();
		for(int i=0;i<size;i++){
			DynamicObject bomTypeObj = bomTypeObjCol.get(i);
			String uniqueKey = bomTypeObj.getString(KEY_NUMBER);
			MFTBOMConst.bomTypeMap.put(uniqueKey, bomTypeObj);
		}
		//批量查询组织
		QFilter orgNumQfilter = new QFilter(KEY_NUMBER, "in", orgNumberSet);
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{orgNumQfilter, status, enable});
		size = orgCol.size();

		// Runs one material-plan query per organization found. BaseDataServiceHelper builds the
		// filter that limits plan records to those the organization can use.
		for(int i=0;i<size;i++){
			DynamicObject orgObj = orgCol.get(i);
			long orgId = orgObj.getLong("id");
			String orgNum = orgObj.getString(KEY_NUMBER);
			//查询物料计划信息
			QFilter materialPlanQfilter = new QFilter("masterid", "in", materialIdSet);
			QFilter orgQfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId);
			DynamicObjectCollection planColl = QueryServiceHelper.query("mpdm_materialplan","id,masterid.number mnum,wastagerate", new QFilter[]{materialPlanQfilter,orgQfilter});
			if (planColl != null && !planColl.isEmpty()) {
				int size2 = planColl.size();
				for (int j = 0; j < size2; j++) {
					// Uses an underscore separator, unlike the other caches, for example
					// "ORG1_M1". setEntryScrapRate builds the same form.
					MFTBOMConst.matPlanInfoNumMap.put(orgNum + "_" + planColl.get(j).getString("mnum"), planColl.get(j));
				}
			}
		}
	}

	/**
	 * 导入辅助属性处理
	 * @param auxpMap 辅助属性JSONMap
	 * @return
	 */
	public String dealWithAuxp(Map<String, Object> auxpMap){
		// Concatenates each property key and value with no separator, in the map's iteration
		// order. For example, a key "color" whose value is a map with number "R" gives "colorR". A
		// null map gives "0" and an empty map gives an empty string.
		String auxpStr = "";
		if(null == auxpMap){
			return "0";
		}
		Iterator<Map.Entry<String, Object>> mapItem = auxpMap.entrySet().iterator();
		while(mapItem.hasNext()){
			Map.Entry<String, Object> entry =  mapItem.next();
			String keyStr = entry.getKey();
			String value = "";
			// Nested values that are HashMap instances contribute their number. Any other value is
			// cast to String.
			if(entry.getValue() instanceof HashMap){
				value = String.valueOf(((HashMap<?, ?>) entry.getValue()).get(KEY_NUMBER));
			}else{
				value = (String) entry.getValue();
			}
			String auxpTmp = keyStr + value;
			if("".equals(auxpStr)){
				auxpStr = auxpTmp;
			}else{
				auxpStr = auxpStr + auxpTmp;
			}
		}
		return auxpStr;
	}

	/**
	 * 导入之前
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Calls the base handler first, then adds this class's checks.
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		//判断是否重复
		if(null != sourceData.get("rowNum")){
			int rowNum = (int) sourceData.get("rowNum");
			String errorMsg = errorMap.get(rowNum);
			if(null != errorMsg){
				e.setCancel(true);
				e.addCancelMessage(0, 0, errorMsg);
				e.setFireAfterImportData(false);
			}
		}
		// String.valueOf turns a missing status into "null", but the null check below keeps rows
		// without a status from being cancelled. Only a present status other than "A" cancels the
		// row.
		String status = String.valueOf(sourceData.get(KEY_STATUS));
		if(null != sourceData.get(KEY_STATUS) && !"A".equals(status)){
			e.setCancel(true);
			String strinfo = String.format(ResManager.loadKDString("只能导入“暂存”状态的数据。", "BomImportPlugIn_3", "mmc-fmm-formplugin", new Object[0]));
    		e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
		}
		// Checks still run after a cancel above, so one row can collect several messages.
		validate(e, sourceData);
		// Runs with the event this time, so a version name that cannot be resolved cancels the
		// row.
		dealWithBomVer(e, sourceData);
	}

	/**
	 * BOM版本信息处理
	 * @param e
	 * @param sourceData
	 */
	private void dealWithBomVer(BeforeImportDataEventArgs e, Map<String, Object> sourceData) {
		// Resolves the head version first, then each component version and co-product version.
		// Type codes "1", "2" and "3" only choose the wording of the failure message.
		JSONObject matJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_MATERIALID));
		JSONObject verJson = (JSONObject) JSON.toJSON(sourceData.get("version"));
		JSONObject orgJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_CREATEORG));
		JSONObject verRuleJson = (JSONObject) JSON.toJSON(sourceData.get("bomversionrule"));
		convertBomVersion(e, matJson, verJson, verRuleJson, "1");
		JSONArray entryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("entry"));
		if(null != entryJsonArray){
			int size = entryJsonArray.size();
			for(int i=0; i<size; i++){
				JSONObject entryJson = (JSONObject) entryJsonArray.get(i);
				JSONObject entryMatJson = (JSONObject) entryJson.get(KEY_ENTRYMATERIALID);
				JSONObject entryVerJson = (JSONObject) entryJson.get("entryversion");
				// Components are resolved with the head's version rule. Scrap-rate defaulting
				// happens in the same pass over the entries.
				convertBomVersion(e, entryMatJson, entryVerJson, verRuleJson, "2");
				setEntryScrapRate(orgJson, entryJson, entryMatJson);
			}
		}
		JSONArray copEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("copentry"));
		if(null != copEntryJsonArray){
			int size = copEntryJsonArray.size();
			for(int i=0; i<size; i++){
				JSONObject copEntryJson = (JSONObject) copEntryJsonArray.get(i);
				JSONObject copEntryMatJson = (JSONObject) copEntryJson.get("copentrymaterialid");
				JSONObject copEntryVerJson = (JSONObject) copEntryJson.get("copentryversion");
				convertBomVersion(e, copEntryMatJson, copEntryVerJson, verRuleJson, "3");
			}
		}
	}

	/**
	 * BOM版本按物料+版本规则+版本名称转换成BOM版本id
	 * 版本名称和编码均为空时，id置为0
	 * @param e
	 * @param matJson
	 * @param verJson
	 * @param verRuleJson
	 */
	public void convertBomVersion(BeforeImportDataEventArgs e, JSONObject matJson, JSONObject verJson, JSONObject verRuleJson, String type){
		// Handles three cases. Name without number: looks up "material-rule-name" in bomVerMap.
		// Neither name nor number: sets id 0. Number present: leaves verJson unchanged.
		Map<String, Object> verMap = MFTBOMConst.bomVerMap;
		if(null == verJson || null == matJson){
			return;
		}
		Object verNameObj = verJson.get(KEY_NAME);
		Object verNum = verJson.get(KEY_NUMBER);
		//导入名称不为空，且number为空时校验
		if(null != verNameObj && null == verNum){
			String verName = String.valueOf(verNameObj);
			// A missing rule becomes an empty segment, for example "M1--V1". No cached key has
			// that form, because searchData writes "null" for a missing rule number.
			String verRuleNum = verRuleJson == null ? "" : verRuleJson.getString("number");
			String matNum = matJson.getString(KEY_NUMBER);
			String uniqueKey = matNum + "-" + verRuleNum + "-" + (verName == null ? "" : verName);
			DynamicObject bomVer = (DynamicObject) verMap.get(uniqueKey);
			// With an event, a missing or blank rule number cancels before any lookup, and an
			// unmatched key cancels with a message naming the level.
			if(e != null){
				if(null == verRuleJson){
					e.setCancel(true);
					String strinfo = String.format(ResManager.loadKDString("BOM版本规则为空，无法按BOM版本名称导入。", "BomImportPlugIn_4", "mmc-fmm-formplugin", new Object[0]));
		    		e.addCancelMessage(0, 0, strinfo);
					e.setFireAfterImportData(false);
					return;
				} else if (StringUtils.isEmpty(verRuleNum)) {
					e.setCancel(true);
					String strinfo = String.format(ResManager.loadKDString("BOM版本规则为空，无法按BOM版本名称导入。", "BomImportPlugIn_4", "mmc-fmm-formplugin", new Object[0]));
		    		e.addCancelMessage(0, 0, strinfo);
					e.setFireAfterImportData(false);
					return;
				}
				StringBuilder msg = new StringBuilder(ResManager.loadKDString("不存在", "BomImportPlugIn_5", "mmc-fmm-formplugin", new Object[0]));
				if("1".equals(type)){
					msg.append(ResManager.loadKDString("\"产品编码+版本号+版本规则\"", "BomImportPlugIn_6", "mmc-fmm-formplugin", new Object[0]));
				}else if("2".equals(type)){
					msg.append(ResManager.loadKDString("\"组件编码+版本号+版本规则\"", "BomImportPlugIn_7", "mmc-fmm-formplugin", new Object[0]));
				}else{
					msg.append(ResManager.loadKDString("\"联副产品+版本号+版本规则\"", "BomImportPlugIn_8", "mmc-fmm-formplugin", new Object[0]));
				}
				if(null == bomVer){
					e.setCancel(true);
					msg.append(ResManager.loadKDString("对应的版本号。", "BomImportPlugIn_9", "mmc-fmm-formplugin", new Object[0]));
					e.addCancelMessage(0, 0, msg.toString());
					e.setFireAfterImportData(false);
					return;
				}
			}
			// With an event, an unmatched key has already returned above. The 0 id is therefore
			// only written on the null-event pass from initImportData.
			verJson.put("id", null == bomVer ? 0L : bomVer.getLong("id"));
			verJson.put("importprop", "id");
		}else if(null == verNameObj && null == verNum){
			//导入名称和number均为空时
			verJson.put("id", 0L);
			verJson.put("importprop", "id");
		}
		return;
	}

	/**
	 * 设置分录损耗率
	 * @param JSONObject orgJson
	 * @param JSONObject entryJson
	 * @param JSONObject entryMatJson
	 * @return void
	 */
	private void setEntryScrapRate(JSONObject orgJson, JSONObject entryJson, JSONObject entryMatJson) {

		// Does nothing without an organization and a component material, or when either number is
		// null or empty.
		if(orgJson==null||entryMatJson==null){
			return;
		}
		Map<String, Object> matMap = MFTBOMConst.matMap;
		String orgNum = orgJson.getString(KEY_NUMBER);
		String entryMatNum = entryMatJson.getString(KEY_NUMBER);
		if(orgNum == null||"".equals(orgNum)){
			return;
		}
		if(entryMatNum==null||"".equals(entryMatNum)){
			return;
		}
		//如果没有导入损耗率，取物料计划信息上的损耗率
		if(entryJson.get("entryscraprate") == null){
			Object materialPlan = MFTBOMConst.matPlanInfoNumMap.get(orgNum + "_" + entryMatNum);
			if(materialPlan instanceof DynamicObject){
				entryJson.put("entryscraprate", ((DynamicObject) materialPlan).getBigDecimal("wastagerate"));
			}
		}
	}

	/**
	 * 校验
	 * @param e
	 * @param sourceData
	 */
	public void validate(BeforeImportDataEventArgs e, Map<String, Object> sourceData){

		// Runs head, entry and co-product checks in that order. A failed entry check skips the
		// co-product checks.
		Map<String, Object> matMap = MFTBOMConst.matMap;
		boolean retFalg = true;
		headValidate(e, sourceData, matMap);
		//分录信息校验
		JSONArray entryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("entry"));
		retFalg = entryValidate(e,entryJsonArray, matMap, sourceData);
		if(!retFalg){
			return;
		}
		//联副产品信息校验
		JSONArray copEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("copentry"));
		retFalg = copValidate(e,copEntryJsonArray,matMap);
		if(!retFalg){
			return;
		}
	}

	/**
	 * 单据头校验
	 * @param e
	 * @param sourceData
	 * @param matMap
	 * @return
	 */
	public boolean headValidate(BeforeImportDataEventArgs e, Map<String, Object> sourceData,Map<String, Object> matMap) {

		// Cancels the row and returns false when the BOM type or the product material is missing.
		// Otherwise it returns true.
		Map<String, Object> bomMap = MFTBOMConst.bomMap;
		boolean flag = true;
		JSONObject typeObj = (JSONObject) JSON.toJSON(sourceData.get("type"));
		if(null == typeObj){
			//如果bom类型为空
			e.setCancel(true);
			String strinfo = String.format(ResManager.loadKDString("请填写bom类型。", "BomImportPlugIn_10", "mmc-fmm-formplugin", new Object[0]));
    		e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
		}
		JSONObject material = (JSONObject) JSON.toJSON(sourceData.get(KEY_MATERIALID));
		if(null == material){
			e.setCancel(true);
			String strinfo = String.format(ResManager.loadKDString("请填写产品编码。", "BomImportPlugIn_41", "mmc-fmm-formplugin", new Object[0]));
    		e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
		}
		JSONObject repBomJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_REPBOM));
		JSONObject repNoJson = (JSONObject) JSON.toJSON(sourceData.get(KEY_REPACENO));
		boolean iscoproduct = false;
		if(null != sourceData.get("iscoproduct")){
			iscoproduct = (Boolean) sourceData.get("iscoproduct");
		}
		JSONArray copEntryJsonArray = (JSONArray) JSON.toJSON(sourceData.get("copentry"));
		if(null == copEntryJsonArray){
			return true;
		}
		return flag;
	}

	/**
	 * BOM分录校验
	 * @param e
	 * @param sourceData 数据包
	 * @param entryJsonArray 分录包
	 */
	@SuppressWarnings("unchecked")
	public boolean entryValidate(BeforeImportDataEventArgs e,JSONArray entryJsonArray, Map<String, Object> matMap, Map<String, Object> sourceData){
		boolean flag = true;
		// A row without component entries passes.
		if(null == entryJsonArray){
			return flag;
		}
		// The BOM type is checked here too, because this method needs the type, and validate calls
		// it regardless of headValidate's result.
		JSONObject typeObj = (JSONObject) JSON.toJSON(sourceData.get("type"));
		if(null == typeObj){
			//如果bom类型为空
			e.setCancel(true);
			String strinfo = String.format(ResManager.loadKDString("请填写bom类型。", "BomImportPlugIn_10", "mmc-fmm-formplugin", new Object[0]));
    		e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
		}
		DynamicObject typeInfo = (DynamicObject) MFTBOMConst.bomTypeMap.get(typeObj.getString(KEY_NUMBER));
		int size = entryJsonArray.size();
		for(int i=0; i<size;i++){
			JSONObject entryJson = (JSONObject) entryJsonArray.get(i);
			// Head and entry row numbers default to 0. Their difference locates the date-parse
			// error message.
			Object rowNumObj = sourceData.get("rowNum");
			Object entryRowNumObj = entryJson.get("rowNum");
			int rowNum = 0;
			int entryRowNum = 0;
			if(null != rowNumObj){
				rowNum = (int) rowNumObj;
			}
			if(null != entryRowNumObj){
				entryRowNum = (int) entryRowNumObj;
			}
			String entryisjumplevel = String.valueOf(entryJson.get(KEY_ENTRYISJUMPLEVEL));
			String entryqtytype = String.valueOf(entryJson.get(KEY_ENTRYQTYTYPE));
			String entrymaterialattr = String.valueOf(entryJson.get(KEY_ENTRYMATERIALATTR));
			Object entryreplaceplan = entryJson.get(KEY_ENTRYREPLACEPLAN);
			JSONArray setupentryArray = (JSONArray) entryJson.get("setupentry");
			JSONObject entryMatJson = (JSONObject) entryJson.get(KEY_ENTRYMATERIALID);
			JSONObject featuretype = (JSONObject) entryJson.get("featuretype");//特征类
			// Every entry needs a component type. Type "A" requires a component material, and any
			// other type requires a feature class. The message is attached at index i+1.
			String entryType = null == entryJson.get("entrytype") ? "" : entryJson.getString("entrytype");
			if( entryType == null || "".equals(entryType)){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("请填写组件类型。", "BomImportPlugIn_29", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(i+1, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}

			if("A".equals(entryType)){
				if(null == entryMatJson){
					e.setCancel(true);
					String strinfo = String.format(ResManager.loadKDString("组件类型为库存时，组件编码不能为空。", "BomImportPlugIn_35", "mmc-fmm-formplugin", new Object[0]));
					e.addCancelMessage(i+1, 0, strinfo);
					e.setFireAfterImportData(false);
					flag = false;
					return flag;
				}
			}else{
				if(featuretype == null){
					e.setCancel(true);
					String strinfo = String.format(ResManager.loadKDString("组件类型为选项类时，特征类不能为空。", "BomImportPlugIn_36", "mmc-fmm-formplugin", new Object[0]));
					e.addCancelMessage(i+1, 0, strinfo);
					e.setFireAfterImportData(false);
					flag = false;
					return flag;
				}
			}
			// Entries without a material number, or whose material is not cached in matMap, skip
			// the remaining checks without an error.
			if(null == entryMatJson || null == entryMatJson.getString(KEY_NUMBER)){
				continue;
			}
			String entryMatNum = entryMatJson.getString(KEY_NUMBER);
			DynamicObject entryMatObj = (DynamicObject) matMap.get(entryMatNum);
			if(null == entryMatObj){
				continue;
			}
			String entryMatUnitNum = entryMatObj.getString("unitNum");
			JSONObject entryunitJson = (JSONObject) entryJson.get("entryunit");
			//组件生效时间应小于组件失效时间
			String starDateStr = entryJson.getString(KEY_ENTRYVALIDDATE);
			String endDateStr = entryJson.getString(KEY_ENTRYINVALIDDATE);

			// Both dates must use the pattern "yyyy-MM-dd HH:mm:ss". If either is missing, no date
			// comparison is made.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date starDate = null;
			Date endDate = null;
			try {
				if(starDateStr != null && endDateStr != null){
					starDate = simpleDateFormat.parse(starDateStr);
					endDate = simpleDateFormat.parse(endDateStr);
				}
			} catch (ParseException ex) {
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("日期格式转换错误。", "BomImportPlugIn_14", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, entryRowNum-rowNum, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			// A non-null start implies a non-null end, because both are parsed together. after is
			// strict, so equal start and end times pass.
			if(starDate != null && starDate.after(endDate)){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("组件生效时间应小于失效时间。", "BomImportPlugIn_15", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			//如果组件为跳层件，“用量类型”不能为“阶梯”
			if("C".equals(entryqtytype) && "true".equals(entryisjumplevel)){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("组件为跳层件，“用量类型”不能为“阶梯”。", "BomImportPlugIn_16", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			//如果组件为跳层件，不能存在替代方案
			if(entryreplaceplan != null && "true".equals(entryisjumplevel)){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("组件为跳层件，不能存在替代方案。", "BomImportPlugIn_17", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			//如果“物料属性”为“虚拟”，“用量类型”不能为“阶梯”
			if("C".equals(entryqtytype) && "10020".equals(entrymaterialattr)){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("组件“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", "BomImportPlugIn_18", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			//如果“物料属性”为“虚拟”，不能设置位置信息
			if(null != setupentryArray && setupentryArray.size()>0 && "10020".equals(entrymaterialattr)){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("组件“物料属性”为“虚拟”，不能设置位置信息。", "BomImportPlugIn_19", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			//组件计量单位必须与物料基本单位一致
			if(entryunitJson != null){
				String entryUnitNum = entryunitJson.getString(KEY_NUMBER);
				if(!StringUtils.isEmpty(entryMatUnitNum)&&!StringUtils.isEmpty(entryUnitNum)){
					if(!entryMatUnitNum.equals(entryUnitNum)){
						e.setCancel(true);
						String strinfo = String.format(ResManager.loadKDString("组件计量单位和组件编码对应物料基本单位不匹配。", "BomImportPlugIn_20", "mmc-fmm-formplugin", new Object[0]));
			    		e.addCancelMessage(0, 0, strinfo);
						e.setFireAfterImportData(false);
						return false;
					}
				}
			}

			String entryOwner = entryJson.getString("entryownertype");
			String ownerType = entryJson.getString("entryissuemode");
			JSONArray qtyEntryJsonArray = (JSONArray) entryJson.get("qtyentry");
			// Ladder-quantity and setup failures set the flag but do not return, so later entries
			// are still checked and may add messages.
			if(!qtyValidate(e, qtyEntryJsonArray, entryJson)){
				flag = false;
			}

            //校验安装位置分录
            if(!setupValidate(e, sourceData, setupentryArray)){
            	flag = false;
            }
		}
		return flag;
	}



	/**
	 * 联副产品分录校验
	 * @param copEntryJsonArray
	 */
	public boolean copValidate(BeforeImportDataEventArgs e, JSONArray copEntryJsonArray, Map<String, Object> matMap){
		// Each co-product needs a cached material, a matching unit when one is given, and both
		// dates, with start strictly before end. The first failure returns false.
		Map<String, Object> sourceData = e.getSourceData();
		boolean flag = true;
		if(null == copEntryJsonArray){
			return flag;
		}
		int size = copEntryJsonArray.size();
		for(int i=0; i<size;i++){
			JSONObject copEntryJson = (JSONObject) copEntryJsonArray.get(i);
			JSONObject copEntryMatJson = (JSONObject) copEntryJson.get("copentrymaterialid");
			if(null == copEntryMatJson){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("请填写联副产品编码。", "BomImportPlugIn_22", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			// A material object without a number gets the same message as a missing one.
			if(copEntryMatJson.getString(KEY_NUMBER) == null){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("请填写联副产品编码。", "BomImportPlugIn_22", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			String copEntryMatNum = copEntryMatJson.getString(KEY_NUMBER);
			DynamicObject copEntryMatObj = (DynamicObject)matMap.get(copEntryMatNum);
			// Materials filtered out by searchData's status "C" and enable "1" conditions are
			// reported here as not existing.
			if(null == copEntryMatObj){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("不存在已审核的物料“%s”。", "BomImportPlugIn_30", "mmc-fmm-formplugin", new Object[0]), copEntryMatNum);
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			String copEntryMatUnitNum = copEntryMatObj.getString("unitNum");

			JSONObject copEntryunitJson = (JSONObject) copEntryJson.get("copentryunit");
			JSONObject createOrg = (JSONObject) JSON.toJSON(sourceData.get(KEY_CREATEORG));
			String createOrgNum = createOrg == null ? null : createOrg.getString(KEY_NUMBER);
			String matInfoUnique = createOrgNum + "-" + copEntryMatNum;
			//联副产品单位必须与物料的基本单位一致
			if(copEntryunitJson != null){
				String entryUnitNum = copEntryunitJson.getString(KEY_NUMBER);
				// The unit check is skipped when either unit number is empty, as in entryValidate.
				if(!StringUtils.isEmpty(copEntryMatUnitNum)&&!StringUtils.isEmpty(entryUnitNum)){
					if(!copEntryMatUnitNum.equals(entryUnitNum)){
						e.setCancel(true);
						String strinfo = String.format(ResManager.loadKDString("联副产品计量单位和联副产品对应物料基本单位不匹配。", "BomImportPlugIn_24", "mmc-fmm-formplugin", new Object[0]));
			    		e.addCancelMessage(0, 0, strinfo);
						e.setFireAfterImportData(false);
						return false;
					}
				}
			}

			String copStarDateStr = copEntryJson.getString(KEY_COPENTRYVALIDDATE);
			String copEndDateStr = copEntryJson.getString(KEY_COPENTRYINVALIDDATE);

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date starDate = null;
			Date endDate = null;
			try {
				//联副产品生效时间必须小于失效时间
				if(copStarDateStr != null && copEndDateStr != null){
					starDate = simpleDateFormat.parse(copStarDateStr);
					endDate = simpleDateFormat.parse(copEndDateStr);
				}else{
					if(copStarDateStr == null){
						e.setCancel(true);
						String strinfo = String.format(ResManager.loadKDString("联副产品分录第%s行“生效时间”不能为空。", "BomImportPlugIn_31", "mmc-fmm-formplugin", new Object[]{i+1}));
			    		e.addCancelMessage(0, 0, strinfo);
						e.setFireAfterImportData(false);
						return false;
					}if(copEndDateStr == null){
						e.setCancel(true);
						String strinfo = String.format(ResManager.loadKDString("联副产品分录第“%1$s”行“失效时间”不能为空。", "BomImportPlugIn_37", "mmc-fmm-formplugin", new Object[]{i+1}));
			    		e.addCancelMessage(0, 0, strinfo);
						e.setFireAfterImportData(false);
						return false;
					}
				}
			} catch (ParseException ex) {
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("日期格式转换错误。", "BomImportPlugIn_14", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			// Only a start strictly earlier than the end passes. Equal times fall through to the
			// error below, unlike the component check, which accepts them.
			if(starDate == null || starDate.compareTo(endDate)<0){
				continue;
			}
			e.setCancel(true);
			String strinfo = String.format(ResManager.loadKDString("联副产品生效时间必须小于失效时间。", "BomImportPlugIn_25", "mmc-fmm-formplugin", new Object[0]));
    		e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
		}
		return flag;
	}

	/**
	 * 阶梯用量校验
	 * @param e
	 * @param qtyEntryJsonArray
	 * @param entryJsonObj
	 * @return
	 */
	public boolean qtyValidate(BeforeImportDataEventArgs e, JSONArray qtyEntryJsonArray, JSONObject entryJsonObj){
		boolean flag = true;
		// An entry with no ladder quantity rows passes.
		if(qtyEntryJsonArray == null || qtyEntryJsonArray.isEmpty()){
			return flag;
		}
		String entryQtyType = entryJsonObj.getString("entryqtytype");
		// Ladder rows are only allowed when the entry's quantity type is "C".
		if(!"C".equals(entryQtyType)){
			e.setCancel(true);
			String strinfo = String.format(ResManager.loadKDString("用量类型为\"阶梯\"才能导入阶梯用量。", "BomImportPlugIn_38", "mmc-fmm-formplugin", new Object[0]));
    		e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
		}
		int size = qtyEntryJsonArray.size();
		for(int i=0; i<size; i++){
			JSONObject qtyEntryJson = (JSONObject) qtyEntryJsonArray.get(i);
			int rowNum = (int) qtyEntryJson.get("rowNum");
			BigDecimal batchStart = qtyEntryJson.getBigDecimal("qtyentrybatchstartqty");
			BigDecimal batchEnd = qtyEntryJson.getBigDecimal("qtyentrybatchendqty");
			// A row missing either bound fails at once.
			if(batchStart == null || batchEnd == null){
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("批量开始/批量结束不能为空。", "BomImportPlugIn_39", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				return false;
			}
			if(batchStart.compareTo(batchEnd)<0){
				// Compares each row with later rows only, so each pair is tested once. Rows whose
				// bounds are missing are skipped here and reported when their own turn comes.
				for(int j=i+1;j<size;j++){
					JSONObject qtyEntryTmp = (JSONObject) JSON.toJSON(qtyEntryJsonArray.get(j));
					BigDecimal batchStartTmp = qtyEntryTmp.getBigDecimal("qtyentrybatchstartqty");
					BigDecimal batchEndTmp = qtyEntryTmp.getBigDecimal("qtyentrybatchendqty");
					//批量为空的行在轮到该行时报错
					if(batchStartTmp == null || batchEndTmp == null){
						continue;
					}
					// Treats ranges as overlapping when each starts before the other ends. For
					// example, 0–10 and 5–20 overlap because 0 < 20 and 10 > 5. 0–10 and 10–20 do
					// not, because 10 > 10 is false, so touching ranges are allowed. An overlap
					// records an error but keeps checking.
					if(batchStart.compareTo(batchEndTmp)<0&&batchEnd.compareTo(batchStartTmp)>0){
						e.setCancel(true);
						String strinfo = String.format(ResManager.loadKDString("阶梯用量批量数据重叠。", "BomImportPlugIn_40", "mmc-fmm-formplugin", new Object[0]));
			    		e.addCancelMessage(0, 0, strinfo);
						e.setFireAfterImportData(false);
						flag = false;
					}
				}
			}else{
				// A row whose start is not below its end fails at once, so its overlaps are never
				// compared.
				e.setCancel(true);
				String strinfo = String.format(ResManager.loadKDString("阶梯用量批量开始应小于批量结束。", "BomImportPlugIn_26", "mmc-fmm-formplugin", new Object[0]));
	    		e.addCancelMessage(0, 0, strinfo);
				e.setFireAfterImportData(false);
				flag = false;
				return flag;
			}
		}
		return flag;
	}

	/**
	 * 安装位置校验
	 * @param e
	 * @param sourceData
	 * @param setupArray
	 * @return
	 */
	public boolean setupValidate(BeforeImportDataEventArgs e, Map<String, Object> sourceData, JSONArray setupArray) {
        boolean flag = true;
        // An entry without a setup array passes.
        if(null == setupArray){
            return flag;
        }
        Map<String, Object> bomTypeMap = MFTBOMConst.bomTypeMap;
        JSONObject typeObj = (JSONObject) JSON.toJSON(sourceData.get("type"));
        String bomTypeNum = typeObj.getString(KEY_NUMBER);
        // An empty type cache or a type without a number is reported as a nonexistent BOM type.
        if(bomTypeMap.isEmpty()||bomTypeNum==null){
        	e.setCancel(true);
        	String strinfo = String.format(ResManager.loadKDString("BOM类型不存在，请检查BOM类型填写是否正确。", "BomImportPlugIn_27", "mmc-fmm-formplugin", new Object[0]));
			e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
        }
        DynamicObject bomTypeObj = (DynamicObject) bomTypeMap.get(bomTypeNum);

        if(bomTypeObj == null){
        	e.setCancel(true);
        	String strinfo = String.format(ResManager.loadKDString("BOM类型不存在，请检查BOM类型填写是否正确。", "BomImportPlugIn_27", "mmc-fmm-formplugin", new Object[0]));
			e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
        }
        String isinsloc = bomTypeObj.getString("isinsloc");
        // Setup rows are refused only when the cached type's isinsloc reads "false" and the array
        // is not empty.
        if("false".equals(isinsloc) && !setupArray.isEmpty()){
        	e.setCancel(true);
        	String strinfo = String.format(ResManager.loadKDString("BOM类型不支持安装位置，不能导入安装位置信息。", "BomImportPlugIn_28", "mmc-fmm-formplugin", new Object[0]));
			e.addCancelMessage(0, 0, strinfo);
			e.setFireAfterImportData(false);
			return false;
        }
    	return flag;
    }

}
