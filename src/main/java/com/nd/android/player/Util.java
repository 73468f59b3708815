/*
 * Helpers that create a directory path and hand a file to the system installer as an Android
 * package.
 */
package com.nd.android.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class Util
{
	public static void checkMkdirs(String path)
	{
		new File(path).mkdirs();
	}

	public static void installApplication(Context ctx, File file)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// The new-task flag lets a non-activity context, such as the application, start the
		// installer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
