package com.example.scorepti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverageTest {

	private final Application context = RuntimeEnvironment.getApplication();
	@Test
	public void instructionsFolderBrowsesAndOpensFiles() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		File consignes = new File(Environment.getExternalStorageDirectory() + "/Consignes");
		assertTrue(new File(consignes, "Incendie").mkdirs());
		assertTrue(new File(consignes, "Incendie/evacuation.pdf").createNewFile());
		shadowOf(main).clickMenuItem(R.id.consignes);
		FileExplore explore = Robolectric.buildActivity(FileExplore.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = explore.getListView();
		assertEquals("Incendie", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals("..", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		shadowOf(list).performItemClick(1);
		Intent view = shadowOf(explore).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getDataString().endsWith("/Consignes/Incendie/evacuation.pdf"));
		shadowOf(list).performItemClick(0);
		assertEquals("Incendie", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}

	@Test
	public void noConnectionIsSaid() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.buttonUncoverZone).performClick();
		assertEquals("Pas de connexion internet", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}
}
