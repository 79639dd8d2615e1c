/*
 * A list row for one DocumentFile that fills in its size or child count, its date and its type
 * lazily. A new item starts as a dummy holding only the name and a rank that puts directories
 * before files. startLoading runs the item's own run method once on a new thread. run computes the
 * info text, the cached description and the file type, then posts an empty message to the stored
 * Handler so the list can redraw. Speech text, icon and description read these results, and
 * getSpeakString computes them on the spot if loading has not finished.
 */
package com.elvator.filemanager;

import android.os.Handler;

import android.support.v4.provider.DocumentFile;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class FileListItem extends CommonItem implements Runnable {
    /**
     * Collator for the Chinese locale, used to order names when FileUtils reports sort type 0.
     */
    static final Comparator<Object> COLLATOR = Collator.getInstance(Locale.CHINA);
    private final int sortOrder;
    boolean selectable = false;
    protected String info;
    /**
     * Volatile because run writes it on a loader thread while the UI thread reads it. It stays
     * null until run has finished.
     */
    private volatile FileType fileType;
    private boolean selected = false;
    private DocumentFile file;
    private Handler handler;
    private String fileName;
    private boolean showInfo = true;
    private String cachedDescription = null;

    public FileListItem(DocumentFile file) {
        isDummy = true;
        this.file = file;
        sortOrder = file.isDirectory() ? 1 : 2;
        fileName = file.getName();
    }

    /**
     * Loading starts only while the item is still a dummy, so a second call does nothing. The
     * handler is stored before the thread starts so that run can see it.
     */
    public void startLoading(Handler handler) {
        if (!isDummy) {
            return;
        }
        this.handler = handler;
        new Thread(this).start();
        isDummy = false;
    }

    protected int getSortOrder() {
        return sortOrder;
    }

    /**
     * Changing selectability always clears the current selection mark.
     */
    public void setSelectable2(boolean selectable) {
        this.selectable = selectable;
        selected = false;
    }

    @Override
    public int compareTo(Object o) {
        FileListItem fli = (FileListItem) o;
        int so1 = getSortOrder();
        int so2 = fli.getSortOrder();
        if (so1 != so2) {
            return so1 - so2;
        }
        if (FileUtils.getSortType() == 0) {
            return COLLATOR.compare(getFileName(), fli.getFileName());
        } else {
            // The difference is the other item's time minus this one's, so newer files sort first.
            // If this file was modified at 1000 and the other at 2000, cp is 1000 and this item is
            // placed after the other.
            long cp = fli.getFile().lastModified() - getFile().lastModified();
            if (cp > 0) {
                return 1;
            } else if (cp < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    protected String getTypeName() {
        return fileType.getLabel(CommonUtils.appContext);
    }

    public String getMimeType() {
        return file.getType();
    }

    protected String getSelectionMark() {
        if (selectable) {
            return CommonUtils.appContext.getString(selected ? R.string.selected : R.string.not_selected);
        }
        return "";
    }

    public boolean toggleSelected() {
        selected = !selected;
        return selected;
    }

    @Override
    protected String getDescription() {
        return cachedDescription;
    }

    public DocumentFile getFile() {
        return file;
    }

    @Override
    protected int getIconResourceId() {
        return fileType == null ? super.getIconResourceId() : fileType.getIconRes();
    }

    @Override
    protected String getItem() {
        return getFileName() + getSelectionMark();
    }

    @Override
    protected String getSpeakString() {
        // If background loading has not yet set the type, the item loads synchronously on the
        // caller's thread so the type label below is available.
        if (fileType == null) run();
        StringBuilder sb = new StringBuilder();
        boolean fty = FileUtils.isSpeakOrderSetting();
        boolean type = FileUtils.isAllowEnglishTranslate();
        if (fty) {
            sb.append(getTypeName());
        }
        if (type) {
            sb.append("[h1]");
        }
        sb.append(getItem());
        if (!fty) {
            sb.append(getTypeName());
        }
        sb.append(",[n2]");
        sb.append(buildInfo(true));
        return sb.toString();
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isLongClickable() {
        return true;
    }

    @Override
    public boolean isMultiSelectable() {
        return true;
    }

    @Override
    public void run() {
        // Files get a formatted size. Directories get a count of the children that FileVisibility
        // allows to be shown. A null listing, or an entry that is neither a file nor a directory,
        // leaves info null.
        if (file.isFile()) {
            info = FileStorage.formatSize(file.length());
        } else if (file.isDirectory()) {
            final DocumentFile[] children = file.listFiles();
            if (children == null) {
                info = null;
            } else {
                int count = 0;
                for (final DocumentFile child : children) {
                    if (FileVisibility.shouldShow(child)) {
                        ++count;
                    }
                }
                info = CommonUtils.appContext.getString(R.string.num_items, count);
            }
        } else {
            info = null;
        }
        // The description is built before the type is set, and the handler is notified last, once
        // every field the row displays is ready.
        cachedDescription = buildInfo(false);
        fileType = FileType.fromVirtualFile(file);
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setShowInfo(boolean showInfo) {
        this.showInfo = showInfo;
        // The description is rebuilt only if run has already produced one. Otherwise run builds it
        // later using the new setting.
        if (cachedDescription != null) cachedDescription = buildInfo(false);
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFile(DocumentFile file) {
        this.file = file;
        fileName = file.getName();
    }

    public String getFileName() {
        return fileName;
    }

    protected String buildInfo(boolean forSpeak) {
        StringBuilder sb = new StringBuilder();
        // For a directory the result is just its item count. For a file it is the size, a comma
        // and the formatted date, or only the date when info is hidden or missing.
        if (showInfo && info != null) {
            sb.append(info);
            if (file.isFile()) sb.append(',');
        }
        if (file.isFile()) sb.append(FileStorage.formatDate(file.lastModified(), forSpeak));
        return sb.toString();
    }
}
