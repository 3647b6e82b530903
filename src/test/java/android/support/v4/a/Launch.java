package android.support.v4.a;

import android.view.ViewGroup;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// The README's start: the stand-in API of stubs/, then the launcher activity m; prints what its screen shows.
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void main() throws Exception {
		HttpsServer server = youtube.Server.start();
		m a = mTest.launch();
		ViewGroup list = a.findViewById(R.id.list);
		for (int i=0; i<list.getChildCount(); i++) System.out.println(mTest.title(list, i));
		// With no rows the load failed, and the latest toast holds the error text, as offline and
		// serverUnreachable check.
		if (list.getChildCount() == 0) System.out.println(ShadowToast.getTextOfLatestToast());
		server.stop(0);
	}

}
