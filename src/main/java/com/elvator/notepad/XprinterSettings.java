/*
 * Settings list for a Bluetooth receipt printer that also formats and sends notes to it. The
 * constructor loads the saved printer address from the "xprint_sharedkey" preferences, and
 * fillListView shows three on/off rows (title, category, date) plus the chosen printer.
 * onCmdItemClicked either flips a toggle and refreshes the list, or opens a picker of bonded
 * devices that saves the picked address. getContent turns a NoteBean into wrapped text for the
 * printer, and printBill sends a title and that text over an RFCOMM socket on a background thread.
 * printBill uses the device last loaded by the constructor or fillListView.
 */
package com.elvator.notepad;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;
import com.elvator.common.MenuItem;
import com.elvator.support.Fusion;
import com.elvator.support.auth.syncv1.NoteBean;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class XprinterSettings extends CommonListFragment {
	private static final UUID SPP_UUID = UUID
			.fromString("");
	private static final String newlinecharacter = "\n";
	/**
	 * Holds the toggles and the printer address; setSharedPreferences can replace it.
	 */
	private SharedPreferences sp = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Stays null while no address is stored, which makes printBill do nothing.
	 */
	private BluetoothDevice printDevice = null;

	public XprinterSettings(
			CommonListActivity activity) {
		super(activity);
		this.sp = activity.getSharedPreferences(
				"xprint_sharedkey", Context.MODE_PRIVATE);
		this.mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// The adapter and sp must be set first, because getBluetoothDevice reads the address
		// through the adapter.
		this.printDevice = getBluetoothDevice(this.sp
				.getString("xprint_addr", null));
		setSharedPreferences(this.sp);
	}

	/**
	 * If Bluetooth is off or nothing is bonded, speaks a notice, opens system settings and returns
	 * without a picker; otherwise the picked device's address is stored under key.
	 */
	public void enterPrintDevice(final String key) {
		if (!this.mBluetoothAdapter.isEnabled()) {
			Fusion.syncForceTTS(mActivity.getString(R.string.bluetooth_is_not_tu));
			this.mActivity.startActivity(new Intent(
					"android.settings.SETTINGS"));
			return;
		}
		final Set<BluetoothDevice> bondedDevices = this.mBluetoothAdapter
				.getBondedDevices();
		if (bondedDevices == null || bondedDevices.isEmpty()) {
			Fusion.syncForceTTS(this.mActivity.getString(R.string.no_bluetooth_device));
			mActivity.startActivity(new Intent("android.settings.SETTINGS"));
			return;
		}
		CommonListActivity mActivity=this.mActivity;
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<CommonItem> list) {
				// A device without a name shows its address as the label; a named device carries
				// its address as the description.
				for (final BluetoothDevice bluetoothDevice : bondedDevices) {
					if (bluetoothDevice.getName() == null) {
						list.add(new MenuItem(0, bluetoothDevice.getAddress()));
					} else {
						list.add(new MenuItem(0, bluetoothDevice.getName(),
								bluetoothDevice.getAddress()));
					}
				}
			}

			@Override
			public String getPromptText() {
				return mActivity.getString(R.string.bluetooth_device_se);
			}

			@Override
			public void onCmdItemClicked(final MenuItem menuItem) {
				// The address sits in cmdDes for named devices and in cmdStr for unnamed ones, so
				// this fallback gets the address either way.
				String cmdDes = menuItem.cmdDes;
				if (Fusion.isEmpty(cmdDes)) {
					cmdDes = menuItem.cmdStr;
				}
				// commit writes synchronously, so the value is stored before back() returns to the
				// settings list.
				XprinterSettings.this.sp.edit().putString(key, cmdDes).commit();
				mActivity.back();
			}
		});
	}

	@Override
	public void fillListView(final List<CommonItem> list) {
		String summary;
		if (getPrintType(this.mActivity, XprinterKeyUtils.PRINT_TITLE)) {
			summary = this.mActivity.getString(R.string.switch_on);
		} else {
			summary = this.mActivity.getString(R.string.close);
		}
		list.add(new MenuItem(R.string.print_title, this.mActivity
				.getString(R.string.print_title), summary));
		String summary2;
		if (getPrintType(this.mActivity, XprinterKeyUtils.PRINT_CATEGORY)) {
			summary2 = this.mActivity.getString(R.string.switch_on);
		} else {
			summary2 = this.mActivity.getString(R.string.close);
		}
		list.add(new MenuItem(R.string.print_category, this.mActivity
				.getString(R.string.print_category), summary2));
		String summary3;
		if (getPrintType(this.mActivity, XprinterKeyUtils.PRINT_DATE)) {
			summary3 = this.mActivity.getString(R.string.switch_on);
		} else {
			summary3 = this.mActivity.getString(R.string.close);
		}
		list.add(new MenuItem(R.string.print_date, this.mActivity
				.getString(R.string.print_date), summary3));
		// Reloaded on each fill so an address chosen in the picker is the one printBill uses.
		this.printDevice = getBluetoothDevice(this.sp
				.getString("xprint_addr", null));
		list.add(new MenuItem(R.string.print_device, this.mActivity
				.getString(R.string.print_device), getBluetoothDes(
				"xprint_addr", this.mActivity
						.getString(R.string.will_not_print))));
	}

	/**
	 * Without a stored address the result is not_set plus suffix. Otherwise it is the device name,
	 * or the raw address when the name is null, followed by its bond state. For example, a bonded
	 * unnamed device gives its address followed by the paired text.
	 */
	public String getBluetoothDes(final String key, final String suffix) {
		String description = this.sp.getString(key, null);
		final BluetoothDevice bluetoothDevice = getBluetoothDevice(description);
		if (bluetoothDevice == null) {
			description = this.mActivity.getString(R.string.not_set) + suffix;
		} else {
			if (bluetoothDevice.getName() != null) {
				description = bluetoothDevice.getName();
			}
			final int bondState = bluetoothDevice.getBondState();
			if (bondState == BluetoothDevice.BOND_BONDED) {
				description += this.mActivity.getString(R.string.paired);
			} else if (bondState == BluetoothDevice.BOND_BONDING) {
				description += this.mActivity.getString(R.string.pairing);
			} else if (bondState == BluetoothDevice.BOND_NONE) {
				description += this.mActivity.getString(R.string.not_paired);
			}
		}
		return description;
	}

	/**
	 * getRemoteDevice throws IllegalArgumentException for a malformed address string.
	 */
	public BluetoothDevice getBluetoothDevice(final String address) {
		if (address != null) {
			return this.mBluetoothAdapter.getRemoteDevice(address);
		}
		return null;
	}

	/**
	 * Layout: two blank lines, an optional category line, then an optional date line plus a blank
	 * line (or one newline), the wrapped body, and three closing newlines. The PRINT_TITLE flag is
	 * not read here.
	 */
	public String getContent(final NoteBean noteBean) {
		final boolean printCategory = getPrintType(this.mActivity,
				XprinterKeyUtils.PRINT_CATEGORY);
		final boolean printDate = getPrintType(this.mActivity,
				XprinterKeyUtils.PRINT_DATE);
		// Width in columns, where ASCII counts as 1 and other chars as 2 (see getCharSize).
		final int lineWidth = 30;
		final StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("\n");
		if (printCategory) {
			final String category = noteBean.getCategory();
			sb.append(this.mActivity.getString(R.string.classification)
					+ category);
			sb.append("\n");
		}
		if (printDate) {
			final String noteTime = getNoteTime(noteBean.getModifyDate(),
					this.mActivity.getString(R.string.mm_dd_dd_yyyy_hh_hh));
			sb.append(this.mActivity.getString(R.string.date) + noteTime);
			sb.append("\n");
			sb.append("\n");
		} else {
			sb.append("\n");
		}
		// Wrap lines at the printer width, collapse repeated line breaks and indent each new paragraph
		final char[] handleFirstLine = handleFirstLine(noteBean.getContent());
		int column = 0;
		boolean afterBreak = false;
		for (final char c : handleFirstLine) {
			// The width is checked before a char is added, so a line can reach 31 columns: at
			// column 29 a wide char takes it to 31, and the next char starts a new line.
			if (column >= lineWidth && c != '\n') {
				sb.append("\n");
				sb.append(c);
				column = getCharSize(c);
			} else if (c == '\n' && !afterBreak) {
				sb.append("\n");
				afterBreak = true;
				column = 0;
			} else if (c != '\n' || !afterBreak) {
				// The first char after a kept break gets a four-column indent. Example:
				// "ab\n\n\ncd" becomes "    ab\n    cd".
				if (afterBreak) {
					sb.append("    ");
					afterBreak = false;
					column += 4;
				} else {
					afterBreak = false;
				}
				column += getCharSize(c);
				sb.append(c);
			}
		}
		return sb.append("\n").append("\n").append("\n").toString();
	}

	@SuppressLint({ "SimpleDateFormat" })
	public String getNoteTime(final int seconds, final String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(seconds + "")
				* 1000L));
	}

	/**
	 * Opens the preferences file by name rather than through sp. The default is true, so an unset
	 * toggle counts as on.
	 */
	public boolean getPrintType(final CommonListActivity commonListActivity,
			final String key) {
		return commonListActivity.getSharedPreferences(
				"xprint_sharedkey", Context.MODE_PRIVATE).getBoolean(key, true);
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.current_print_setup);
	}

	public SharedPreferences getSharedPreferences() {
		return this.sp;
	}

	/**
	 * Trims the note and indents its first paragraph by four spaces; content must be non-null or
	 * trim throws.
	 */
	public char[] handleFirstLine(final String content) {
		final String trim = content.trim();
		return new StringBuilder(trim).insert(0, "    ").toString()
				.toCharArray();
	}

	/**
	 * Each toggle case reads the flag, stores its negation, re-reads it for the summary and spoken
	 * state, then refreshes. print_device opens the picker, and any other id gets only the
	 * superclass handling.
	 */
	@Override
	public void onCmdItemClicked(final MenuItem menuItem) {
		super.onCmdItemClicked(menuItem);
		switch (menuItem.cmdStrId) {
		case R.string.print_category: {
			final boolean printType = getPrintType(this.mActivity,
					XprinterKeyUtils.PRINT_CATEGORY);
			setPrintType(this.mActivity, XprinterKeyUtils.PRINT_CATEGORY,
					!printType);
			String summary;
			if (getPrintType(this.mActivity, XprinterKeyUtils.PRINT_CATEGORY)) {
				summary = this.mActivity.getString(R.string.switch_on);
			} else {
				summary = this.mActivity.getString(R.string.close);
			}
			CommonUtils.speakSwitchState(this.mActivity, getPrintType(this.mActivity, XprinterKeyUtils.PRINT_CATEGORY));
			menuItem.cmdDes = summary;
			refreshModel();
			return;
		}
		case R.string.print_date: {
			final boolean printType2 = getPrintType(this.mActivity,
					XprinterKeyUtils.PRINT_DATE);
			setPrintType(this.mActivity, XprinterKeyUtils.PRINT_DATE,
					!printType2);
			String summary2;
			if (getPrintType(this.mActivity, XprinterKeyUtils.PRINT_DATE)) {
				summary2 = this.mActivity.getString(R.string.switch_on);
			} else {
				summary2 = this.mActivity.getString(R.string.close);
			}
			CommonUtils.speakSwitchState(this.mActivity, getPrintType(this.mActivity, XprinterKeyUtils.PRINT_DATE));
			menuItem.cmdDes = summary2;
			refreshModel();
			return;
		}
		case R.string.print_title: {
			final boolean printType3 = getPrintType(this.mActivity,
					XprinterKeyUtils.PRINT_TITLE);
			setPrintType(this.mActivity, XprinterKeyUtils.PRINT_TITLE,
					!printType3);
			String summary3;
			if (getPrintType(this.mActivity, XprinterKeyUtils.PRINT_TITLE)) {
				summary3 = this.mActivity.getString(R.string.switch_on);
			} else {
				summary3 = this.mActivity.getString(R.string.close);
			}
			CommonUtils.speakSwitchState(this.mActivity, getPrintType(this.mActivity, XprinterKeyUtils.PRINT_TITLE));
			menuItem.cmdDes = summary3;
			refreshModel();
			return;
		}
		case R.string.print_device: {
			this.enterPrintDevice("xprint_addr");
		}
		}
	}

	/**
	 * Returns at once; the work runs on a new thread, and nothing happens, not even speech, when
	 * printDevice is null.
	 */
	public void printBill(final String title, final String content) {
		new Thread() {
			@Override
			public void run() {
				if (XprinterSettings.this.printDevice != null) {
					// Each IOException costs one attempt and the next try opens a new socket.
					// After three failures attempts is 0, the loop breaks with printed false, and
					// the failure is spoken.
					int attempts = 3;
					boolean printed = false;
					do {
						if (attempts <= 0) {
							break;
						}
						try {
							final BluetoothSocket rfcommSocketToServiceRecord = XprinterSettings.this.printDevice
									.createRfcommSocketToServiceRecord(SPP_UUID);
							rfcommSocketToServiceRecord.connect();
							final OutputStream outputStream = rfcommSocketToServiceRecord
									.getOutputStream();
							outputStream.write(new byte[]{});
							outputStream.write(new byte[]{});
							if (title != null) {
								outputStream.write(title.getBytes(""));
							}
							outputStream.write(new byte[]{});
							outputStream.write(content.getBytes(""));
							outputStream.write(new byte[]{});
							outputStream.flush();
							try {
								// Pauses one second after flush so that the stream is not closed
								// right after the data is written.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							outputStream.close();
							printed = true;
							break;
						} catch (IOException ex) {
							ex.printStackTrace();
							--attempts;
							continue;
						}
					} while (true);
					if (!printed) {
						Fusion.syncForceTTS(XprinterSettings.this.mActivity.getString(R.string.failed_to_print_pl));
					} else {
						Fusion.syncForceTTS(XprinterSettings.this.mActivity.getString(R.string.printed_successfull));
					}
				}
			}
		}.start();
	}

	/**
	 * commit writes synchronously, so the re-read that follows in onCmdItemClicked sees the new
	 * value.
	 */
	public void setPrintType(final CommonListActivity commonListActivity,
			final String key, final boolean value) {
		final SharedPreferences.Editor edit = commonListActivity
				.getSharedPreferences("xprint_sharedkey", Context.MODE_PRIVATE).edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	/**
	 * The constructor, getBluetoothDes and the picker read through this reference; getPrintType
	 * and setPrintType open the file by name instead.
	 */
	public void setSharedPreferences(final SharedPreferences sp) {
		this.sp = sp;
	}

	// Non-ASCII characters take two columns on the printer
	public int getCharSize(final char c) {
		return (c < 128) ? 1 : 2;
	}
}
