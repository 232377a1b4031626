/*
 * Builds an editable template from a JSON config: each asset entry that has a "ui" object becomes
 * an AssetModel, filed into a GroupModel by its ui group number, and its text design font is
 * recorded. After parsing, the constructor collects type 1 assets, links the ui models that share
 * a "link" list within a group, and, for ui_version major above 1, applies per-group size and
 * visibility. Later calls write the assets back to JSON for local or server use, restore them from
 * saved JSON or drafts by position, fetch and apply design fonts, and search or query the assets.
 * Unselect and media-select events from every group reach one outside listener.
 */
package com.pelreno.app.standardtemplate.model;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.pelreno.app.App;
import com.pelreno.app.homepage.data.FontListData;
import com.pelreno.app.homepage.data.ImageTree;
import com.pelreno.app.standardtemplate.model.newdraft.AssetDraft;
import com.pelreno.app.standardtemplate.model.newdraft.VEAsset;
import com.pelreno.app.standardtemplate.util.Size;
import com.pelreno.app.standardtemplate.widget.AssetDelegate;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateModel {
	private static final String TAG = "TemplateModel";
	private static final String CONFIG_FILE_NAME = "ve.json";

	//不分组资产
	public List<AssetModel> mAssets =  new ArrayList<>();
	//资产汇总
	private List<AssetModel> mReplaceableAssets = new ArrayList<>();
	/**
	 * Keyed by the ui group number of each asset, not by position.
	 */
	public SparseArray<GroupModel> groups =  new SparseArray<>();
	/**
	 * Read with getDouble, so a config without "fps" makes the constructor throw, while "version",
	 * "ui_version" and "size" are optional.
	 */
	public final float fps;
	public Version version;
	public Version uiVersion;

	private List<DesignFontModel> designFontArray = new ArrayList<>();

	/**
	 * Largest group number seen while parsing, not the number of groups.
	 */
	public int groupSize;

	public int[] getSize() {
		return size;
	}

	/**
	 * Stays null when the config has no "size" entry.
	 */
	private int[] size;

	public void unselectAllAsset(){

		// Walks group keys 1 to groups.size() and asset keys 0 to size-1, so both sets of keys
		// must run contiguously or get returns null here.
		for (int j = 1; j <= this.groups.size(); j++) {
			SparseArray<AssetModel> groupAssets = groups.get(j).getAssets();
			for (int i = 0; i < groupAssets.size(); i++) {
					if(groupAssets.get(i).ui instanceof MediaUiModel2)
					((MediaUiModel2)(groupAssets.get(i).ui)).setIfSelect(false);
			}
		}
	}
	public interface OnAssetUnselected{
		void onUnselect();
		void onMediaSelect(RectF rectF);
	}
	private OnAssetUnselected onAssetUnselectedListener;

	public void setOnAssetUnselectedListener(OnAssetUnselected l){
		this.onAssetUnselectedListener = l;
	}
	/**
	 * Every GroupModel created in the constructor gets this adapter, which forwards its events to
	 * the listener set through setOnAssetUnselectedListener; with no listener set the events are
	 * dropped.
	 */
	GroupModel.OnAssetUnselected onAssetUnselected = new GroupModel.OnAssetUnselected() {
		@Override
		public void onUnselected() {
			if(onAssetUnselectedListener!=null)
			onAssetUnselectedListener.onUnselect();
		}

		@Override
		public void onMediaSelect(RectF rectF) {
			if(onAssetUnselectedListener!=null)
			onAssetUnselectedListener.onMediaSelect(rectF);
		}

	};
	public TemplateModel(String path, String json, AssetDelegate assetDelegate) throws IOException, JSONException {

		JSONObject object = new JSONObject(json);
		if (object.has("version")) {
			version = new Version(object.getString("version"));
		}
		if (object.has("ui_version")) {
			uiVersion = new Version(object.getString("ui_version"));
		}
		if (object.has("size")) {
			size = AssetUi.getIntArray(object.getJSONArray("size"));
		}

		// fps is final, so it is set exactly once, here.
		fps = (float)object.getDouble("fps");
		JSONArray array = object.getJSONArray("assets");
		List<LinkModel> linkModels = new ArrayList<>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject res = array.getJSONObject(i);
			// Skipped entries never reach mAssets, groups or the font list, so an asset's position
			// in mAssets can differ from its position in the config array.
			if (!res.has("ui")) {
				/// 排除没有UI的资源
				continue;
			}
			AssetModel model = new AssetModel(path, res, assetDelegate,this);
			if (model.ui instanceof TextUiModel) {
				designFontArray.add(((TextUiModel) model.ui).designFont);
			}

			mAssets.add(model);


			// Example: assets in groups 1, 3, 2 leave groupSize at 3.
			int g = model.ui.group;
			if(groupSize<g){
				groupSize = g;
			}

			// The first asset seen for a group number creates its GroupModel, wires the event
			// adapter and stores it.
			GroupModel groupModel = groups.get(g);
			if(groupModel==null){
				groupModel = new GroupModel();
				groups.put(g,groupModel);
				groupModel.setOnAssetUnselectedListener(onAssetUnselected);
			}
			if(model.ui instanceof  MediaUiModel2){
				((MediaUiModel2)model.ui).setGroupModel(groupModel);
				groupModel.getReplaceAssets().add(((MediaUiModel2) model.ui));
			}
			groupModel.add(model);

			model.ui.mGroupModel = groupModel;

			//link index to map
			JSONObject jsonObject = new JSONObject(res.getString("ui"));
			if (jsonObject.has("link")) {
				String key = jsonObject.getString("link");
				boolean ifExist = false;
				for (LinkModel linkModel : linkModels) {
					// Links are deduplicated on the raw "link" text plus group: two assets in
					// group 2 both carrying [0,1] yield a single LinkModel for group 2 with
					// indices 0 and 1.
					if (key.equals(linkModel.linkJsonArray)&&jsonObject.getInt("group")==linkModel.group) {
						ifExist=true;
						break;
					}
				}
				if (!ifExist) {
					JSONArray jsonArray = jsonObject.getJSONArray("link");
					int size = jsonArray.length();
					List<Integer> list = new ArrayList<Integer>();
					for (int j = 0; j < size; j++) {
						list.add(jsonArray.getInt(j));
					}
					linkModels.add(new LinkModel(key,jsonObject.getInt("group"), list));
				}
			}
		}

		//group replaceable assets
		for(int i = 1;i<=this.groups.size();i++){
			GroupModel groupModel = groups.get(i);
			SparseArray<AssetModel> assets = groupModel.getAssets();
			for(int j = 0;j<assets.size();j++){
				if(assets.get(j).type == 1){
					mReplaceableAssets.add(assets.get(j));
				}
			}

		}

		//set link ui models
		for (AssetModel m : mAssets) {
			// Each asset takes the first link set listing its index in its group and gains the ui
			// of every other member; in the [0,1] example asset 0 links to asset 1's ui and asset
			// 1 to asset 0's.
			LinkModel model = findLinkModel(m.ui.index, m.ui.group,linkModels);
			if(model!=null){
				for(Integer index:model.linkIndexArray){
					if(m.ui.index!=index){
						// index is looked up as an asset key inside the linked group, so it must
						// match a ui index parsed above.
						m.ui.linkUiModels.add(this.groups.get(model.group).getAssets().get(index).ui);
					}
				}
			}
		}

		// For ui_version 2 and above the "ui_group" array is required, and its entry i describes
		// group i+1.
		if(this.uiVersion!=null&&this.uiVersion.getMajorVersion()>1){
			JSONArray jsonArray = object.getJSONArray("ui_group");
			for(int i = 0;i<jsonArray.length();i++){
			    JSONObject groupJSONObject = jsonArray.getJSONObject(i);
			    JSONArray sizeArray = groupJSONObject.getJSONArray("size");
				int width = sizeArray.getInt(0);
				int height = sizeArray.getInt(1);
				this.groups.get(i+1).setSize(new Size(width,height));

				// Groups are hidden unless "v" is present and true.
				boolean ifVisible = groupJSONObject.optBoolean("v",false);
				this.groups.get(i+1).setVisibility(ifVisible);
			}
		}

	}

	/**
	 * Returns the first link set containing both the index and the group, or null when none does.
	 */
	private LinkModel findLinkModel(int index, int group, List<LinkModel> linkModels) {
		boolean ifExist = false;
		LinkModel linkModel = null;
		for (LinkModel model : linkModels) {


			for(Integer i : model.linkIndexArray){
				if(i == index&&model.group == group){
					ifExist = true;
					linkModel = model;
					break;
				}
			}

			if (ifExist) {
				return linkModel;
			}

		}

		return linkModel;
	}

	public List<DesignFontModel> getDesignFontArray() {
		return designFontArray;
	}

	/*
	* 是否为AI模版
	* */
	public boolean getIfAiTemplate() {
		// True as soon as one MediaUiModel2 asset reports that it needs an uploaded image.
		for (AssetModel m : mAssets) {
			if (m.ui instanceof MediaUiModel2) {
				if (((MediaUiModel2) m.ui).ifNeedUploadImage()) {
					return true;
				}
			}
		}

		return false;
	}


	//获取所有资源的路径
	public String[] getReplaceableFilePaths(String mFilePath) {
		// One snap path per asset, in mAssets order, including non-media assets.
		String[] videoFiles=new String[mAssets.size()];
		for (int i = 0; i < mAssets.size(); i++) {
			videoFiles[i]=mAssets.get(i).ui.getSnapPath(mFilePath);
		}
		return videoFiles;
	}

	public List<AssetModel> getReplaceableAssets(){
		return mReplaceableAssets;
	}
	// 替换原始文件
	// 返回-1代表没有替换
	// 返回其它值则代表第几个预览的操作
	@Deprecated
	public int setReplaceFiles(List<String> files) {
		// 被操作的第一个组
		int group = -1;
		// 替换文件的序号
		int fileIndex = 0;

		// Files are handed out in order to replaceable assets not yet replaced; the loop ends when
		// files run out, and each filled asset becomes a video or an image by FileUtils.ifVideo,
		// loses matting and has its group redrawn.
		for (int i = 0; i < mReplaceableAssets.size(); i++) {
			if(fileIndex == files.size()) break;
			AssetModel m = mReplaceableAssets.get(i);

			// 如果已经被替换则不被操作
			if (((MediaUiModel) m.ui).ifReplace) {
				continue;
			}

			if (FileUtils.ifVideo(files.get(fileIndex))) {
				((MediaUiModel) m.ui).setVideoPath(files.get(fileIndex), false, 0f);
			} else {
				((MediaUiModel) m.ui).setImageAsset(files.get(fileIndex));
			}
			((MediaUiModel) m.ui).setIfMatting(false);
			fileIndex++;
			groups.get(m.ui.group).notifyRedraw();

			// Return trace: a first fill in group 3 sets 3 then decrements to 2; a later fill in
			// group 1 sets 1 then 0; a later fill in group 2 is not below 0 and changes nothing.
			// With no fills the result stays -1.
			if (group == -1) {
				group = m.ui.group;
			} else {
				if (m.ui.group < group) {
					group = m.ui.group;
				} else {
					continue;
				}
			}
			group--;

		}
		return group;
	}

	public String getReplaceableJson(String resPath, boolean isForTrimReact) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		// Entries follow mAssets order, the same order recoverFromReplaceJson reads them back in.
		for (int i = 0; i < mAssets.size(); i++) {
			jsonArray.put(mAssets.get(i).ui.getJSONObj(resPath, isForTrimReact));
		}
		return jsonArray.toString();
	}

	public JSONArray getServerReplaceJson(String resPath,  TemplateDetail detail) throws Exception {
		String defaultImageTree = ImageTree.getUserDefaultImageTree();
		// Returns null rather than an empty array when no default image folder exists.
		if(TextUtils.isEmpty(defaultImageTree)){
			Log.e(this.getClass().getSimpleName(), "默认文件夹未找到");
			return null;
		}


		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < mAssets.size(); i++) {
			jsonArray.put(mAssets.get(i).ui.getServerJSONObj(resPath, detail, defaultImageTree));
		}
		return jsonArray;
	}

	/*
	 * 剪同款（贴纸）使用
	 * */
	public JSONArray getServerReplaceJsonForClipTemplate(JSONArray jsonArray, String dirId, TemplateDetail detail) throws Exception {
		// Each asset's first object goes into the returned array; its remaining objects are
		// appended to the caller's jsonArray, which this method changes.
		JSONArray firstObjects = new JSONArray();
		for (int i = 0; i < mAssets.size(); i++) {

			List<JSONObject> list = mAssets.get(i).ui.getServerJSONObjForClipTemplate(detail, dirId);
			for (int j = 0; j < list.size(); j++) {
				if (j == 0) {
					firstObjects.put(list.get(j));
				} else {
					jsonArray.put(list.get(j));
				}
			}
		}
		return firstObjects;
	}

	/*
	 * 文字动画(贴纸）调用此方法生成用于保存时使用的元素
	 * */
	public List<List<JSONObject>> getServerReplaceJsonForStickerTemplate() throws Exception {
		List<List<JSONObject>> result = new ArrayList<>();
		for (int i = 0; i < mAssets.size(); i++) {
			// Only text animation assets are included, and they are asked for their objects with
			// no detail and no folder id.
			if (mAssets.get(i).ui instanceof TextAnimationModel) {
				result.add(mAssets.get(i).ui.getServerJSONObjForClipTemplate(null, null));
			}
		}
		return result;
	}


	public MediaUiModel2 searchWithUiKey(String uiKey) {
		for (AssetModel m : mAssets){
			// uiKey must be non-null because equals is called on it; the first matching asset
			// wins.
			if(m.ui instanceof MediaUiModel2 && uiKey.equals(((MediaUiModel2)m.ui).getUiKey())){
				return (MediaUiModel2)m.ui;
			}
		}

		return null;
	}

	public TextUiModel searchTextWithUiKey(String textUiKey) {
		for (AssetModel m : mAssets){
			if(m.ui instanceof TextUiModel && textUiKey.equals(((TextUiModel)m.ui).getUiKey())){
				return (TextUiModel)m.ui;
			}
		}
		return null;
	}


	public void recoverFromReplaceJson(String text) {
		try {
			// Entry i restores asset i; any exception, such as a missing entry making json null,
			// stops the loop at that asset and is only printed.
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < mAssets.size(); i++) {
				JSONObject json = array.optJSONObject(i);
				String recoverJson = json.optString("recoverJson");
				mAssets.get(i).ui.recoverFromReplaceJson(recoverJson);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void recoverFromNewDraft(List<AssetDraft> list, List<VEAsset> videoAssets) {
		try {
			// The draft list drives the loop and draft i goes to asset i, so a draft list longer
			// than mAssets ends in a caught exception.
			for (int i = 0; i < list.size(); i++) {
				mAssets.get(i).ui.recoverFromDraft(list.get(i),videoAssets);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	//  设置多个字体
	public void setDesignFont() throws Exception {

		// This is the live designFontArray, in the order text assets were parsed.
		List<DesignFontModel> designFontModels = getDesignFontArray();

		JSONObject object = new JSONObject();

		JSONArray jsonArray = new JSONArray();
		for (DesignFontModel model : designFontModels) {
			jsonArray.put(model.toJson());
		}
		object.put("font_fields", jsonArray);
		object.put("token", App.getInstance().getToken());
		// The request body holds every design font plus the app token.
		String response = OkHttpPool.request(object.toString(), OkHttpPool.getHeader("/veasset/asset/get-fonts", object));
		FontListData fontListData = OkHttpPool.GSON_INSTANCE.fromJson(response, FontListData.class);
		//解析字体
		if (fontListData.errno == 0) {

			// Font i of the response is applied to design font i, so the response has to keep the
			// request's order; null or incomplete entries leave that design font unchanged.
			for (int i = 0; i < fontListData.data.fonts.size(); i++) {
				if (fontListData.data.fonts.get(i) == null) {
					continue;
				}
				if (TextUtils.isEmpty(fontListData.data.fonts.get(i).asset_id) || TextUtils.isEmpty(fontListData.data.fonts.get(i).url)) {
					continue;
				}
				String fileName = OkHttpPool.getNameFromUrl(fontListData.data.fonts.get(i).url);
				// Fonts are cached under the app's external "resource/Fonts" folder by the file
				// name taken from the URL and downloaded only when absent.
				File fontFile = new File(App.getInstance().getExternalFilesDir("resource/Fonts").getPath() + File.separator + fileName);
				if (!fontFile.exists()) {
					OkHttpPool.download(OkHttpPool.urlChange(fontListData.data.fonts.get(i).url), App.getInstance().getExternalFilesDir("resource/Fonts").getPath(), fileName);
				}
				designFontModels.get(i).ui.setFontURL(fontListData.data.fonts.get(i).url, fontListData.data.fonts.get(i).id, fontListData.data.fonts.get(i).family);
				designFontModels.get(i).ui.setDefaultFont(fontFile.getPath(), fontListData.data.fonts.get(i).url, fontListData.data.fonts.get(i).id, fontListData.data.fonts.get(i).family);
				designFontModels.get(i).ui.setFontFilePath(fontFile.getPath(),true);
				// The typeface is built from the cached or just downloaded file.
				designFontModels.get(i).ui.setTypeface(Typeface.createFromFile(fontFile.getPath()),true);
			}
		}

	}

	/**
	 * True as soon as one MediaUiModel asset has matting turned on.
	 */
	public boolean ifHasMatting() {
		for (int i = 0; i < mAssets.size(); i++) {
			if(mAssets.get(i).ui instanceof MediaUiModel){
				if(((MediaUiModel)mAssets.get(i).ui).ifMatting){
					return true;
				}
			}
		}

		return false;
	}

}
