/*
 * Robolectric tests that start activity m, and through it f and y, then check rows, pictures,
 * toasts and started intents. The server is either the local HTTPS one from youtube.Server,
 * absent, or cut off by a test with no active network. Most tests go through launch(), which polls
 * the main looper until the pictures leave two fixed colours; two tests use open() to turn a row
 * click into a built f. After each test, stop() destroys the activity held in the static main and
 * stops any server the test started.
 */
package android.support.v4.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class mTest {

	/**
	 * Instance field, and JUnit makes a new instance per test, so it is null unless this test
	 * started a server; serverUnreachable relies on that.
	 */
	HttpsServer server;
	/**
	 * Static so the static launch() can store the controller for stop() to destroy.
	 */
	static ActivityController<m> main;

	// m keeps its pictures in static fields until it is destroyed
	@After
	public void stop() {
		// Skips a second destroy when the test already destroyed m, as exitWhileLoading does.
		if (!main.get().isDestroyed()) main.destroy();
		if (server != null) server.stop(0);
	}

	// UTILS
	static int color(View v) {
		// Reads the top-left pixel; throws ClassCastException unless the view is an ImageView
		// holding a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(0, 0);
	}

	static boolean loaded(View v) {
		// Any other top-left colour counts as loaded.
		return color(v) != 0xff101010 && color(v) != 0xff808080;
	}

	// launches m and runs its main looper until the screen has loaded its background, and its rows with their pictures or a message
	static m launch() throws InterruptedException {
		// setup() takes m through create, start, postCreate, resume and visible before polling
		// begins.
		main = Robolectric.buildActivity(m.class).setup();
		m a = main.get();
		ViewGroup list = a.findViewById(R.id.list);
		// At most 200 rounds with a 50 ms sleep each, about 10 s; on timeout it still returns, and
		// the test's asserts decide.
		for (int t=0; t<200; t++) {
			// Runs every task posted to the main looper so far; background threads need the sleep
			// below to post theirs.
			shadowOf(Looper.getMainLooper()).idle();
			// bg is always waited on, but imgMain and thumbnails only once rows exist, so an empty
			// list is done as soon as a.pd is hidden and bg is loaded.
			boolean done = !a.pd.isShowing() && loaded(a.findViewById(R.id.bg));
			if (list.getChildCount() > 0) done &= loaded(a.findViewById(R.id.imgMain));
			// ANDed over every row, so one thumbnail still in either fixed colour keeps the loop
			// going.
			for (int i=0; i<list.getChildCount(); i++) done &= loaded(list.getChildAt(i).findViewById(R.id.thumbnail));
			if (done) break;
			Thread.sleep(50);
		}
		return a;
	}

	static String title(ViewGroup list, int i) {
		// getChildAt gives null for an index out of range, so a bad i throws NullPointerException
		// here.
		return ((TextView) list.getChildAt(i).findViewById(R.id.txt)).getText().toString();
	}

	f open(m a, int row) {
		((ViewGroup) a.findViewById(R.id.list)).getChildAt(row).performClick();
		// Robolectric only records the intent and starts nothing, so f is built by hand below;
		// with no started activity this line throws.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(f.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(f.class, i).setup().get();
	}

	// MAIN
	@Test
	public void listsPlaylist() throws Exception {
		server = youtube.Server.start();
		m a = launch();
		ViewGroup list = a.findViewById(R.id.list);
		// Titles and colours below must stay in step with the server's data.json and vi/ pictures.
		assertEquals(2, list.getChildCount());
		assertEquals("First video", title(list, 0));
		assertEquals("Second video", title(list, 1));
		assertEquals(0xffe08020, color(a.findViewById(R.id.imgMain)));
		assertEquals(0xff2080e0, color(list.getChildAt(0).findViewById(R.id.thumbnail)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lineBottom).getVisibility());
		// No toast was shown at all, so the latest toast text is null.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectivityManager report no connection; no server is
		// started either.
		shadowOf(cm).setActiveNetworkInfo(null);
		m a = launch();
		assertEquals(a.getString(R.string.error_inet), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.list)).getChildCount());
	}

	@Test
	public void serverUnreachable() throws Exception {
		// No server is started, so nothing answers and error_server is expected instead of
		// error_inet.
		m a = launch();
		assertEquals(a.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.list)).getChildCount());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lineBottom).getVisibility());
	}

	@Test
	public void keepsBackground() throws Exception {
		m a = launch();
		// -1 is only the default for a missing "bg" preference; a stored index 3, say, names the
		// asset bg3.jpg.
		int bg = PreferenceManager.getDefaultSharedPreferences(a).getInt("bg", -1);
		int asset = BitmapFactory.decodeStream(a.getAssets().open("bg" + bg + ".jpg")).getPixel(0, 0);
		assertEquals(asset, color(a.findViewById(R.id.bg)));
		// A second launch shares the same preferences, so the same index and picture must come
		// back.
		a = launch();
		assertEquals(bg, PreferenceManager.getDefaultSharedPreferences(a).getInt("bg", -1));
		assertEquals(asset, color(a.findViewById(R.id.bg)));
	}

	// FULL
	@Test
	public void rowOpensFull() throws Exception {
		server = youtube.Server.start();
		m a = launch();
		f b = open(a, 1);
		assertEquals("Second video", ((TextView) b.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("The second video of the playlist.", ((TextView) b.findViewById(R.id.txtText)).getText().toString());
		assertEquals(0xff20c040, color(b.findViewById(R.id.imgFull)));
		// f must show the same background as m, compared by top-left pixel.
		assertEquals(color(a.findViewById(R.id.bg)), color(b.findViewById(R.id.bg)));
	}

	// VIDEO
	@Test
	public void videoOpensPlayer() throws Exception {
		server = youtube.Server.start();
		f b = open(launch(), 0);
		b.findViewById(R.id.btnVideo).performClick();
		// Plain startActivity here, unlike the row click, which starts f for a result.
		Intent i = shadowOf(b).getNextStartedActivity();
		y c = Robolectric.buildActivity(y.class, i).setup().get();
		// y sets the WebView itself as its content, so it is the only child of
		// android.R.id.content.
		WebView web = (WebView) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The shadow records the URL instead of fetching it.
		assertEquals("https://www.youtube.com/embed/vidA", shadowOf(web).getLastLoadedUrl());
	}

	// BACK
	@Test
	public void backTwiceExits() throws Exception {
		m a = launch();
		a.onBackPressed();
		assertEquals(a.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		// After 1.5 s of looper time the first press no longer counts, so the test expects the
		// next press to re-arm and only the third to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	// leaving m while the rows' pictures still load
	@Test
	public void exitWhileLoading() throws Exception {
		server = youtube.Server.start();
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTasks go into tasks instead of running, so the test picks when each runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		main = Robolectric.buildActivity(m.class).setup();
		m a = main.get();
		while (((ViewGroup) a.findViewById(R.id.list)).getChildCount() == 0) {
			// Runs queued tasks oldest first, idling after each; remove(0) throws if the queue
			// empties before rows appear.
			tasks.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly two tasks must still be waiting when the rows appear.
		assertEquals(2, tasks.size());
		a.onBackPressed();
		// Two presses with no looper time between them, so the second falls inside the first's
		// window.
		a.onBackPressed();
		main.destroy();
		// The held tasks run only after destroy; the test passes if none throws.
		for (Runnable t : tasks) t.run();
	}

}
