/*
 * Robolectric tests for the options menu. Each test opens MainActivity, picks an item through
 * onOptionsItemSelected and works the dialog that opens through its views and buttons. It then
 * checks what reached the LocationFinder preferences, the toasts, the alarm manager and the
 * activity's finishing state.
 */
package com.alrelio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The preference file that holds the settings, the service flags and the last CID.
	 */
	private static SharedPreferences prefs() {
		return App.context().getSharedPreferences("LocationFinder", Context.MODE_PRIVATE);
	}

	/**
	 * Idling first lets the dialog open, so the latest dialog is the one this selection produced.
	 */
	private static AlertDialog menu(MainActivity activity, int id) throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		App.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void settingsShowSaveAndCancelRestores() throws Exception {
		MainActivity activity = App.start();
		AlertDialog dialog = menu(activity, R.id.menuitem_preferences);
		EditText scan = (EditText) dialog.findViewById(R.id.scan_interval);
		EditText record = (EditText) dialog.findViewById(R.id.recording_periodicity);
		CheckBox flow = (CheckBox) dialog.findViewById(R.id.recording_flow_checkbox);
		// These are the defaults before anything is saved: 60, 120 and the flow box checked.
		assertEquals("60", scan.getText().toString());
		assertEquals("120", record.getText().toString());
		assertTrue(flow.isChecked());
		scan.setText("30");
		record.setText("90");
		flow.setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals("30", prefs().getString("Scanning Time Interval", null));
		assertEquals("90", prefs().getString("Recording Time Interval", null));
		assertFalse(prefs().getBoolean("Recording flow", true));

		dialog = menu(activity, R.id.menuitem_preferences);
		scan = (EditText) dialog.findViewById(R.id.scan_interval);
		assertEquals("30", scan.getText().toString());
		scan.setText("5");
		// Cancel throws the edit away: both the field and the stored value are back at 30.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertEquals("30", scan.getText().toString());
		assertEquals("30", prefs().getString("Scanning Time Interval", null));

		// an empty or non-numeric interval is refused, so the services still switch on
		dialog = menu(activity, R.id.menuitem_preferences);
		((EditText) dialog.findViewById(R.id.scan_interval)).setText("");
		((EditText) dialog.findViewById(R.id.recording_periodicity)).setText("2m");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		// Both bad fields bring the error toast and nothing is stored, so the earlier 30 and 90
		// remain.
		assertEquals(App.context().getString(R.string.error_int), ShadowToast.getTextOfLatestToast());
		assertEquals("30 90", prefs().getString("Scanning Time Interval", null) + " " + prefs().getString("Recording Time Interval", null));
		// The switches in the services dialog write their flags the moment they change, with no
		// confirm button.
		dialog = menu(activity, R.id.menuitem_services);
		((Switch) dialog.findViewById(R.id.togglebuttonScan)).setChecked(true);
		((Switch) dialog.findViewById(R.id.togglebuttonRecord)).setChecked(true);
		assertTrue(prefs().getBoolean("Scanning Service", false) && prefs().getBoolean("Recording Service", false));
	}

	@Test
	public void deleteHistoryClearsThroughTheBoundService() throws Exception {
		MainActivity activity = App.start();
		// App.cell stores the CID in preferences; deleting the history through the bound service
		// removes it, so the -1 default comes back.
		App.cell(10231, 1021);
		assertEquals(10231, prefs().getInt("CID", -1));
		AlertDialog dialog = menu(activity, R.id.menuitem_delete);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(-1, prefs().getInt("CID", -1));
		assertEquals(App.context().getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception {
		MainActivity activity = App.start();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_about));
		App.idle();
		// The about dialog is a DialogFragment, looked up by its tag.
		AboutDialogFragment about = (AboutDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_name");
		assertTrue(about.getDialog().isShowing());
		TextView text = (TextView) about.getView().findViewById(R.id.about);
		assertTrue(text.getText().toString().startsWith("Location Finder gives the serving and neighbouring cell LAC and CID."));
	}

	@Test
	public void quitCancelsAlarmsClearsFlagsAndFinishes() throws Exception {
		MainActivity activity = App.start();
		AlertDialog services = menu(activity, R.id.menuitem_services);
		((Switch) services.findViewById(R.id.togglebuttonScan)).setChecked(true);
		((Switch) services.findViewById(R.id.togglebuttonRecord)).setChecked(true);
		// With both services switched on, three alarms are scheduled; quit must cancel every one
		// of them.
		AlarmManager alarms = (AlarmManager) App.context().getSystemService(Context.ALARM_SERVICE);
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(prefs().getBoolean("Scanning Service", false));

		// Quit acts straight from the menu item, with no dialog and no idle call before the
		// checks.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_quit));
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertFalse(prefs().getBoolean("Scanning Service", true));
		assertFalse(prefs().getBoolean("Recording Service", true));
		assertTrue(activity.isFinishing());
	}
}
