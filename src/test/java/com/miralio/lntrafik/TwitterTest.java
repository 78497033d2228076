/*
 * Robolectric tests for the tweet screen and the Twitter sign-in. Each test opens aveTweetView
 * with a JSON screen description whose image URLs point at a fresh `Served` test server. It then
 * drives the options menu, list taps, confirmation dialogs and the sign-in WebView, and checks
 * toasts, the progress dialog, the stored AccessToken and the requests the server recorded. Static
 * settings changed by a test (`MiraLio_Stage`, the REST URL) are put back in a `finally` block or
 * in `stop()`, so later tests see the defaults. `held()` supplies a second server that answers
 * nothing until the shared gate opens.
 */
package com.miralio.lntrafik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miralio.lntrafik.activities.AuthorizationActivity;
import com.miralio.lntrafik.activities.aveTweetView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.auth.AccessToken;

/** The tweet screen (aveTweetView), following and retweeting, and the Twitter sign-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	private static final String SCREEN = "{\"userName\": \"exampleaccount\", \"tweetCount\": \"10\","
			+ " \"backgroundImageName\": {\"name\": \"background\", \"imageURL\": \"http://127.0.0.1:8080/background.png\"},"
			+ " \"tableCellBackground\": {\"name\": \"cell\", \"imageURL\": \"http://127.0.0.1:8080/cell.png\"},"
			+ " \"tableFontName\": \"Helvetica\", \"tableFontSize\": \"14\","
			+ " \"tableTextColor\": {\"red\": 34, \"green\": 34, \"blue\": 34, \"alpha\": 255}, \"tableRowHeight\": \"null\"}";

	/**
	 * A new instance is made for every test in `serve()`, so each test sees only its own requests.
	 */
	private Served served;
	private Context context;

	@Before
	public void serve() throws Exception {
		served = new Served();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() throws Exception {
		served.stop();
		// `slowSocket` is set only by `held()`. Closing it makes the held thread's `accept` throw,
		// and that thread then returns.
		if (slowSocket != null) {
			slowSocket.close();
		}
		// `MiraLio_Stage` is static and the stage test sets it to true, so it is reset here or
		// later tests would run in stage mode.
		MiraLioApplication.MiraLio_Stage = false;
	}

	@Test
	public void timelineShowsTheTweetsWithLinksAndTheAvatar() throws Exception {
		ListView list = (ListView) open(SCREEN).get().findViewById(R.id.twitter_list);

		// Two rows are expected, one for each tweet served for exampleaccount.
		assertEquals(2, list.getChildCount());
		TextView first = (TextView) list.getChildAt(0).findViewById(R.id.tweet);
		String link = served.base + "feed.xml";
		assertEquals("Hello from us " + link, first.getText().toString());
		Spanned shown = (Spanned) first.getText();
		// The link at the end of the first tweet must become a URLSpan with the same URL, and the
		// text must carry exactly one StyleSpan.
		assertEquals(link, shown.getSpans(0, shown.length(), URLSpan.class)[0].getURL());
		assertEquals(1, shown.getSpans(0, shown.length(), StyleSpan.class).length);
		assertEquals("Our new podcast episode is out",
				((TextView) list.getChildAt(1).findViewById(R.id.tweet)).getText().toString());
		// The avatars arrive after the list is shown, so the test waits for the second row's
		// bitmap before checking both widths.
		Served.until(() -> ((BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.avatar_image)).getDrawable()).getBitmap() != null);
		for (int i = 0; i < 2; i++) {
			ImageView avatar = (ImageView) list.getChildAt(i).findViewById(R.id.avatar_image);
			assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		}
		// Only one avatar GET is recorded, yet both rows show a 16-pixel bitmap. The tweets
		// request carries the default account name.
		assertEquals("[GET /tweets?userName=exampleaccount&tweetCount=10&accountName=maliunal@hotmail.com, GET /avatar.png]",
				served.requests().toString());
	}

	@Test
	public void followSignsInThenFollowsTheAccount() throws Exception {
		ActivityController<aveTweetView> screen = open(SCREEN);
		// No token is stored yet, so the first tap on Follow must start AuthorizationActivity
		// instead of asking to follow.
		tapFollow(screen.get());
		Intent signIn = Served.nextStarted();
		assertEquals(AuthorizationActivity.class.getName(), signIn.getComponent().getClassName());
		// Pausing and stopping the tweet screen mimics leaving it for the sign-in activity.
		screen.pause().stop();

		AuthorizationActivity authorization = Served.open(signIn);
		WebView web = (WebView) authorization.findViewById(R.id.authorization);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(served.base + "oauth/authorize?oauth_token="));
		// `redirectOf` asks the authorize page as the WebView would. The Location it returns is
		// the app callback carrying the verifier.
		String callback = redirectOf(page);
		assertTrue(callback, callback.startsWith(AuthorizationActivity.CALLBACK + "?"));
		// Returning true means the activity handled the callback itself, and it then finishes.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		assertTrue(authorization.isFinishing());
		AccessToken token = new MiraLioApplication().getUserToken();
		// The served token looks like digits followed by "-access", and its secret is the token
		// plus "-secret".
		assertTrue(token.getToken(), token.getToken().matches("\\d+-access"));
		assertEquals(token.getToken() + "-secret", token.getTokenSecret());

		// Restarting and resuming brings the tweet screen back. With a token now stored, the
		// second Follow tap shows the confirmation dialog instead.
		screen.restart().resume();
		Served.until(() -> true);
		tapFollow(screen.get());
		// `dialogText` joins the title, message and buttons, one per line.
		assertEquals("Follow\nDo you want to follow this account?\nOK\nCancel\n", Served.dialogText());
		answer(AlertDialog.BUTTON_POSITIVE);
		Served.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.follow_success), ShadowToast.getTextOfLatestToast());
		assertFalse(progress().isShowing());
		// The greedy `replaceAll` keeps only what follows the last "oauth_token=" or
		// "oauth_verifier=". For example, ".../authorize?oauth_token=abc" gives "abc", so the
		// access-token request must carry the same token and verifier the flow produced.
		assertTrue(served.requests().contains("POST /oauth/access_token oauth_token="
				+ page.replaceAll(".*oauth_token=", "") + " oauth_verifier=" + callback.replaceAll(".*oauth_verifier=", "")));
		// The timeline is fetched twice in this test: once when the screen is first opened and
		// once after it returns from sign-in.
		assertEquals(2, Collections.frequency(served.requests(),
				"GET /tweets?userName=exampleaccount&tweetCount=10&accountName=maliunal@hotmail.com"));
		assertEquals("POST /twitter/1.1/friendships/create.json screen_name=exampleaccount", last());
	}

	@Test
	public void tapOnATweetRetweetsIt() throws Exception {
		// A token is stored beforehand, so the tap goes straight to the retweet dialog with no
		// sign-in.
		new MiraLioApplication().setUserToken(new AccessToken("7-access", "7-access-secret"));
		ListView list = (ListView) open(SCREEN).get().findViewById(R.id.twitter_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("Retweet\nDo you want to retweet this tweet?\nOK\nCancel\n", Served.dialogText());
		answer(AlertDialog.BUTTON_POSITIVE);
		Served.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.retweet_success), ShadowToast.getTextOfLatestToast());
		assertEquals("POST /twitter/1.1/statuses/retweet/1000000000000000002.json id=1000000000000000002", last());
	}

	@Test
	public void offlineTheScreenToastsAndCloses() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen treat itself as offline. It toasts and finishes
		// before making any request.
		shadowOf(manager).setActiveNetworkInfo(null);
		aveTweetView screen = open(SCREEN).get();
		assertEquals(context.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertTrue(served.requests().isEmpty());
	}

	@Test
	public void tweetsThatCannotBeHadLeaveAnEmptyListAndTheConnectionToast() throws Exception {
		// "nobody" is an account the test server has no tweets for, so the fetch fails. The screen
		// stays open with an empty list.
		aveTweetView screen = open(SCREEN.replace("exampleaccount", "nobody")).get();
		assertEquals(context.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) screen.findViewById(R.id.twitter_list)).getChildCount());
		assertFalse(screen.isFinishing());
		assertFalse(progress().isShowing());
	}

	@Test
	public void stageModeAsksForTheUserAccountAndFetchesMissingBackgrounds() throws Exception {
		MiraLioApplication.MiraLio_Stage = true;
		// In stage mode the stored username is sent as `accountName` in place of the default.
		new MiraLioApplication().setUsername("1234");
		// Row height 60 replaces "null", so each row must get a minimum height of 60.
		ListView list = (ListView) open(SCREEN.replace("\"null\"", "\"60\"")).get().findViewById(R.id.twitter_list);
		assertTrue(served.requests().contains("GET /tweets?userName=exampleaccount&tweetCount=10&accountName=1234"));
		assertTrue(served.requests().contains("GET /background.png"));
		assertTrue(served.requests().contains("GET /cell.png"));
		// The cell background must be fetched and also saved under the preferences path.
		assertTrue(new File(MiraLioApplication.Miralio_Preferences_FilePath, "cell.png").isFile());
		assertTrue(list.getChildAt(0).getBackground() instanceof BitmapDrawable);
		assertEquals(60, list.getChildAt(0).getMinimumHeight());
	}

	@Test
	public void signInThatFailsToastsClosesAndStoresNoToken() throws Exception {
		Intent signIn = new Intent(context, AuthorizationActivity.class);
		// Pointing the app at a closed port makes the token request fail. The `finally` block
		// restores the served base even if the assertion throws.
		MiraLioApplication.pointAt(closedPort());
		try {
			assertTrue(Served.open(signIn).isFinishing());
		} finally {
			MiraLioApplication.pointAt(served.base);
		}
		assertEquals(context.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		AuthorizationActivity authorization = Served.open(signIn);
		WebView web = (WebView) authorization.findViewById(R.id.authorization);
		// A server URL that is not the callback is left to the WebView (false), and the activity
		// stays open.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, served.base + "oauth/authorize?step=2"));
		assertFalse(authorization.isFinishing());
		// the reader refuses: the callback comes back without a verifier
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AuthorizationActivity.CALLBACK + "?denied=x");
		assertTrue(authorization.isFinishing());
		assertEquals(context.getString(R.string.please_check_your_internet_connection), ShadowToast.getTextOfLatestToast());
		// A callback without a verifier must leave no token stored.
		assertNull(new MiraLioApplication().getUserToken());
	}

	@Test
	public void declinedOrFailedRetweetsShowNoSuccess() throws Exception {
		new MiraLioApplication().setUserToken(new AccessToken("7-access", "7-access-secret"));
		ListView list = (ListView) open(SCREEN).get().findViewById(R.id.twitter_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Declining the dialog must not leave a progress dialog showing.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(progress().isShowing());

		// The REST URL now points at a closed port, so the confirmed retweet POST cannot connect
		// and ends in the failed toast.
		MiraLioApplication.TWITTER_REST_URL = closedPort();
		try {
			list.performItemClick(list.getChildAt(0), 0, 0);
			answer(AlertDialog.BUTTON_POSITIVE);
		} finally {
			MiraLioApplication.pointAt(served.base);
		}
		Served.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(progress().isShowing());
		// The failed retweet must not be the last request the test server recorded.
		assertFalse(last().contains("retweet"));
	}

	@Test
	public void theScreenStaysFreeWhileTheAvatarFollowAndRetweetWaitForTheServer() throws Exception {
		byte[] png = Files.readAllBytes(new File("stubs/content/avatar.png").toPath());
		String slow = held(png);
		String tweets = new String(Files.readAllBytes(new File(served.folder, "tweets_exampleaccount.json").toPath()), "UTF-8");
		// The tweets file is rewritten so the avatar URL points at the held server. The REST URL
		// also goes there, so the avatar GET and both POSTs wait on the gate.
		served.put("tweets_exampleaccount.json", tweets.replace(served.base + "avatar.png", slow + "avatar.png"));
		new MiraLioApplication().setUserToken(new AccessToken("7-access", "7-access-secret"));
		MiraLioApplication.TWITTER_REST_URL = slow;
		aveTweetView screen = open(SCREEN).get();
		ListView list = (ListView) screen.findViewById(R.id.twitter_list);
		assertEquals(2, list.getChildCount());
		tapFollow(screen);
		answer(AlertDialog.BUTTON_POSITIVE);
		list.performItemClick(list.getChildAt(1), 1, 1);
		answer(AlertDialog.BUTTON_POSITIVE);
		// No request has been answered, yet both dialogs were shown and confirmed, so the UI
		// thread was not blocked by the network.
		assertEquals(0, answered.get()); // the server has answered nothing yet
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(progress().isShowing());

		gate.countDown(); // the avatar comes, follow and retweet are refused
		// Once the gate opens, both POSTs get 503, which gives two failure toasts.
		Served.until(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(16, ((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.avatar_image)).getDrawable()).getBitmap().getWidth());
		assertEquals(context.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(progress().isShowing());
	}

	/**
	 * One `countDown` releases every waiting request. Tests that never open the gate still finish,
	 * because each wait gives up after 5 seconds.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private final AtomicInteger answered = new AtomicInteger();
	private ServerSocket slowSocket;

	/** A server that holds each request until the gate opens (5 s at most): a GET gets the image, a POST 503. */
	private String held(byte[] image) throws Exception {
		// Port 0 picks a free port on loopback, with a backlog of 5. Connections are handled one
		// at a time, so while the first waits on the gate the others queue unanswered.
		ServerSocket socket = slowSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					String request = in.readLine();
					// Header lines are skipped up to the blank line; a POST body is never read.
					while (!in.readLine().isEmpty()) {
					}
					gate.await(5, TimeUnit.SECONDS);
					answered.incrementAndGet();
					OutputStream out = s.getOutputStream();
					boolean get = request.startsWith("GET");
					// A GET gets 200 with the image, and anything else gets 503 with an empty
					// body. "Connection: close" and Content-Length tell the client where the
					// response ends.
					out.write(((get ? "HTTP/1.1 200 OK" : "HTTP/1.1 503 Busy") + "\r\nConnection: close\r\nContent-Length: "
							+ (get ? image.length : 0) + "\r\n\r\n").getBytes("UTF-8"));
					out.write(get ? image : new byte[0]);
					out.flush();
				} catch (Exception e) {
					return;
				}
			}
		});
		// A daemon thread does not keep the test JVM alive if its loop never returns.
		t.setDaemon(true);
		t.start();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	private ActivityController<aveTweetView> open(String screen) throws Exception {
		Intent intent = new Intent(context, aveTweetView.class).putExtra("screenId", 107).putExtra("jObj",
				screen.replace("http://127.0.0.1:8080/", served.base));
		// `setup()` takes the activity through create, start and resume.
		ActivityController<aveTweetView> controller = Robolectric.buildActivity(aveTweetView.class, intent).setup();
		Served.until(() -> true);
		return controller;
	}

	private static void tapFollow(aveTweetView screen) {
		// Runs the options-menu Follow item. The assertion fails if the menu did not handle
		// R.id.follow.
		assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.follow, 0));
	}

	private static void answer(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Served.until(() -> true);
	}

	private static ProgressDialog progress() {
		// Returns the first ProgressDialog ever shown, so even a test asserting "not showing"
		// needs one to have been shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				return (ProgressDialog) d;
			}
		}
		throw new AssertionError("no progress dialog");
	}

	private String last() {
		// Throws IndexOutOfBoundsException when no request was recorded.
		return served.requests().get(served.requests().size() - 1);
	}

	private static String closedPort() throws Exception {
		// The port is bound and then closed at once, so connecting to it is normally refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** Asks the authorize page as the WebView would and returns where it sends the reader. */
	private static String redirectOf(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		c.setInstanceFollowRedirects(false);
		assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, c.getResponseCode());
		return c.getHeaderField("Location");
	}
}
