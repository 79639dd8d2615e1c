/*
 * Process-wide singleton that opens the Room database once and runs its own database work on one
 * background thread, in the order it was submitted. Results of inserts and completed-record
 * queries go back to callers through a Handler made on the thread that first loads this class.
 * queryExistingRecords also drops completed records whose audio file no longer exists.
 */
package com.elvator.texttoaudio.db;

import android.os.Handler;

import androidx.room.Room;

import com.elvator.texttoaudio.enums.CancelStatus;
import com.elvator.texttoaudio.enums.TextToAudioStatus;
import com.elvator.toolbox.ToolBoxApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextToAudioRepository {

    public interface ListCallback<T> {
        void onResult(List<T> list);
    }

    private TextToAudioDatabase database;
    private final TextToAudioDao dao;
    /**
     * One worker thread serializes updates, inserts and deletes, so an update queued after an
     * insert sees the inserted row.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Built eagerly at class initialization, so ToolBoxApplication.instance must already be set
     * and the initializing thread must have a Looper for new Handler().
     */
    private static final TextToAudioRepository INSTANCE = new TextToAudioRepository();

    private final Handler handler;

    private TextToAudioRepository() {
        ToolBoxApplication instance = ToolBoxApplication.instance;
        handler = new Handler();
        database = Room.databaseBuilder(instance, TextToAudioDatabase.class, "TextToAudioDatabase").build();
        dao = database.getDao();
    }

    public static TextToAudioRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Calls made directly on this DAO bypass the executor and run on the caller's thread, and Room
     * rejects them on the main thread because the builder does not allow main-thread queries.
     */
    public TextToAudioDao getDao() {
        return dao;
    }

    public void update(TextToAudioEntity record) {
        executor.execute(() -> {
            dao.update(record);
        });
    }

    /**
     * 插入新的数据
     */
    public void insertAll(List<TextToAudioEntity> records, ListCallback<Integer> callback) {
        // Inserts one row at a time on the worker thread and then posts the ids to the handler
        // thread.
        executor.execute(() -> {
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                TextToAudioEntity record = records.get(i);
                // The generated id is written back into each entity, and ids follow the order of
                // records.
                ids.add(record.id = (int) dao.insert(record));
            }
            handler.post(() -> {
                callback.onResult(ids);
            });
        });
    }

    public void delete2(TextToAudioEntity record) {
        executor.execute(() -> {
            dao.delete(record);
        });
    }

    public void cancel(TextToAudioEntity record, CancelStatus cancelStatus) {
        TextToAudioStatus status = record.status;
        if (status != TextToAudioStatus.PENDING || status != TextToAudioStatus.RUNNING) {
            executor.execute(() -> {
                dao.delete(record);
                if (cancelStatus == CancelStatus.DELETE) {
                    // audioPath must be non-null, or new File throws and the queued task ends with
                    // that exception.
                    new File(record.audioPath).delete();
                }
            });
        }
    }

    public void queryExistingRecords(ListCallback<TextToAudioEntity> callback) {
        executor.execute(() -> {
            // Runs on the worker thread and returns the rows with status 2, newest first.
            List<TextToAudioEntity> resultRecords = dao.getCompletedList();
            Iterator<TextToAudioEntity> iterator = resultRecords.iterator();
            // 检查每条记录是否存在
            while (iterator.hasNext()) {
                TextToAudioEntity next = iterator.next();
                // Records whose audio file is missing are removed only from this list, not from
                // the table; a null audioPath throws here.
                if (!new File(next.audioPath).exists()) {
                    iterator.remove();
                }
            }
            // The filtered list is delivered on the handler thread.
            handler.post(() -> {
                callback.onResult(resultRecords);
            });
        });
    }
}
