package com.dorrimex.android.HTMLSourceViewer;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private static Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static EditText field(Main main) {
		return (EditText) main.findViewById(R.id.EditText01);
	}

	private static TextView source(Main main) {
		return (TextView) main.findViewById(R.id.TextView01);
	}

	@Test
	public void startShowsEmptyFieldButtonAndText() {
		Main main = start();
		assertEquals("", field(main).getText().toString());
		assertTrue(main.findViewById(R.id.btnSearch).isShown());
		assertTrue(source(main).isShown());
	}
}
