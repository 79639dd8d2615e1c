package com.elvator.filemanager;

import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Row for one file or folder on a plain file system, the java.io twin of FileListItem. The type
 * and a file's size are known at once; run() later fills in a folder's item count (summary).
 */
public class FileItem extends CommonItem implements Runnable {
    /**
     * Orders names by Chinese collation rules rather than by char code.
     */
    static final Comparator<Object> NAME_COMPARATOR = Collator.getInstance(Locale.CHINA);
    /**
     * The size of a file, or the item count of a folder; null until known.
     */
    protected String summary;
    /**
     * The size of a file.
     */
    protected String sizeText;
    private File file;
    private String fileName;
    private FileType fileType;
    private int sortOrder;
    private boolean multiSelectMode = false;
    private boolean selected = false;
    private boolean displayMode = true;
    private boolean loaded = false;
    private Handler handler;

    public FileItem(File file) {
        isDummy = true;
        setFile(file);
    }

    public void setFile(File file) {
        this.file = file;
        fileName = file.getName();
        fileType = FileType.fromFile(file);
        // Folders (1) sort before files (2) whatever the sort type.
        sortOrder = file.isDirectory() ? 1 : 2;
        if (file.isFile()) {
            sizeText = FileStorage.formatSize(file.length());
            summary = sizeText;
        }
    }

    /**
     * Loads at most once, because later calls see isDummy cleared. The handler gets message 0 when
     * the load finishes.
     */
    public void startLoading(Handler handler) {
        if (!isDummy) {
            return;
        }
        this.handler = handler;
        new Thread(this).start();
        isDummy = false;
    }

    @Override
    public void run() {
        // A file's size is set by setFile; only a folder's count is read here.
        if (file.isDirectory()) {
            File[] children = file.listFiles(FileStorage.fileFilter);
            summary = children == null ? null : CommonUtils.appContext.getString(R.string.num_items, children.length);
        }
        loaded = true;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return file.getPath();
    }

    public FileType getFileType() {
        return fileType;
    }

    protected int getSortOrder() {
        return sortOrder;
    }

    protected String getTypeName() {
        return fileType.getLabel(CommonUtils.appContext);
    }

    public String getMimeType() {
        return getMimeType(file);
    }

    /**
     * The MIME type registered for the file's extension, or any type when none is.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "*/*" : mime;
    }

    /**
     * Entering or leaving multi-select mode also clears this item's selection.
     */
    public void setMultiSelectMode(boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
        selected = false;
    }

    /**
     * With display mode off, the size or count is left out of the description.
     */
    public void setDisplayMode(boolean displayMode) {
        this.displayMode = displayMode;
    }

    public boolean toggleSelected() {
        selected = !selected;
        return selected;
    }

    /**
     * The selection mark shown after the name in multi-select mode, else empty.
     */
    protected String getItemSuffix() {
        if (multiSelectMode) {
            return CommonUtils.appContext.getString(selected ? R.string.selected : R.string.not_selected);
        }
        return "";
    }

    /**
     * Size or count, then for files a comma and the modification date.
     */
    protected String describe(boolean speak) {
        StringBuilder sb = new StringBuilder();
        if (displayMode && summary != null) {
            sb.append(summary);
            if (file.isFile()) sb.append(',');
        }
        if (file.isFile()) sb.append(FileStorage.formatDate(file.lastModified(), speak));
        return sb.toString();
    }

    @Override
    public int compareTo(Object o) {
        FileItem that = (FileItem) o;
        int so1 = getSortOrder();
        int so2 = that.getSortOrder();
        if (so1 != so2) {
            return so1 - so2;
        }
        // Sort type 0 sorts by name. Any other value puts the newest first.
        if (FileUtils.getSortType() == 0) {
            return NAME_COMPARATOR.compare(getFileName(), that.getFileName());
        }
        return Long.compare(that.getFile().lastModified(), getFile().lastModified());
    }

    @Override
    protected int getIconResourceId() {
        return fileType.getIconRes();
    }

    @Override
    protected String getItem() {
        return getFileName() + getItemSuffix();
    }

    @Override
    protected String getDescription() {
        return describe(false);
    }

    @Override
    protected String getSpeakString() {
        // A folder's count is read on this thread if the background load has not run yet.
        if (!loaded) run();
        StringBuilder sb = new StringBuilder();
        // The speak-order setting puts the type name before the item name instead of after it.
        boolean typeFirst = FileUtils.isSpeakOrderSetting();
        if (typeFirst) {
            sb.append(getTypeName());
        }
        if (FileUtils.isAllowEnglishTranslate()) {
            sb.append("[h1]");
        }
        sb.append(getItem());
        if (!typeFirst) {
            sb.append(getTypeName());
        }
        sb.append(",[n2]");
        sb.append(describe(true));
        return sb.toString();
    }

    @Override
    public boolean isSelectable() {
        return multiSelectMode;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    public boolean isMultiSelectable() {
        return true;
    }
}
