/*
 * Fetches the user's image folders and picks one folder id. getUserDefaultImageTree posts the
 * token and a large page size to the image tree endpoint, parses the reply with fromJson, and
 * returns the id of the folder whose dir_name equals the default folder name, or otherwise the
 * first folder's id. It returns null after logging when the reply reports an error or holds no
 * folders.
 */
package com.pelreno.app.homepage.data;

import android.text.TextUtils;
import android.util.Log;

import com.pelreno.app.App;
import com.pelreno.app.utils.OkHttpPool;

import java.util.List;

import org.json.JSONObject;

public class ImageTree {

    public int errno;
    public String errormsg;
    public ImageTreeData data;

    public static ImageTree fromJson(String json){
        return OkHttpPool.GSON_INSTANCE.fromJson(json, ImageTree.class);
    }

    /**
     * 用户默认文件夹的ID
     * */
    public static String getUserDefaultImageTree() throws Exception {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("token", App.getInstance().getToken());
        // The large page size lets one request return the folders; only this one returned page is
        // searched.
        jsonParam.put("page_size",99999);
        String ret = OkHttpPool.request(jsonParam.toString(), OkHttpPool.getHeader("/workbench/asset/image_tree", jsonParam));
        ImageTree imageTree = ImageTree.fromJson(ret);
        // A nonzero errno, a null data or list, or an empty list all skip the search, log errormsg
        // and return null.
        if(imageTree.errno == 0 && imageTree.data != null && imageTree.data.list!=null && imageTree.data.list.size()>0){
            for (ImageTreeListData m:
                    imageTree.data.list) {
                // Compares against the exact default folder name, and TextUtils.equals treats a
                // null dir_name as not matching.
                if(TextUtils.equals(m.dir_name,"默认文件夹")){
                    return m.id;
                }
            }
            //如果没找到默认文件夹,则取第一个
            if(imageTree.data.list.size()>0){
                // Falls back to the first folder in server order; for example, folders named A and
                // B with no default gives A's id.
                return imageTree.data.list.get(0).id;
            }
            Log.e("ImageTree","默认文件夹未找到");
            return null;
        }else{
            Log.e("/workbench/asset/image_tree",imageTree.errormsg);
        }
        return null;
    }


    public static class ImageTreeData{
        public int current_page;
        public int per_page;
        public int total;
        public List<ImageTreeListData> list;
    }

    public static class ImageTreeListData{
        public String id;
        public String dir_name;
        public int image_num;
    }
}
