package com.miralio.lntrafik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: the content server of stubs/ on a free port, serving a copy of stubs/content whose
 * addresses are moved to that port, with the app pointed at it; and ways to run the app's threads.
 */
public final class Served {

	public final File folder;
	public final ContentServer server;
	public final String base;

	public Served() throws Exception {
		folder = Files.createTempDirectory("content").toFile();
		server = new ContentServer(folder);
		base = "http://127.0.0.1:" + server.start(0) + "/";
		for (File f : new File("stubs/content").listFiles()) {
			byte[] data = Files.readAllBytes(f.toPath());
			if (f.getName().matches(".*\\.(json|xml|properties)")) {
				put(f.getName(), new String(data, StandardCharsets.UTF_8));
			} else {
				Files.write(new File(folder, f.getName()).toPath(), data);
			}
		}
		MiraLioApplication.pointAt(base);
	}

	/** Writes a served file; addresses of the example folder point at this server. */
	public void put(String name, String text) throws Exception {
		Files.write(new File(folder, name).toPath(),
				text.replace("http://127.0.0.1:8080/", base).getBytes(StandardCharsets.UTF_8));
	}

	public List<String> requests() {
		return server.requests();
	}

	public void stop() {
		server.stop();
	}

	/** Runs the main looper, letting the app's own threads work, until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent nextStarted() throws InterruptedException {
		final Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The text of every TextView in the activity's window, one per line. */
	public static String text(Activity activity) {
		StringBuilder b = new StringBuilder();
		text(activity.getWindow().getDecorView(), b);
		return b.toString();
	}

	/** The text of the latest dialog shown. */
	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder b = new StringBuilder();
		text(d.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void text(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				text(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}
}
