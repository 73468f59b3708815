/*
 * Robolectric tests of MainActivity, driving it through launches, button taps, dialogs and package
 * broadcasts. Each launch copies a video asset into the shared Video folder and a package asset
 * into the app's file area on background threads, and records the video's name in the "data"
 * preferences. Whether the player counts as present is simulated by registering a package with a
 * version code below or equal to the player_version string. Every test starts with the shared
 * folder removed, and launch() joins the copy threads so that file assertions see finished copies.
 */
package com.nd.android.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.player.new_theme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private static final File DIR = new File("/sdcard/91Player");
	private static final File VIDEOS = new File(DIR, "Video");
	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * The copied package lands here; tests compare its bytes with the "91player.jpg" asset.
	 */
	private File apk = app.getFileStreamPath("91player");

	/** The screen, with its copying threads held back a second before they read an asset. */
	public static class SlowCopy extends MainActivity
	{
		@Override
		public AssetManager getAssets()
		{
			// Only copying threads are slowed, so the screen still reads its assets on the main
			// thread while a tap can arrive before any file exists.
			if (Looper.myLooper() != Looper.getMainLooper()) try { Thread.sleep(1000); } catch (InterruptedException e) { }
			return super.getAssets();
		}
	}

	@Before
	public void clean()
	{
		delete(DIR);
	}

	private static void delete(File f)
	{
		File[] children = f.listFiles();
		// Children go first because File.delete fails on a directory that is not empty.
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}

	private void installPlayer(int versionCode)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.nd.android.player";
		info.versionCode = versionCode;
		// Installing again under the same name replaces the version code, so tests can move
		// between outdated and current.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private int playerVersion()
	{
		// The version the screen expects; tests install one below it to make the player look
		// outdated.
		return Integer.parseInt(app.getString(R.string.player_version));
	}

	/** Launches the screen and waits for its two copying threads. */
	private ActivityController<MainActivity> launch() throws InterruptedException
	{
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The copy threads are found as classes nested in MainActivity, and each join is capped at
		// five seconds so a stuck copy cannot block the run.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == MainActivity.class) t.join(5000);
		return c;
	}

	private String keptVideo()
	{
		// Yields "" when no video has been recorded yet.
		return app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("video_name", "");
	}

	private void assertPlayerStarted(MainActivity a)
	{
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("com.nd.android.player.activity.VideoPlayerActivity", i.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(VIDEOS, keptVideo())), i.getData());
		assertTrue(a.isFinishing());
	}

	@Test
	public void launchShowsTheScreen() throws Exception
	{
		MainActivity a = launch().get();
		assertEquals(a.getString(R.string.desc), ((TextView) a.findViewById(R.id.desc)).getText().toString());
		assertEquals(a.getString(R.string.btn_apply), ((Button) a.findViewById(R.id.btn_apply)).getText().toString());
		Gallery g = a.findViewById(R.id.gallery);
		int[] previews = { R.drawable.preview0, R.drawable.preview1, R.drawable.preview2 };
		// Exactly three previews, matched in order by the resource each drawable came from.
		assertEquals(3, g.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
		{
			ImageView v = (ImageView) g.getAdapter().getView(i, null, g);
			assertEquals(previews[i], shadowOf(v.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void firstLaunchCopiesTheVideoOnce() throws Exception
	{
		launch();
		String name = keptVideo();
		assertTrue(name, name.matches("video\\d+\\.mp4"));
		File video = new File(VIDEOS, name);
		try (InputStream in = app.getAssets().open("video.mp4"))
		{
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(video.toPath()));
		}
		// Deleting the copy and launching again must neither copy nor rename, so repeat copying
		// depends on the stored name rather than on the file.
		video.delete();
		launch();
		assertEquals(name, keptVideo());
		assertEquals(0, VIDEOS.list().length);
	}

	@Test
	public void launchCopiesThePlayerPackageOnlyWhenNeeded() throws Exception
	{
		// One below the expected version counts as outdated, so the package is copied; an equal
		// version skips the copy.
		installPlayer(playerVersion() - 1);
		launch();
		try (InputStream in = app.getAssets().open("91player.jpg"))
		{
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		apk.delete();
		installPlayer(playerVersion());
		launch();
		assertFalse(apk.exists());
	}

	@Test
	public void applyStartsTheCurrentPlayer() throws Exception
	{
		installPlayer(playerVersion());
		MainActivity a = launch().get();
		// The first launch starts nothing on its own; only the tap does.
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.btn_apply).performClick();
		assertPlayerStarted(a);
	}

	@Test
	public void tapsWhileCopyingWaitForTheFiles() throws Exception
	{
		installPlayer(playerVersion());
		MainActivity a = Robolectric.buildActivity(SlowCopy.class).setup().get();
		// The tap arrives while the copy threads sleep, yet the player must start with the
		// recorded video, so the click waits for the copies.
		a.findViewById(R.id.btn_apply).performClick();
		assertPlayerStarted(a);
		// With the player gone, a second slow screen shows the install offer, and accepting it
		// must still yield a complete package copy.
		shadowOf(app.getPackageManager()).deletePackage("com.nd.android.player");
		a = Robolectric.buildActivity(SlowCopy.class).setup().get();
		a.findViewById(R.id.btn_apply).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		try (InputStream in = app.getAssets().open("91player.jpg"))
		{
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
	}

	@Test
	public void applyWithoutTheCurrentPlayerOffersTheInstall() throws Exception
	{
		MainActivity a = launch().get();
		a.findViewById(R.id.btn_apply).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.tip_no_panda), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog posted to the main looper before the started activity is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(apk), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());

		// An outdated player still gets the offer; declining leaves the screen open and starts
		// nothing.
		installPlayer(playerVersion() - 1);
		a.findViewById(R.id.btn_apply).performClick();
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void laterLaunchStartsThePlayerAtOnce() throws Exception
	{
		installPlayer(playerVersion());
		launch();
		// This second launch, with a current player, starts it at once and shows a toast.
		MainActivity a = launch().get();
		assertPlayerStarted(a);
		assertEquals(a.getString(R.string.tip_second_open), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installingThePlayerWhileOpenStartsIt() throws Exception
	{
		// The destroyed first screen must not react to the broadcast; the last check confirms
		// nothing was started through the application.
		launch().destroy();
		MainActivity a = launch().get();
		installPlayer(playerVersion());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.nd.android.player")));
		shadowOf(Looper.getMainLooper()).idle();
		assertPlayerStarted(a);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
