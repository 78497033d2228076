/*
 * Opens each content screen activity with a screenId and a JSON document, usually read from the
 * server folder as <id>.json, and checks what the screen shows, which requests reach the local
 * content server and which intents it starts. Touch helpers build MotionEvents at the horizontal
 * centre of a view to drag, swipe and tap; RSS helpers find list rows by their title view. The
 * media player in aveMP3View is static and so shared between tests, which is why the teardown
 * replaces it with a new one before stopping the server.
 */
package com.miralio.lntrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miralio.lntrafik.activities.*;
import com.miralio.lntrafik.helpers.FileDownloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The content screens, each started by its intent (screenId, jObj) against the content server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * A new content server for each test, holding the documents and feeds the screens fetch.
	 */
	private Served served;

	@Before
	public void serve() throws Exception {
		served = new Served();
	}

	@After
	public void stop() {
		// A fresh static player is put in place, so the next test does not start with the player
		// this one left playing, paused or released.
		aveMP3View.mPlayer = new MediaPlayer();
		served.stop();
	}

	private String doc(int id) throws Exception {
		// Reads the stored document of a screen as UTF-8 text from the server's folder.
		return new String(Files.readAllBytes(new File(served.folder, id + ".json").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Sets the same two extras the menus use, then hands the intent to Served.open for the running
	 * activity.
	 */
	private static <T extends Activity> T screen(Class<T> c, int id, String doc) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		i.putExtra("screenId", id);
		i.putExtra("jObj", doc);
		return Served.open(i);
	}

	/** An RSS 2.0 feed with one item per title (body "Body of <title>", image news1.png). */
	private static String feed(String... titles) {
		// Each item links to its title with spaces turned into hyphens ("Post 1" gives /Post-1)
		// and names news1.png as its image.
		StringBuilder b = new StringBuilder("<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>News</title>");
		for (String t : titles) {
			b.append("<item><title>").append(t).append("</title><link>http://127.0.0.1:8080/").append(t.replace(' ', '-'))
					.append("</link><content:encoded>Body of ").append(t)
					.append("</content:encoded><url>http://127.0.0.1:8080/news1.png</url></item>");
		}
		return b.append("</channel></rss>").toString();
	}

	private static void touch(View v, int action, int y) {
		long t = SystemClock.uptimeMillis();
		// The x position is the middle of the view and the meta state is 0; the event's down time
		// and event time are both now.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2, y, 0));
	}

	/** Moves a finger already down on the view from one height to another in small steps. */
	private static void drag(View v, int from, int to) {
		// Steps 10 pixels at a time toward the target, so to - from must be a multiple of 10 (590,
		// -400 and -350 in the calls below) or the loop never ends.
		for (int y = from; y != to; y += Integer.signum(to - from) * 10) {
			touch(v, MotionEvent.ACTION_MOVE, y);
		}
		// A final move lands exactly on the target height.
		touch(v, MotionEvent.ACTION_MOVE, to);
	}

	/** A whole finger stroke from one height to another. */
	private static void swipe(View v, int from, int to) {
		// Down, the stepped moves, then up at the end height; the list needs the moves in between
		// to read the gesture as a pull or a scroll.
		touch(v, MotionEvent.ACTION_DOWN, from);
		drag(v, from, to);
		touch(v, MotionEvent.ACTION_UP, to);
	}

	/** The row of the RSS list showing the title. */
	private static View row(ListView list, String title) {
		// Only the rows currently laid out are searched; a title scrolled out of view raises
		// AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.rss_list_title);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(title + " is not shown");
	}

	private static void tap(ListView list, String title) {
		View row = row(list, title);
		// Turns the row into its adapter position, which counts the header, so the click reaches
		// the item's listener.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private static void tap(ViewGroup flow, View cover) {
		// Taps the flow at the cover's horizontal centre and the flow's vertical middle, with a
		// down followed at once by an up.
		int x = (cover.getLeft() + cover.getRight()) / 2;
		long t = SystemClock.uptimeMillis();
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, flow.getHeight() / 2, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, flow.getHeight() / 2, 0));
	}

	private static int rowCount(ListView list) {
		// Two adapter entries are the list's header and footer rather than feed rows, so eight
		// feed items give 8.
		return list.getAdapter().getCount() - 2;
	}

	@Test
	public void htmlPageStoresItsDocumentAndLoadsThePage() throws Exception {
		String page = "{\"title\":\"<EN>Welcome<EN>|\",\"image\":{\"name\":\"header\",\"imageURL\":\"http://127.0.0.1:8080/header.png\"}}";
		// The document's default image address is swapped for the live server, so the header image
		// can be fetched from it.
		aveHtmlView html = screen(aveHtmlView.class, 101, page.replace("http://127.0.0.1:8080/", served.base));

		String files = MiraLioApplication.Miralio_Preferences_FilePath;
		String stored = new String(Files.readAllBytes(new File(files, "101.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(stored, stored.contains("Welcome"));
		assertTrue(new File(files, "header.png").isFile());
		assertTrue(served.requests().contains("GET /json/101"));
		WebView web = (WebView) html.findViewById(R.id.web_view);
		// The page is the bundled index.html, given the stored files' path, the document id and
		// the language as query parameters.
		assertEquals("file:///android_asset/html/index.html?filePath=../.." + files + "/&jsonData=101&lang=EN",
				shadowOf(web).getLastLoadedUrl());
		// what the page reads through its bridge
		assertTrue(((aveHtmlView) shadowOf(web).getJavascriptInterface("webConnector")).load().toString().contains("Welcome"));
	}

	@Test
	public void rssListShowsItemsRefreshesOnTopLoadsMoreAndOpensAnArticle() throws Exception {
		served.put("feed.xml", feed("Post 1", "Post 2", "Post 3", "Post 4", "Post 5", "Post 6", "Post 7", "Post 8"));
		aveRSSView rss = screen(aveRSSView.class, 102, doc(102));
		ListView list = (ListView) rss.findViewById(R.id.postListView);
		// The feed is read off the main thread, so the check waits until all eight rows are bound.
		Served.until(() -> rowCount(list) == 8);
		assertTrue(Served.text(rss).contains("Post 1\nPost 2\nPost 3\n"));
		Served.until(() -> ((ImageView) row(list, "Post 1").findViewById(R.id.rss_list_image)).getDrawable() != null);
		assertTrue(served.requests().contains("GET /news1.png"));

		tap(list, "Post 1");
		Intent article = Served.nextStarted();
		assertEquals(aveRSSContentView.class.getName(), article.getComponent().getClassName());
		assertEquals("Post 1", article.getStringExtra("title"));
		assertEquals("Body of Post 1", article.getStringExtra("desc"));
		assertEquals(served.base + "Post-1", article.getStringExtra("link"));

		served.put("feed.xml", feed("Post 0", "Post 1", "Post 2", "Post 3", "Post 4", "Post 5", "Post 6", "Post 7", "Post 8"));
		// Pulling down from the top refreshes the list; the new top item makes nine rows.
		swipe(list, 10, 600);
		Served.until(() -> rowCount(list) == 9);
		assertTrue(Served.text(rss).contains("Post 0\nPost 1\n"));

		// Page 2 repeats Post 8 and adds two new items.
		served.put("feed.xml", feed("Post 8", "Post 9", "Post 10")); // page 2 repeats the last one
		// The first upward swipe scrolls to the bottom and the second starts loading page 2, with
		// paged=2 in the query.
		swipe(list, 360, 10);
		swipe(list, 360, 10);
		// Nine rows plus Post 9 and Post 10 give 11, because the repeated Post 8 is not added
		// again.
		Served.until(() -> rowCount(list) == 11);
		assertTrue(served.requests().contains("GET /feed.xml?paged=2"));
		swipe(list, 360, 10);
		Served.until(() -> Served.text(rss).endsWith("Post 7\nPost 8\nPost 9\nPost 10\nLoad more\n"));
		// All rows name the same image, yet it is fetched only once.
		assertEquals(1, Collections.frequency(served.requests(), "GET /news1.png")); // the rows share the cached image
	}

	@Test
	public void rssArticleShowsTitleDateAndBodyAndMailsTheLink() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), aveRSSContentView.class);
		intent.putExtra("screenId", 102);
		intent.putExtra("position", 0);
		intent.putExtra("title", "Q&A <live>");
		intent.putExtra("desc", "<p>Body of the <b>first</b> post.</p>");
		intent.putExtra("pubdate", "Mon, 01 Jan 2024 10:00:00 +0000");
		intent.putExtra("link", "http://news.example/1");
		aveRSSContentView article = Served.open(intent);

		String page = shadowOf((WebView) article.findViewById(R.id.rss_webview)).getLastLoadDataWithBaseURL().data;
		// The title is HTML-escaped and then bolded.
		assertTrue(page, page.contains("<B>Q&amp;A &lt;live&gt;</B>"));
		assertTrue(page, page.contains(">Mon, 01 Jan 2024 10:00:00 +0000</span>"));
		// The body is inserted raw inside an extra <p>.
		assertTrue(page, page.contains("<p><p>Body of the <b>first</b> post.</p></p>"));

		LinearLayout bar = (LinearLayout) article.findViewById(R.id.linearbar);
		assertEquals(3, bar.getChildCount());
		// The third child of the bar shares the article, through a chooser wrapped around an
		// ACTION_SEND with the title as subject and the link as text.
		bar.getChildAt(2).performClick();
		Intent chooser = Served.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Q&A <live>", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://news.example/1", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void mp3PlayerListsPlaysPausesSkipsAndSeeks() throws Exception {
		JSONObject album = new JSONObject(doc(103));
		album.getJSONArray("tableItems").put(new JSONObject().put("title", "Episode 2").put("fileURL", served.base + "ep2.mp3"));
		// The durations are in milliseconds: 125000 shows as 00:02:05, and the second track's
		// 3725000 as 01:02:05.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.base + "ep1.mp3"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.base + "ep2.mp3"), new ShadowMediaPlayer.MediaInfo(3725000, 0));
		aveMP3View mp3 = screen(aveMP3View.class, 103, album.toString());
		assertTrue(Served.text(mp3).contains("Our weekly podcast"));
		assertTrue(Served.text(mp3).contains("Episode 1\nEpisode 2\n"));
		TextView total = (TextView) mp3.findViewById(R.id.mp3_total_time_text);
		TextView now = (TextView) mp3.findViewById(R.id.mp3_timer_text);
		ImageButton play = (ImageButton) mp3.findViewById(R.id.button_play);

		play.performClick();
		Served.until(() -> Served.text(mp3).contains("Now playing: Episode 1") && total.getText().toString().equals("00:02:05"));
		// The first player is kept so the check after the skips can see whether it was reused or
		// released.
		MediaPlayer first = aveMP3View.mPlayer;
		// The play button toggles: this click pauses and shows the play icon, the next resumes and
		// shows pause.
		play.performClick();
		assertFalse(aveMP3View.mPlayer.isPlaying());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(aveMP3View.mPlayer.isPlaying());
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		mp3.findViewById(R.id.button_forward).performClick();
		Served.until(() -> Served.text(mp3).contains("Now playing: Episode 2") && total.getText().toString().equals("01:02:05"));
		// Forward from the last track wraps to the first.
		mp3.findViewById(R.id.button_forward).performClick();
		Served.until(() -> Served.text(mp3).contains("Now playing: Episode 1") && aveMP3View.mPlayer.isPlaying());
		// Previous from the first track wraps to the last.
		mp3.findViewById(R.id.button_previous).performClick();
		Served.until(() -> Served.text(mp3).contains("Now playing: Episode 2") && aveMP3View.mPlayer.isPlaying());
		// After the skips, the first player is either still the one in use or has been released
		// (state END).
		assertTrue(first == aveMP3View.mPlayer || shadowOf(first).getState() == ShadowMediaPlayer.State.END);

		SeekBar seek = (SeekBar) mp3.findViewById(R.id.seek_bar);
		// The seek bar's maximum becomes the track length in milliseconds.
		Served.until(() -> seek.getMax() == 3725000);
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, seek.getWidth() / 2, 5, 0));
		int p = seek.getProgress();
		// A tap at mid-width should land near half of 3725000, which is 1862500; the bounds allow
		// for the thumb and padding.
		assertTrue(p > 1000000 && p < 2700000);
		// Formats hours, minutes and seconds from milliseconds; for example, 1862500 gives
		// 00:31:02.
		String at = String.format("%02d:%02d:%02d", p / 3600000, p % 3600000 / 60000, p % 60000 / 1000);
		Served.until(() -> now.getText().toString().equals(at));

		album.put("tableItems", new JSONArray());
		// With no tracks, pressing play shows the empty-list toast instead of playing.
		aveMP3View empty = screen(aveMP3View.class, 103, album.toString());
		empty.findViewById(R.id.button_play).performClick();
		assertEquals(empty.getString(R.string.empty_mp3_list), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void youtubeRowsShowThumbnailTitleDurationAndATapOpensTheVideo() throws Exception {
		aveYoutubeView videos = screen(aveYoutubeView.class, 104, doc(104));
		ListView list = (ListView) videos.findViewById(R.id.video_list);
		// The first row's thumbnail arrives asynchronously, so the check waits for its drawable.
		Served.until(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.list_image)).getDrawable() != null);
		((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged(); // the rows are bound again
		// The rows are bound again, and after settling, a 300 ms sleep and settling once more, a
		// second download would already be logged if binding had fetched the thumbnail anew.
		Served.until(() -> true);
		Thread.sleep(300);
		Served.until(() -> true);
		assertEquals(1, Collections.frequency(served.requests(), "GET /thumb1.png"));
		// Only the title and the duration show, with no subtitle.
		assertTrue(Served.text(videos).endsWith("Welcome\n2:05\n")); // the subtitle is hidden beside a small thumbnail

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent play = Served.nextStarted();
		// Tapping a row starts the player with the video's watch URL as web_url, which the video
		// screen then loads.
		assertEquals("https://www.youtube.com/watch?v=exampleid01", play.getStringExtra("web_url"));
		VideoActivity video = Served.open(play);
		assertEquals("https://www.youtube.com/watch?v=exampleid01",
				shadowOf((WebView) video.findViewById(R.id.video_view)).getLastLoadedUrl());
	}

	@Test
	public void mapPinsTheFlagsAndCentresTheCamera() throws Exception {
		aveMapView screen = screen(aveMapView.class, 105, doc(105));
		GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1, map.getMarkers().size());
		MarkerOptions office = map.getMarkers().get(0);
		assertEquals("Office", office.getTitle());
		assertEquals("Main entrance", office.getSnippet());
		assertEquals(41.0082, office.getPosition().latitude, 1e-4);
		assertEquals(28.9784, office.getPosition().longitude, 1e-4);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertTrue(map.isMyLocationEnabled());
		assertEquals(41.0082, map.getCameraTarget().latitude, 1e-4);
		// The camera is centred on the one marker at zoom 16.
		assertEquals(16f, map.getCameraZoom(), 0);

		// The stubbed Play services report status 2, and finally puts SUCCESS back so other tests
		// still get a map.
		GooglePlayServicesUtil.availability = 2; // Play services need an update
		try {
			screen(aveMapView.class, 105, doc(105));
		} finally {
			GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The screen shows the error dialog instead of the map.
		assertEquals("Google Play services error 2\nOK\n", Served.dialogText());
	}

	@Test
	public void coverFlowShowsTheCoversAndATapOnALinkedCoverOpensItsScreen() throws Exception {
		// Runs FileDownloader.getJSONImages on the document first, because the drawable checks
		// below need the cover images.
		new FileDownloader().getJSONImages(new JSONObject(doc(108)));
		aveCoverView covers = screen(aveCoverView.class, 108, doc(108));
		ViewGroup flow = (ViewGroup) covers.findViewById(R.id.coverflow);
		assertEquals(2, flow.getChildCount());
		assertNotNull(((ImageView) flow.getChildAt(0)).getDrawable());
		assertNotNull(((ImageView) flow.getChildAt(1)).getDrawable());

		tap(flow, flow.getChildAt(0));
		Intent opened = Served.nextStarted();
		assertEquals(aveHtmlView.class.getName(), opened.getComponent().getClassName());
		assertEquals(101, opened.getIntExtra("screenId", 0));
		// The first cover links to screen 101, which opens as an HTML screen with that screen's
		// stored document passed in jObj.
		assertTrue(opened.getStringExtra("jObj").contains("About us"));

		tap(flow, flow.getChildAt(1)); // a cover without a link
		// The wait leaves time for any background lookup before the checks show that neither an
		// activity nor a /json/-1 request followed.
		Thread.sleep(500);
		Served.until(() -> true);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(served.requests().toString().contains("/json/-1"));
	}

	@Test
	public void galleryShowsTheImagesAndATapOpensThePagerAtThatImage() throws Exception {
		avePhotoGalleryView gallery = screen(avePhotoGalleryView.class, 109, doc(109));
		GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid_view);
		Served.until(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(0)).getDrawable() != null
				&& ((ImageView) grid.getChildAt(1)).getDrawable() != null && served.requests().contains("GET /photo2.png"));
		assertTrue(served.requests().contains("GET /photo1.png"));

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent intent = Served.nextStarted();
		// The pager gets every image URL and the tapped position, and it opens at that position.
		assertEquals(1, intent.getIntExtra(Constants.Extra.IMAGE_POSITION, -1));
		String[] images = intent.getStringArrayExtra(Constants.Extra.IMAGES);
		assertEquals(served.base + "photo2.png", images[1]);
		ImagePagerActivity pager = Served.open(intent);
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());

		// A document with no items gives an empty grid.
		GridView none = (GridView) screen(avePhotoGalleryView.class, 109, "{}").findViewById(R.id.gallery_grid_view);
		assertEquals(0, none.getChildCount());
	}

	@Test
	public void mp3TapsWhileATrackLoadsAreLeftOut() throws Exception {
		JSONObject album = new JSONObject(doc(103));
		album.getJSONArray("tableItems").put(new JSONObject().put("title", "Episode 2").put("fileURL", served.base + "ep2.mp3"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.base + "ep1.mp3"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.base + "ep2.mp3"), new ShadowMediaPlayer.MediaInfo(3725000, 0));
		aveMP3View mp3 = screen(aveMP3View.class, 103, album.toString());
		ListView list = (ListView) mp3.findViewById(R.id.mp3_list);
		// While the lock is held, the tap on track 2 comes before track 1 has finished loading.
		synchronized (mp3.findViewById(R.id.seek_bar)) { // the loading thread waits at the seek bar
			list.performItemClick(list.getChildAt(0), 0, 0);
			Served.until(() -> Served.text(mp3).contains("Now playing: Episode 1"));
			list.performItemClick(list.getChildAt(1), 1, 1);
		}
		// Once the lock is released and loading ends, the progress dialog closes; the early tap on
		// track 2 was dropped, so track 1 is still playing.
		Served.until(() -> !mp3.progressDialog.isShowing());
		assertTrue(Served.text(mp3).contains("Now playing: Episode 1") && aveMP3View.mPlayer.isPlaying());

		// A tap made after loading has finished switches tracks as usual.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Served.until(() -> Served.text(mp3).contains("Now playing: Episode 2") && aveMP3View.mPlayer.isPlaying());
	}

	@Test
	public void mp3OfflineShowsTheTrackStillPlayingAndItsClockStopsWithTheScreen() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.base + "ep1.mp3"), new ShadowMediaPlayer.MediaInfo(125000, 0));
		// A track is already playing in the shared player before the screen opens, and the network
		// is then cut.
		aveMP3View.mPlayer.setDataSource(served.base + "ep1.mp3");
		aveMP3View.mPlayer.prepare();
		aveMP3View.mPlayer.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent i = new Intent(app, aveMP3View.class).putExtra("screenId", 103).putExtra("jObj", doc(103));
		ActivityController<aveMP3View> screen = Robolectric.buildActivity(aveMP3View.class, i).setup();
		TextView total = (TextView) screen.get().findViewById(R.id.mp3_total_time_text);
		// Though offline, the screen shows the length of the track already playing.
		Served.until(() -> total.getText().toString().equals("00:02:05"));

		// The screen is taken through pause, stop and destroy.
		screen.pause().stop().destroy();
		Served.until(() -> true);
		total.setText("");
		// After the field is cleared, the wait of over a second lets any clock still running write
		// to it; the field staying empty shows the clock stopped with the screen.
		Thread.sleep(1200);
		Served.until(() -> true);
		assertEquals("", total.getText().toString());
	}

	@Test
	public void weatherAndHotelScreensShowUnderConstruction() throws Exception {
		for (Class<? extends Activity> c : new Class[] {aveWeatherView.class, aveHotelTaskView.class, aveHotelInsideReservationView.class}) {
			Activity a = screen(c, 110, "{}");
			ImageView shown = (ImageView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
			// All three screens show the under-construction image as the first child of the
			// content view, whatever the document holds.
			assertEquals(c.getSimpleName(), R.drawable.under_construction, shadowOf(shown.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void rssTakesItsFieldsFromTheFeedAndSkipsItemsAlreadyListed() throws Exception {
		// This item has both a description and content:encoded; the article uses the
		// content:encoded body with its CDATA unwrapped, and the &amp; in the title is decoded.
		String fish = "<item><title>Fish &amp; Chips</title><link>http://news.example/a</link><pubDate>Mon, 01 Jan 2024</pubDate>"
				+ "<description>Short</description><content:encoded><![CDATA[<p>Long</p>]]></content:encoded>"
				+ "<url>http://127.0.0.1:8080/news1.png</url></item>";
		// An item without a url or pubDate, so its row hides the image.
		String plain = "<item><title>No picture</title><content:encoded>Body B</content:encoded></item>";
		String head = "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Channel</title>";
		served.put("feed.xml", head + fish + plain + "</channel></rss>");
		aveRSSView rss = screen(aveRSSView.class, 102, doc(102));
		ListView list = (ListView) rss.findViewById(R.id.postListView);
		Served.until(() -> rowCount(list) == 2 && ((ImageView) row(list, "Fish & Chips").findViewById(R.id.rss_list_image)).getDrawable() != null);
		// The channel's own title is never listed as a row.
		assertFalse(Served.text(rss).contains("Channel"));
		assertEquals(View.GONE, row(list, "No picture").findViewById(R.id.rss_list_image).getVisibility());
		tap(list, "Fish & Chips");
		Intent article = Served.nextStarted();
		assertEquals("<p>Long</p>", article.getStringExtra("desc"));
		assertEquals("Mon, 01 Jan 2024", article.getStringExtra("pubdate"));
		assertEquals("http://news.example/a", article.getStringExtra("link"));

		// The refreshed feed adds Fresh on top and repeats the other two, giving three rows rather
		// than five.
		served.put("feed.xml", head + "<item><title>Fresh</title><content:encoded>C</content:encoded></item>" + fish + plain + "</channel></rss>");
		swipe(list, 10, 600);
		Served.until(() -> rowCount(list) == 3);
		Served.until(() -> Served.text(rss).contains("Fresh\nFish & Chips\nNo picture\nLoad more"));
	}

	@Test
	public void youtubeDurationsReadAsMinutesAndSecondsAndTallRowsShowTheSubtitle() throws Exception {
		JSONObject channel = new JSONObject(doc(104)).put("tableRowHeight", "null");
		JSONArray items = new JSONArray();
		// Durations in seconds read as minutes:seconds, and minutes do not roll into hours: 599
		// gives 9:59 and 3600 gives 60:00.
		for (String d : new String[] {"0", "9", "60", "599", "3600"}) {
			items.put(new JSONObject().put("youtubeURL", "u").put("title", "T" + d).put("subtitle", "S").put("duration", d).put("thumb", "t"));
		}
		aveYoutubeView videos = screen(aveYoutubeView.class, 104, channel.put("tableItems", items).toString());
		assertTrue(Served.text(videos).endsWith("T0\n0:00\nT9\n0:09\nT60\n1:00\nT599\n9:59\nT3600\n60:00\n"));

		// At a row height of 400 the subtitle "S" is shown between the title and the duration.
		channel.put("tableRowHeight", "400").put("tableItems", new JSONArray().put(items.get(0)));
		assertTrue(Served.text(screen(aveYoutubeView.class, 104, channel.toString())).endsWith("T0\nS\n0:00\n"));
	}

	@Test
	public void rssListHeaderAndFooterFollowThePullAndTheLoading() throws Exception {
		served.put("feed.xml", feed("Post 1", "Post 2", "Post 3", "Post 4", "Post 5", "Post 6", "Post 7", "Post 8"));
		aveRSSView rss = screen(aveRSSView.class, 102, doc(102));
		ListView list = (ListView) rss.findViewById(R.id.postListView);
		TextView tips = (TextView) rss.findViewById(R.id.head_tipsTextView);
		TextView footer = (TextView) rss.findViewById(R.id.footer_tipsTextView);
		Served.until(() -> rowCount(list) == 8);
		// At rest, the header shows the pull hint and a "Last updated: " line.
		assertEquals("Pull to refresh", tips.getText().toString());
		assertTrue(((TextView) rss.findViewById(R.id.head_lastUpdatedDateTextView)).getText().toString().startsWith("Last updated: "));

		touch(list, MotionEvent.ACTION_DOWN, 10);
		drag(list, 10, 600);
		// Pulled far enough, the header offers to refresh on release.
		assertEquals("Release to refresh", tips.getText().toString());
		drag(list, 600, 200);
		// Pulled back above the threshold, the header returns to the pull hint.
		assertEquals("Pull to refresh", tips.getText().toString());
		touch(list, MotionEvent.ACTION_UP, 200); // let go too early: no refresh
		Served.until(() -> true);
		// Only the first load's request is logged; letting go early fetched nothing.
		assertEquals(1, served.requests().stream().filter(r -> r.equals("GET /feed.xml")).count());

		swipe(list, 10, 600);
		// A full pull shows Refreshing at once, then goes back to the pull hint when the second
		// fetch ends.
		assertEquals("Refreshing", tips.getText().toString());
		Served.until(() -> tips.getText().toString().equals("Pull to refresh"));
		assertEquals(2, served.requests().stream().filter(r -> r.equals("GET /feed.xml")).count());

		// With the feed file gone, page 2 cannot be loaded; the footer shows Loading and then Load
		// more, and the eight rows stay.
		new File(served.folder, "feed.xml").delete(); // the next page cannot be had
		swipe(list, 360, 10);
		swipe(list, 360, 10);
		assertEquals("Loading", footer.getText().toString());
		Served.until(() -> footer.getText().toString().equals("Load more"));
		assertTrue(served.requests().contains("GET /feed.xml?paged=2"));
		assertEquals(8, rowCount(list));
	}
}
