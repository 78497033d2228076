/*
 * Drives the form screen through Robolectric: each test builds a JSON form document from item
 * strings, starts aveFormView with it, fills the widgets by their numeric ids, presses Send, and
 * checks the request line logged by the local content server along with the toast or dialog shown.
 * Before each test the static post address in Forms is pointed at that server by reflection, and
 * after the test the saved value is put back, so later tests see the address as it was. The open,
 * pickDate, pickTime and send helpers each call Served.until with an always-true condition before
 * returning, and the checks that follow rely on that.
 */
package com.miralio.lntrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.miralio.lntrafik.activities.aveFormView;
import com.miralio.lntrafik.activities.aveMapView;
import com.miralio.lntrafik.layouts.Forms;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Forms, started as the menus start aveFormView, with the form posted to the
 * content server.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	/**
	 * Every logged post line starts with this method and path, followed by a space and the posted
	 * body; tests compare lastPost() with POST plus the expected fields joined by "&".
	 */
	private static final String POST = "POST /FormPost/aveFormViewPost ";

	/**
	 * A new content server for each test; its base address and request log back the checks below.
	 */
	private Served served;
	/**
	 * The static field is reached by reflection because the tests must redirect where forms are
	 * posted.
	 */
	private Field postUrl;
	/**
	 * Holds the field's value from before the test, so the teardown can put it back.
	 */
	private Object postUrlWas;

	@Before
	public void serve() throws Exception {
		served = new Served();
		postUrl = Forms.class.getDeclaredField("Ave_FormPostURL");
		postUrl.setAccessible(true);
		// Passing null to get works only because the field is static; the value read here is the
		// one restored in stop().
		postUrlWas = postUrl.get(null);
		// served.base already ends with a slash, so this yields the server's own
		// /FormPost/aveFormViewPost path.
		postUrl.set(null, served.base + "FormPost/aveFormViewPost");
	}

	@After
	public void stop() throws Exception {
		// Restoring the address comes before stopping the server, so the address is back even if
		// stop() throws.
		postUrl.set(null, postUrlWas);
		served.stop();
	}

	@Test
	public void fillInAndSendPostsEveryField() throws Exception {
		// Ten items cover every kind the form renders; only the input kinds (text, check,
		// selection, rating, date, time) are expected in the post.
		aveFormView form = open(form(
				item(1, "label", "Info", "NO", "\"value\": \"<EN>Fields with * are required<EN>|\""),
				item(2, "textArea", "Name", "YES", "\"value\": \"\""),
				item(3, "check", "Newsletter", "NO", "\"value\": \"\""),
				item(4, "selection", "Topic", "YES", "\"value\": \"\", \"items\": \"<EN>Sales,Support,Other<EN>|\""),
				item(5, "starRating", "Rating", "NO", "\"value\": \"\", \"ratingLevel\": \"5\""),
				item(6, "date", "Date", "NO", "\"value\": \"\""),
				item(7, "time", "Time", "NO", "\"value\": \"\""),
				item(8, "phone", "Call us", "NO", "\"value\": \"<EN>+900000000000<EN>|\""),
				item(9, "email", "Write us", "NO", "\"value\": \"<EN>info@example.com<EN>|\""),
				item(10, "map", "Find us", "NO", "\"value\": \"<EN>Our office<EN>|\", \"accountScreenID\": \"105\"")));
		// Mandatory titles gain a "*". An empty text area, date or time shows an empty line, an
		// unpicked selection shows its blank " " option, and the rating row adds no text line.
		assertTrue(Served.text(form), Served.text(form).contains("Tell us what you think\nInfo\nFields with * are required\n"
				+ "Name*\n\nNewsletter\nTopic*\n \nRating\nDate\n\nTime\n\nCall us\n+900000000000\nWrite us\n"
				+ "info@example.com\nFind us\nOur office\nSend\n"));
		Spanned name = (Spanned) view(form, "Name*").getText();
		// "Name" has four characters, so the span covering offsets 4 to 5 is the one on the added
		// star.
		ForegroundColorSpan[] star = name.getSpans(4, 5, ForegroundColorSpan.class);
		assertEquals(Color.RED, star[0].getForegroundColor());

		((EditText) form.findViewById(2)).setText("Ayşe");
		((CheckBox) form.findViewById(3)).performClick();
		((Spinner) form.findViewById(4)).setSelection(2);
		((RatingBar) form.findViewById(5)).setRating(4);
		// The month is zero-based, so month 2 is March and the pick shows as 05.03.2026.
		pickDate(form, 6, 2026, 2, 5);
		// Both the hour and the minute are padded to two digits, so 9 and 5 become 09:05.
		pickTime(form, 7, 9, 5);
		send(form);

		// The fields are posted in item order as id=value. The label, phone, email and map rows
		// are left out, the ticked check posts YES, selection position 2 posts "Support" (position
		// 0 is the blank option), and the rating posts as the integer 4.
		assertEquals(POST + "id_2=Ayşe&id_3=YES&id_4=Support&id_5=4&id_6=05.03.2026&id_7=09:05", lastPost());
		// A successful post ends in the thanks dialog, with its title, message and OK button.
		assertEquals("Thank you\nThe information you entered has been sent.\nOK\n", Served.dialogText());
	}

	@Test
	public void aServerErrorIsShownAsAFailureNotAsThanks() throws Exception {
		// Port 0 lets the system pick a free port. Each request is answered with status 500 and no
		// body (length -1).
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		// The post address is only reassigned here and not restored in the finally block, because
		// the @After method puts back the value saved before the test.
		postUrl.set(null, "http://127.0.0.1:" + failing.getAddress().getPort() + "/FormPost/aveFormViewPost");
		try {
			aveFormView form = open(form(item(1, "textArea", "Name", "YES", "\"value\": \"\"")));
			((EditText) form.findViewById(1)).setText("Ada");
			send(form);
			assertEquals(string(R.string.failed), ShadowToast.getTextOfLatestToast());
			// No success dialog remains open after a failed post.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// A delay of zero stops the failing server at once.
			failing.stop(0);
		}
	}

	@Test
	public void withoutTheDocumentInItsIntentTheFormIsReadByItsId() throws Exception {
		// Only screenId is passed, with no jObj, so the screen has to fetch its document itself.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), aveFormView.class).putExtra("screenId", 106);
		aveFormView form = Robolectric.buildActivity(aveFormView.class, intent).setup().get();
		assertTrue(Served.text(form), Served.text(form).contains("Send\n"));
		// The document is requested from the content server as /json/ followed by the screen id.
		assertTrue(served.requests().contains("GET /json/106"));
	}

	@Test
	public void blankMandatoryFieldShowsPleaseFillAndPostsNothing() throws Exception {
		// The optional field is filled and the mandatory one left blank, so the refusal comes from
		// the mandatory rule alone.
		aveFormView form = open(form(
				item(1, "textArea", "Name", "YES", "\"value\": \"\""),
				item(2, "textArea", "Comment", "NO", "\"value\": \"\"")));
		((EditText) form.findViewById(2)).setText("Nice");
		send(form);

		assertEquals(string(R.string.please_fill_the_fields), ShadowToast.getTextOfLatestToast());
		// A refused send must not reach the server at all; the log holds no POST line.
		assertNull(lastPost());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void phoneMailAndMapRowsCallWriteAndOpenTheMap() throws Exception {
		aveFormView form = open(form(
				item(1, "phone", "Call us", "NO", "\"value\": \"<EN>+900000000000<EN>|\""),
				item(2, "email", "Write us", "NO", "\"value\": \"<EN>info@example.com<EN>|\""),
				item(3, "map", "Find us", "NO", "\"value\": \"<EN>Our office<EN>|\", \"accountScreenID\": \"105\"")));

		// The click goes to the row that holds the text, not to the text view itself.
		row(form, "+900000000000").performClick();
		// Tapping the phone row first asks for confirmation, and only the positive button dials.
		assertEquals("+900000000000\nAre you sure you want to call this number?\nOK\nCancel\n", Served.dialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Served.nextStarted() returns the intent of the next activity started.
		Intent dial = Served.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		// The number in the tel: URI keeps its leading "+".
		assertEquals("+900000000000", dial.getData().getSchemeSpecificPart());

		row(form, "info@example.com").performClick();
		Intent mail = Served.nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@example.com", mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());

		row(form, "Our office").performClick();
		Intent map = Served.nextStarted();
		// The map row opens its screen with the item's accountScreenID (105) as screenId, and 0 is
		// the default if the extra were missing.
		assertEquals(105, map.getIntExtra("screenId", 0));
		assertTrue(served.requests().contains("GET /json/105"));
		// The map screen built from that intent shows the marker and camera held in document 105.
		aveMapView screen = Served.open(map);
		GoogleMap shown = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals("Office", shown.getMarkers().get(0).getTitle());
		assertEquals(41.0082, shown.getCameraTarget().latitude, 0.001);
	}

	@Test
	public void mandatoryCheckTrimsCoversEveryKindAndNeedsAConnection() throws Exception {
		// Five mandatory items of five different kinds, plus an unticked optional check box that
		// later posts NO.
		aveFormView form = open(form(
				item(1, "textArea", "Name", "YES", "\"value\": \"\""),
				item(2, "selection", "Topic", "YES", "\"value\": \"\", \"items\": \"<EN>Sales,Support<EN>|\""),
				item(3, "date", "Day", "YES", "\"value\": \"\""),
				item(4, "starRating", "Stars", "YES", "\"value\": \"\", \"ratingLevel\": \"5\""),
				item(5, "time", "Hour", "YES", "\"value\": \"\""),
				item(6, "check", "Call back", "NO", "\"value\": \"\"")));
		// Unlike the text rows, the star rating row adds no empty line.
		assertTrue(Served.text(form).contains("Name*\n\nTopic*\n \nDay*\n\nStars*\nHour*\n\nCall back\nSend\n"));
		String please = string(R.string.please_fill_the_fields);
		// With every mandatory field empty, the send is refused.
		send(form);
		assertEquals(please, ShadowToast.getTextOfLatestToast());

		// Every field but a name of blanks: still refused.
		((EditText) form.findViewById(1)).setText("   ");
		((Spinner) form.findViewById(2)).setSelection(1);
		// Month 0 is January, posted later as 01.01.2026.
		pickDate(form, 3, 2026, 0, 1);
		((RatingBar) form.findViewById(4)).setRating(3);
		pickTime(form, 5, 14, 30);
		// The toast is reset first, so the next assertion sees the toast from this send and not
		// the earlier one.
		ShadowToast.reset();
		send(form);
		// A name made only of spaces is trimmed to empty and still counts as blank.
		assertEquals(please, ShadowToast.getTextOfLatestToast());

		// Going back to the blank row of the selection empties it again.
		((EditText) form.findViewById(1)).setText("Ada");
		((Spinner) form.findViewById(2)).setSelection(0);
		// Selection position 0 is the blank option, so choosing it leaves the mandatory selection
		// empty again.
		ShadowToast.reset();
		send(form);
		assertEquals(please, ShadowToast.getTextOfLatestToast());

		((Spinner) form.findViewById(2)).setSelection(2);
		// With no active network the form refuses to send before it posts anything.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored for the final send.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();
		send(form);
		assertEquals(string(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
		assertNull(lastPost());

		shadowOf(cm).setActiveNetworkInfo(online);
		send(form);
		// Once back online, every field is posted; the unticked check box gives NO, the rating 3
		// and the time 14:30.
		assertEquals(POST + "id_1=Ada&id_2=Support&id_3=01.01.2026&id_4=3&id_5=14:30&id_6=NO", lastPost());
	}

	@Test
	public void selectionItemsAreTheLocalisedTextSplitOnCommasUntrimmed() throws Exception {
		// The items carry an EN and a TR text, and only the EN part "Red, Green,Blue" is used. The
		// value "Blue" chooses the option that starts selected.
		aveFormView form = open(form(item(1, "selection", "Colour", "NO",
				"\"value\": \"Blue\", \"items\": \"<EN>Red, Green,Blue<EN><TR>Kirmizi,Yesil<TR>|\"")));
		Spinner spinner = (Spinner) form.findViewById(1);
		List<Object> options = new ArrayList<Object>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			options.add(spinner.getAdapter().getItem(i));
		}
		// The options are a blank " " first, then the EN text split on commas with spaces kept,
		// which gives "Red", " Green" and "Blue".
		assertEquals("[ , Red,  Green, Blue]", options.toString());
		// The item's value picks the option of the same text.
		assertEquals("Blue", spinner.getSelectedItem());

		spinner.setSelection(2);
		send(form);
		// Position 2 is " Green", and its leading space is posted as it stands.
		assertEquals(POST + "id_1= Green", lastPost());
	}

	@Test
	public void dateIsDayMonthYearAndTimeIsHourMinuteBothPadded() throws Exception {
		aveFormView form = open(form(
				item(1, "date", "Day", "NO", "\"value\": \"\""),
				item(2, "time", "Hour", "NO", "\"value\": \"\"")));
		pickDate(form, 1, 2026, 2, 5);
		pickTime(form, 2, 9, 5);
		// The date shows as dd.MM.yyyy and the time as HH:mm, both zero-padded.
		assertTrue(Served.text(form), Served.text(form).contains("Day\n05.03.2026\nHour\n09:05\n"));

		// The picker opens at the last pick.
		form.findViewById(1).performClick();
		// Clicking the date row again opens a new picker that starts at the last pick, day 5.
		DatePickerDialog again = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(5, again.getDatePicker().getDayOfMonth());
		// Month 11 is December, so the row then reads 31.12.2026.
		again.updateDate(2026, 11, 31);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pickTime(form, 2, 23, 0);
		assertTrue(Served.text(form).contains("Day\n31.12.2026\nHour\n23:00\n"));
		send(form);
		// The post carries the last pick of each field, not the first.
		assertEquals(POST + "id_1=31.12.2026&id_2=23:00", lastPost());
	}

	/** A form screen document with the item objects given. */
	private static String form(String... items) {
		// Builds a form document whose members are fixed for every test; only tableItems varies,
		// with the given item objects joined by commas.
		return "{\"backgroundImageName\": {\"name\": \"background\", \"imageURL\": \"http://127.0.0.1/background.png\"},"
				+ " \"mainImageName\": {\"name\": \"header\", \"imageURL\": \"http://127.0.0.1/header.png\"},"
				+ " \"mainImageHeight\": \"80\", \"contentText\": \"<EN>Tell us what you think<EN>|\","
				+ " \"contentFontName\": \"null\", \"contentFontSize\": \"14\", \"contentTextBackColor\": \"null\","
				+ " \"contentTextColor\": {\"red\": 34, \"green\": 34, \"blue\": 34, \"alpha\": 255}, \"contentTextHeight\": \"0\","
				+ " \"tableFontName\": \"Helvetica\", \"tableFontSize\": \"15\", \"tableRowHeight\": \"50\","
				+ " \"tableTextColor\": {\"red\": 34, \"green\": 34, \"blue\": 34, \"alpha\": 255},"
				+ " \"tableCellBackground\": {\"name\": \"cell\", \"imageURL\": \"http://127.0.0.1/cell.png\"},"
				+ " \"submitAvailable\": \"YES\", \"tableItems\": [" + String.join(", ", items) + "]}";
	}

	private static String item(int n, String type, String title, String mandatory, String more) {
		// The number n gives both the posted key id_n and the view id that tests pass to
		// findViewById. The title is wrapped as EN text, and the more string is added as raw JSON
		// members, so it must be valid members with no trailing comma.
		return "{\"id\": \"id_" + n + "\", \"type\": \"" + type + "\", \"title\": \"<EN>" + title + "<EN>|\", \"mandatory\": \""
				+ mandatory + "\", " + more + "}";
	}

	private static aveFormView open(String document) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), aveFormView.class);
		// Both the screen id and the document go in the intent, so the screen uses the given
		// document instead of fetching one.
		intent.putExtra("screenId", 106);
		intent.putExtra("jObj", document);
		aveFormView form = Robolectric.buildActivity(aveFormView.class, intent).setup().get();
		Served.until(() -> true);
		return form;
	}

	private static void pickDate(aveFormView form, int id, int year, int month, int day) throws Exception {
		// Clicking the date row opens its picker, and the latest dialog is taken to be that
		// picker.
		form.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based here, as in DatePicker.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Served.until(() -> true);
	}

	private static void pickTime(aveFormView form, int id, int hour, int minute) throws Exception {
		// Clicking the time row opens its picker, and the latest dialog is taken to be that
		// picker.
		form.findViewById(id).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Served.until(() -> true);
	}

	private static void send(aveFormView form) throws Exception {
		// Served.until is called before the click as well as after it, so the click and the checks
		// after it both follow pending work.
		Served.until(() -> true);
		view(form, "Send").performClick();
		Served.until(() -> true);
	}

	/** The row (title's sibling) that shows the text. */
	private static View row(aveFormView form, String text) {
		// The parent of the first text view showing that text, which is the row the click
		// listeners sit on.
		return (View) view(form, text).getParent();
	}

	private static TextView view(aveFormView form, String text) {
		List<TextView> found = new ArrayList<TextView>();
		// Searches the whole decor view depth-first and returns the first exact match in tree
		// order; get(0) throws IndexOutOfBoundsException when nothing shows the text.
		find(form.getWindow().getDecorView(), text, found);
		return found.get(0);
	}

	private static void find(View v, String text, List<TextView> found) {
		// Only a whole-text match counts, so "Name" does not find "Name*".
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			found.add((TextView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				find(((ViewGroup) v).getChildAt(i), text, found);
			}
		}
	}

	private String lastPost() {
		String last = null;
		for (String line : served.requests()) {
			// Keeps overwriting the match, so the latest POST wins; the result is null when
			// nothing was posted.
			if (line.startsWith("POST ")) {
				last = line;
			}
		}
		return last;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
