/*
 * Keeps repayment reminders in an external schedules content provider in step with accounts that
 * have reminders enabled. initialize creates the single instance from the activity. Its
 * constructor observes the account list and queues updateReminder for each account on one
 * background thread. updateReminder sums the amount for the current billing cycle, then deletes,
 * updates or inserts a schedule row dated the repayment day at 9:00, and stores the new row id on
 * the account prefixed with the device ANDROID_ID. removeReminder deletes a row only when the
 * stored id carries that prefix.
 */
package com.elvator.financial.na;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvator.financial.MainActivity;
import com.elvator.financial.DateFormatter;
import com.elvator.financial.R;
import com.elvator.financial.db.AccountDao;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureDao;
import com.elvator.support.Fusion;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountSyncHelper {
    private static AccountSyncHelper instance;
    private final Uri schedulesUri = Uri.parse("content://com.elvator.phoneapp.clock/schedules");
    private final String androidId;
    /**
     * A single worker thread runs reminder updates one at a time, in submission order, off the
     * main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MainActivity activity;
    private long lastRunTime;

    public AccountSyncHelper(MainActivity activity) {
        // 还款提醒账户变化时更新日程
        DatabaseManager.getInstance().accountDao.getRepaymentRemindAccounts().observe(activity, accountEntities -> {
            // 屏蔽2秒内的重复执行
            if (SystemClock.elapsedRealtime() - lastRunTime < 2000) {
                return;
            }
            lastRunTime = SystemClock.elapsedRealtime();

            if (Fusion.isEmpty(accountEntities)) {
                return;
            }

            for (AccountEntity accountEntity : accountEntities) {
                updateReminder(accountEntity);
            }
        });
        this.activity = activity;
        // This value is the prefix that marks schedule ids created from this device; see
        // repaymentRemindId below.
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void updateReminder(AccountEntity accountEntity) {
        executor.execute(() -> {
            RevenueExpenditureDao revenueExpenditureDao = DatabaseManager.getInstance().revenueExpenditureDao;

            // 获取这一期的出账支出
            int paymentDate = accountEntity.paymentDate;
            int repaymentDate = accountEntity.repaymentDate;
            float amount;

            Calendar calendar = Calendar.getInstance();
            int today = calendar.get(Calendar.DAY_OF_MONTH);
            // The cycle-based sum is used only on or after the statement day, and only when the
            // statement day is not later in the month than the repayment day; otherwise the
            // expenditure sum over the DateFormatter period is used.
            boolean haveNewAll = today >= paymentDate && paymentDate <= repaymentDate;
            if (haveNewAll) {
                // 本月已过出账日
                calendar.set(Calendar.DAY_OF_MONTH, paymentDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date oldDay = calendar.getTime();
                // prePrepayAllDay is one month before the statement day, e.g. statement day 5 on
                // 20 March gives 5 February 00:00, with oldDay at 5 March 00:00.
                calendar.add(Calendar.MONTH, -1);
                Date prePrepayAllDay = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, accountEntity.paymentDate);
                Date curPrepayAllDay = calendar.getTime();
                // Setting the day of month to the repayment day plus one makes an exclusive end at
                // the midnight after the repayment day, e.g. day 25 gives the 26th.
                calendar.set(Calendar.DAY_OF_MONTH, accountEntity.repaymentDate + 1);
                Date curRepayAllDay = calendar.getTime();
                amount = revenueExpenditureDao.sumAccountMoneyInPeriodsValue(
                        accountEntity.accountId,
                        prePrepayAllDay.getTime(),
                        oldDay.getTime(),
                        curPrepayAllDay.getTime(),
                        curRepayAllDay.getTime());
            } else {
                amount = revenueExpenditureDao.sumExpenditureValue(
                        accountEntity.accountId,
                        DateFormatter.getPeriodStart(paymentDate),
                        DateFormatter.getPeriodEnd(paymentDate));
            }
            // The title shows the absolute amount; the sign of amount decides below whether a
            // reminder is kept: negative keeps or creates one, zero or above removes it.
            String title = String.format(activity.getString(R.string.s_repayment_2f),
                    accountEntity.name,
                    Math.abs(amount));

            calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, repaymentDate);
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            // 本月还款日已过，则提醒下个月的还款日
            if (today > repaymentDate) {
                calendar.add(Calendar.MONTH, 1);
            }
            // The start time is formatted with a pattern from a string resource, and that text is
            // what gets compared with the stored start_time below.
            String startTime = new SimpleDateFormat(activity.getString(R.string.mm_dd_dd_yyyy_hh_hh)).format(calendar.getTime());
            ContentResolver resolver = activity.getContentResolver();
            try {
                String repaymentRemindId = accountEntity.repaymentRemindId;
                // Only ids that start with this device's ANDROID_ID are treated as rows this code
                // created; the rest of the string is the provider row id.
                if (!TextUtils.isEmpty(repaymentRemindId) && repaymentRemindId.startsWith(androidId)) {
                    String id = repaymentRemindId.substring(androidId.length());
                    if (amount >= 0) {
                        // 余额超出支出了，没必要提醒了
                        resolver.delete(schedulesUri, "id=" + id, null);
                        return;
                    }

                    String[] projection = new String[]{"start_time", "remark"};
                    Cursor cursor = resolver.query(schedulesUri, projection, "id=" + id, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // 开始时间相同则只更新备注，否则按需删除后重建
                            String storedStartTime = cursor.getString(0);
                            String storedRemark = cursor.getString(1);
                            if (TextUtils.equals(startTime, storedStartTime)) {
                                if (!TextUtils.equals(title, storedRemark)) {
                                    ContentValues values = new ContentValues();
                                    values.put("remark", title);
                                    resolver.update(schedulesUri, values, "id=" + id, null);
                                }
                                cursor.close();
                                return;
                            } else {
                                // When the first 8 characters of the two start times match, the
                                // old row is deleted here and a new one is inserted below;
                                // otherwise the old row stays and a new row is still inserted when
                                // the amount is negative.
                                if (TextUtils.equals(startTime.substring(0, 8), storedStartTime.substring(0, 8))) {
                                    // 删除后重新创建
                                    resolver.delete(schedulesUri, "id=" + id, null);
                                }
                            }
                        }
                        cursor.close();
                    }
                }
                // 余额依然低于支出的情况，再创建
                if (amount < 0) {
                    ContentValues values = new ContentValues();
                    values.put("remark", title);
                    values.put("done", 0);
                    values.put("type", 2);
                    values.put("lunar", 0);
                    values.put("start_time", startTime);
                    values.put("create_time", System.currentTimeMillis());
                    // The provider returns the new row's URI; its last segment is the row id,
                    // which is prefixed and saved on the account so later runs find this row.
                    Uri inserted = resolver.insert(schedulesUri, values);
                    String lastPathSegment = inserted.getLastPathSegment();
                    AccountDao accountDao = DatabaseManager.getInstance().accountDao;
                    accountEntity.repaymentRemindId = androidId + lastPathSegment;
                    accountDao.updateAccount(accountEntity);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns null until initialize has been called.
     */
    public static AccountSyncHelper getInstance() {
        return instance;
    }

    public static void initialize(MainActivity activity) {
        instance = new AccountSyncHelper(activity);
    }

    public void removeReminder(String repaymentRemindId) {
        // 校验下这个id确实是自己建的
        if (repaymentRemindId == null || !repaymentRemindId.startsWith(androidId)) {
            return;
        }
        try {
            // Strips the ANDROID_ID prefix to get the provider row id; unlike updateReminder, this
            // runs on the caller's thread.
            String id = repaymentRemindId.substring(androidId.length());
            activity.getContentResolver().delete(schedulesUri, "id=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
