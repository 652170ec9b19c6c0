/*
 * Fetches the web page at a typed or clipboard-supplied address and shows its raw source as
 * clickable text, with a menu for opening the address elsewhere, an external tag reference and two
 * dialogs read from assets. onCreate may start a load at once, and the search button starts
 * another. LoadShit runs the HTTP GET on a worker thread and posts the text back through
 * runOnUiThread. The static dialog helpers read plain-text assets and share one close routine.
 */
package com.dorrimex.android.HTMLSourceViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class Main extends Activity {

	/**
	 * Asset file names opened through the AssetManager by readAbout and readTags.
	 */
	private static final String ASSET_ABOUT = "About";

	private static final String ASSET_TAGS = "Tags";

	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Load right away when the clipboard holds an address
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Uses LoadShit's http:// substring rule; https:// addresses are not loaded at start.
		// Loading happens here, before the button listener is attached.
		if(clipboard.hasText() && clipboard.getText().toString().contains("http://")){
			EditText txtAddress = (EditText)findViewById(R.id.EditText01);
			txtAddress.setText(clipboard.getText());
			
			LoadShit();
		}
		
		Button btnOk = (Button) findViewById(R.id.btnSearch);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				
				// Sets the result for any caller that started this activity for a result; the
				// activity is not finished here.
				setResult(RESULT_OK);
				
				EditText txtAddress = (EditText)findViewById(R.id.EditText01);
				// Hides the soft keyboard using the address field's window token, so the loaded
				// source is not covered.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtAddress.getWindowToken(), 0);
				
				LoadShit();
				
				
			}
		});
		
	}

	public void LoadShit() {
		EditText txtAddress = (EditText)findViewById(R.id.EditText01);
		// A new client per call, because the finally block shuts down its connection manager after
		// the single request and the client cannot serve another.
		final HttpClient httpClient=new DefaultHttpClient();
		final HttpContext localContext=new BasicHttpContext();

		if(txtAddress.getText().toString().contains("http://") || txtAddress.getText().toString().contains("https://")){
			// Read on the UI thread before the worker starts, because the worker must not touch
			// views; the final copy is what it captures.
			final String address = txtAddress.getText().toString();
			// Fetched off the main thread, which may not wait on the network; shown on it.
			new Thread(new Runnable() { public void run() {
			try {
				HttpGet httpGet = new HttpGet(address);
				HttpResponse response = httpClient.execute(httpGet, localContext);
				final String text = TextHelper.GetText(response);
				runOnUiThread(new Runnable() { public void run() {
				TextView tv01 = (TextView)findViewById(R.id.TextView01);
				tv01.setText(text);

				// Turns web addresses, e-mail addresses, phone numbers and map addresses found in
				// the source into tappable links.
				Linkify.addLinks(tv01,Linkify.ALL );
				}});
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on every caught failure; the text was already copied into
				// the posted Runnable, so shutting down here does not affect the display.
				httpClient.getConnectionManager().shutdown();
			}
			}}).start();


		} else {

			// No scheme given: prepend one before fetching
			txtAddress.setText("http://" + txtAddress.getText().toString());
			// Read back after the prefix is added, so the fetched address matches what the field
			// now shows.
			final String address = txtAddress.getText().toString();

			new Thread(new Runnable() { public void run() {
			try {
				HttpGet httpGet = new HttpGet(address);

				HttpResponse response = httpClient.execute(httpGet, localContext);
				final String text = TextHelper.GetText(response);
				runOnUiThread(new Runnable() { public void run() {
				TextView tv01 = (TextView)findViewById(R.id.TextView01);
				tv01.setText(text);
				Linkify.addLinks(tv01,Linkify.ALL );
				}});
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			}}).start();
		}
	}

	/**
	 * Builds a cancelable About dialog whose button only closes any open context menu; it returns
	 * true so a menu handler can report the item as consumed.
	 */
	static boolean show(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.about_label);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.help_button_label,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.closeContextMenu();
			}
		});

		builder.setMessage(readAbout(activity));

		builder.create().show();
		return true;
	}

	/**
	 * Same dialog pattern as show, with the help title and the Tags asset as the message.
	 */
	static boolean showtags(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.help_label);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.help_button_label,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.closeContextMenu();
			}
		});

		builder.setMessage(readTags(activity));

		builder.create().show();
		return true;
	}

	/**
	 * Appends a newline after every line, so a two-line asset yields "a\nb\n"; a missing or
	 * unreadable asset gives an empty message instead of an exception.
	 */
	private static CharSequence readAbout(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_ABOUT)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			// in is still null if opening the asset failed, which closeStream tolerates.
			closeStream(in);
		}
	}

	private static CharSequence readTags(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_TAGS)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}


	/**
	 * Accepts null and swallows close errors, so a finally block that calls it cannot throw over
	 * the value already being returned.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);        
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		
		// Each handled item returns true; any other id falls through to false so the system can
		// pass the item on.
		switch (item.getItemId()) {
		case R.id.tags: {
			Uri uri = Uri.parse("http://www.w3schools.com/tags/default.asp");
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(it); 
			return true;
		}
		case R.id.open: {
			EditText txtAddress = (EditText)findViewById(R.id.EditText01);
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Uses the field text as typed, without the prefix LoadShit adds.
			i.setData(Uri.parse(txtAddress.getText().toString()));
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// Nothing opens an address without a scheme; Main stays as it is.
				e.printStackTrace();
			}
			return true;
		}
		case R.id.help: {
			showtags(this);
			return true;
		}
		case R.id.about: {
			show(this);
			return true;
		}
		case R.id.quit: {
			finish();
			return true;
		}

		}
		return false;
	}

}
