/*
 * A list entry for one quick-access folder. It holds a remark and a path, and setPath derives the
 * File and a count of the entries that pass FileStorage.fileFilter. The description and the spoken
 * string report that count. The item text is the remark, or the file name when the remark is
 * empty. PROPERTY_FILTER lets fastjson write only remark and path, so file and count are never
 * serialized.
 */
package com.elvator.filemanager.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.filemanager.FileStorage;
import com.elvator.filemanager.R;

import java.io.File;

public class CustomQuickAccess extends CommonItem {
    private int count = 0;
    private String remark;  // 快速定位点的备注
    private File file;
    private String path;

    /**
     * fastjson includes a property only when apply returns true, so every name except remark and
     * path is dropped.
     */
    public final static PropertyFilter PROPERTY_FILTER = (object, name, value) -> {
        if (TextUtils.equals(name, "remark") || TextUtils.equals(name, "path")) {
            return true;
        }

        return false;
    };

    public CustomQuickAccess() {

    }

    public CustomQuickAccess(String remark, String path) {
        this.remark = remark;
        // Goes through setPath rather than assigning path, so file and count are filled in as
        // well.
        this.setPath(path);
    }

    @Override
    protected String getDescription() {
        return CommonUtils.appContext.getString(R.string.num_items, count);
    }

    public File getFile() {
        return file;
    }

    @Override
    protected String getItem() {
        // Needs setPath to have run first, because the name fallback reads file.
        if (TextUtils.isEmpty(remark)) {
            return file.getName();
        }

        return remark;
    }

    public String getPath() {
        return path;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    protected String getSpeakString() {
        return getItem() + "，" + getDescription();
    }

    public void setPath(String path) {
        this.path = path;
        this.file = new File(path);

        // listFiles returns null when the path is not a readable directory; count then keeps its
        // previous value, which starts at 0.
        File[] files = this.file.listFiles(FileStorage.fileFilter);
        if (files != null) {
            this.count = files.length;
        }
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

}
