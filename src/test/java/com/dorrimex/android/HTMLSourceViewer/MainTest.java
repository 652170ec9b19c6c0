/*
 * Runs Main under Robolectric against a local HTTP server and checks what the screen does.
 * Fetching an address shows the page source with links, and a failed fetch leaves the earlier text
 * in place. An address on the clipboard is loaded at start, and the options menu opens a browser,
 * shows asset dialogs or quits. Each test gets a fresh server from startServer and stopServer.
 * view types an address and clicks the button, then await runs the main looper until the
 * background fetch has posted its text.
 */
package com.dorrimex.android.HTMLSourceViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(MainTest.Host.class)
public class MainTest {

	// Loads org.apache.http from HttpClient alone, as Android loads it from one library; android-all
	// holds a few of its classes in older forms.
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Classes in this package are left to the parent class loader rather than
			// Robolectric's instrumenting loader, so only the HttpClient copies are seen.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	private HttpServer server;
	private String host;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free loopback port, so tests never clash over a fixed
		// port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Served with "\r\n" line ends; the text view shows each line ended by '\n'.
			byte[] body = page(exchange.getRequestURI().getPath()).replace("\n", "\r\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static String page(String path) {
		// The body holds an absolute link, so the shown text has at least one URL span; the path
		// makes each page's text distinct.
		return "<p>" + path + "</p>\n<a href=\"http://example.com/\">link</a>\n";
	}

	private static Main start() {
		// setup drives the activity through create, start and resume, so the menu and views are
		// ready.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static EditText field(Main main) {
		return (EditText) main.findViewById(R.id.EditText01);
	}

	private static TextView source(Main main) {
		return (TextView) main.findViewById(R.id.TextView01);
	}

	private static void view(Main main, String address) {
		field(main).setText(address);
		main.findViewById(R.id.btnSearch).performClick();
	}

	// The page is fetched off the main thread and shown through the main looper.
	private static void await(Main main, String text) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The loop tries up to 500 times with a 10 ms sleep, about 5 seconds in all, before the
		// final assert reports the mismatch.
		for (int i = 0; i < 500 && !text.equals(source(main).getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, source(main).getText().toString());
	}

	@Test
	public void startShowsEmptyFieldButtonAndText() {
		Main main = start();
		assertEquals("", field(main).getText().toString());
		assertTrue(main.findViewById(R.id.btnSearch).isShown());
		assertTrue(source(main).isShown());
	}

	@Test
	public void buttonHidesKeyboardAndShowsSourceWithLinks() throws Exception {
		Main main = start();
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(field(main), 0);
		view(main, "http://" + host + "/a");
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Right after the click the fetch has not yet posted, so the text is still empty.
		assertEquals("", source(main).getText().toString());
		await(main, page("/a"));
		assertTrue(source(main).getUrls().length > 0);

		view(main, host + "/b");
		assertEquals("http://" + host + "/b", field(main).getText().toString());
		await(main, page("/b"));
	}

	@Test
	public void failedFetchKeepsText() throws Exception {
		// On Android an exception that escapes any thread ends the app.
		Throwable[] escaped = new Throwable[1];
		// Records any exception that escapes a thread, so the test can assert that none did.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped[0] = e);
		Main main = start();
		view(main, "http://" + host + "/a");
		await(main, page("/a"));
		int closed;
		// The socket is closed on leaving the block, so connections to this port are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		view(main, "http://127.0.0.1:" + closed + "/b");
		view(main, "https://127.0.0.1:" + closed + "/c");
		assertEquals("https://127.0.0.1:" + closed + "/c", field(main).getText().toString());
		// An empty address must also fail without clearing the text.
		view(main, "");
		// Gives the failing background fetches time to finish before the text is checked.
		Thread.sleep(500);
		await(main, page("/a"));
		assertNull(escaped[0]);
		assertFalse(main.isFinishing());
	}

	@Test
	public void clipboardAddressLoadsAtStartOtherTextDoesNot() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("http://" + host + "/c");
		Main main = start();
		assertEquals("http://" + host + "/c", field(main).getText().toString());
		await(main, page("/c"));

		// An address without a scheme on the clipboard is not taken up at start.
		clipboard.setText(host + "/d");
		main = start();
		assertEquals("", field(main).getText().toString());
		assertEquals("", source(main).getText().toString());
	}

	private static Main select(int item) {
		Main main = start();
		// performIdentifierAction returns true only if some handler claimed the item.
		assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(item, 0));
		return main;
	}

	@Test
	public void openSendsFieldAsTypedToBrowser() {
		Main main = start();
		field(main).setText("example.com/x");
		assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.open, 0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("example.com/x", intent.getDataString());
		// From here, starting an activity that no installed app resolves throws; the second open
		// must still be handled without escaping.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.open, 0));
	}

	@Test
	public void tagsSendsReferenceToBrowser() {
		Intent intent = shadowOf(select(R.id.tags)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.w3schools.com/tags/default.asp", intent.getDataString());
	}

	private static AlertDialog assertDialog(int item, int title, String asset) throws Exception {
		Main main = select(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(title), shadowOf(dialog).getTitle().toString());
		// Reads the asset file relative to the working directory and compares it with the dialog
		// text.
		assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets", asset)), "UTF-8"),
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void helpShowsTags() throws Exception {
		assertDialog(R.id.help, R.string.help_label, "Tags");
	}

	@Test
	public void aboutShowsAboutAndItsButtonClosesIt() throws Exception {
		AlertDialog dialog = assertDialog(R.id.about, R.string.about_label, "About");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the looper lets the dismissal posted by the button take effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void quitFinishesMain() {
		assertTrue(select(R.id.quit).isFinishing());
	}
}
