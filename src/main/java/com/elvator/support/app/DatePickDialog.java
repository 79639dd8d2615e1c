/*
 * Full-screen dialog for choosing a date by speech and swipes, kept in one Calendar seeded from
 * defaultValue in onCreate. The screen is split into thirds by x: vertical scrolls in the left
 * third change the year, in the middle the month, and in the right the day. Each step speaks the
 * new value and refreshes three TextSwitchers through refreshDate. A tap reads the whole date
 * aloud. Confirm and cancel come from the base class, after which getDate returns the chosen
 * value.
 */
package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.SpeakServiceClient;
import com.elvator.common.Util2;
import com.elvator.support.R;
import com.elvator.support.text.Formatter;

import java.util.Calendar;
import java.util.Date;

public class DatePickDialog extends FullScreenDialog {

	private final Date defaultValue;
	private final String promptText;

	public DatePickDialog(Context context, String promptText, Date defaultValue) {
		super(context);
		this.promptText = promptText;
		this.defaultValue = defaultValue;
	}

	private TextSwitcher mYearSwitcher;
	private TextSwitcher mMonthSwitcher;
	private TextSwitcher mDaySwitcher;

	/**
	 * Holds the selected date; it is changed only in onCreate and in the two scroll handlers.
	 */
	private final Calendar calendar = Calendar.getInstance();
	/**
	 * Screen width in pixels, set at the end of onCreate; the scroll handlers measure their thirds
	 * against it.
	 */
	private int Width = 0;

	public Date getDate() {
		return calendar.getTime();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date);

		mYearSwitcher = (TextSwitcher) findViewById(R.id.year);
		mYearSwitcher.setFactory(DatePickDialog.this);
		mMonthSwitcher = (TextSwitcher) findViewById(R.id.month);
		mMonthSwitcher.setFactory(DatePickDialog.this);
		mDaySwitcher = (TextSwitcher) findViewById(R.id.day);
		mDaySwitcher.setFactory(DatePickDialog.this);
		// defaultValue must be non-null here, since Calendar.setTime reads it.
		calendar.setTime(defaultValue);
		refreshDate(true);

		compatIceCream(R.id.RelativeLayout);

		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		this.Width = dm.widthPixels;
	}

	@Override
	public void onScrollDown(int x) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Year steps down but stops at 1900; a year already at or below 1900 becomes 1900.
		if (x <= Width / 3) {
			if (year <= 1900) {
				year = 1900;
			} else {
				year--;
			}
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakServiceClient.getInstance().speakOnce(year + getContext().getString(R.string.year));
		} else if (x > Width / 3 && x <= 2 * Width / 3) {
			// Month wraps from January to December without changing the year.
			if (month == Calendar.JANUARY) {
				month = Calendar.DECEMBER;
			} else {
				month--;
			}
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakServiceClient.getInstance().speakOnce((month + 1) + getContext().getString(R.string.month));
		} else if (x > 2 * Width / 3) {
			// Day 1 wraps to the last day of the current month, e.g. 1 March becomes 31 March;
			// month and year stay the same.
			if (day == 1) {
				day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			} else {
				day--;
			}
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakServiceClient.getInstance().speakOnce(day + getContext().getString(R.string.day));
		}
		// Setting the day to 1 before year and month keeps Calendar from rolling over, e.g. 31
		// January moved to February would otherwise land in early March. The saved day is then cut
		// to the new month's length, so 31 January becomes 28 February in a non-leap year.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		int maxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		day = day > maxDate ? maxDate : day;
		calendar.set(Calendar.DAY_OF_MONTH, day);
		refreshDate(false);
	}

	@Override
	public void onScrollUp(int x) {
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH);
		int d = calendar.get(Calendar.DAY_OF_MONTH);

		// Mirror of onScrollDown: the year stops at 2050 (a year above it becomes 2050), December
		// wraps to January, and the last day of the month wraps to 1.
		if (x <= Width / 3) {
			if (y >= 2050) {
				y = 2050;
			} else {
				y++;
			}
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakServiceClient.getInstance().speakOnce(y + getContext().getString(R.string.year));
		} else if (x > Width / 3 && x <= 2 * Width / 3) {
			if (m == Calendar.DECEMBER) {
				m = Calendar.JANUARY;
			} else {
				m += 1;
			}
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakServiceClient.getInstance().speakOnce((m + 1) + getContext().getString(R.string.month));
		} else if (x > 2 * Width / 3) {
			if (d == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				d = 1;
			} else {
				d++;
			}
			Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SpeakServiceClient.getInstance().speakOnce(d + getContext().getString(R.string.day));
		}
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, y);
		calendar.set(Calendar.MONTH, m);
		int maxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Same clamp as in onScrollDown: 29 February 2024 moved up a year becomes 28 February
		// 2025.
		d = d > maxDate ? maxDate : d;
		calendar.set(Calendar.DAY_OF_MONTH, d);
		refreshDate(false);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		SpeakServiceClient.getInstance().speakOnce(Formatter.formatDate(getContext(), calendar.getTimeInMillis()));
		return false;
	}

	@Override
	public String optCancelText() {
		return getContext().getString(R.string.slide_left_to_cance);
	}

	@Override
	public String optOkText() {
		return getContext().getString(R.string.slide_right_to_conf);
	}

	@Override
	public String optPromptText() {
		return promptText + getContext().getString(R.string.slide_up_and_down_t);
	}

	/**
	 * readDate is true only from onCreate, so the full date is read on open. Scroll steps pass
	 * false because they have already spoken the part that changed.
	 */
	public void refreshDate(boolean readDate) {
		mYearSwitcher.setText(String.valueOf(calendar.get(Calendar.YEAR)));
		// Calendar months count from 0, hence the +1 here and in the spoken month.
		mMonthSwitcher.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
		mDaySwitcher.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		if (readDate) {
			SpeakServiceClient.getInstance().speakOnce(Formatter.formatDate(getContext(), calendar.getTimeInMillis()));
		}
	}
}
