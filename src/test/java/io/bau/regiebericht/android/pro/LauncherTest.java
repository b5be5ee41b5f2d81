/*
 * Stores one site straight through SQLiteAdapter and checks that the launcher activity lists
 * exactly that site, with the stored name in the row's name view.
 */
package io.bau.regiebericht.android.pro;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.model.Baustelle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherListsStoredSite() {
		SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
		db.openToWrite();
		// An empty stake holder array stores the site without any stake holders.
		db.insert("Neubau Halle 3", "Stadtwerke Nord", "K-100", new Baustelle.StakeHolder[0]);
		db.close();

		// setup runs create, start and resume; idling afterwards lets posted work fill the list
		// before it is read.
		ActivityController<BaustellenActivity> controller = Robolectric.buildActivity(BaustellenActivity.class).setup();
		ShadowLooper.idleMainLooper();
		ListView list = controller.get().findViewById(R.id.lstBaustellen);
		assertEquals(1, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.txtBaustellenName);
		assertEquals("Neubau Halle 3", name.getText().toString());
		controller.pause().stop().destroy();
	}
}
