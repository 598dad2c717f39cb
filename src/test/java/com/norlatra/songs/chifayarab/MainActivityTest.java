/*
 * Checks that MainActivity lists "Audio" then "Gallery", and that tapping an entry starts the
 * matching activity.
 */
package com.norlatra.songs.chifayarab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsBothSectionsAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Audio", list.getAdapter().getItem(0));
		assertEquals("Gallery", list.getAdapter().getItem(1));

		// Each started intent is read right after its tap, so position 1 must open the gallery and
		// position 0 the audio screen.
		shadowOf(list).performItemClick(1);
		assertEquals(Gallery197139.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).performItemClick(0);
		assertEquals(Audio505412.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
