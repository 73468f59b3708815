/*
 * Sets up a bundled video player: on start it copies two assets on background threads, an
 * installable package into the app's private files and a video onto external storage, and shows a
 * gallery of preview images. Applying runs from the button, from a repeat launch, or when the
 * receiver sees the target package added or changed. It compares the installed version code with a
 * required one. If the package is absent or older, a dialog offers to install it once the package
 * copy finishes; otherwise it waits for the video copy and launches the target activity with the
 * video's file URI. A video name saved in shared preferences marks that the app has run before.
 */
package com.nd.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.android.player.new_theme.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity 
{
	private static String SAVE_PATH = "/sdcard/91Player/";
	private static String SAVE_PATH_VIDEO = "/sdcard/91Player/Video/";
	private static String APK_NAME = "91player";
	private static String Home2Pkg = "com.nd.android.player";
	private static String Home2Launcher = "com.nd.android.player.activity.VideoPlayerActivity";
	private int []resIds; 
	private SharedPreferences sp;
	private String[] apkArray = {"PandaHome2.apk.1","PandaHome2.apk.2","PandaHome2.apk.3"};
	private String apkName = "91player.jpg";
	private String videoName = "video.mp4";
	/**
	 * Default name with a timestamp, used only on first run; isFirstUsed replaces it with the
	 * saved name when one exists.
	 */
	private String videoFileName = "video"+System.currentTimeMillis()+".mp4";
	private String apkPath = "";
	private String videoPath = "";
	private Thread loadThread, videoThread;
	/**
	 * Set in onCreate before the video thread starts, which reads it to choose between copying and
	 * reusing the saved name.
	 */
	private boolean isFirst = true;
	private boolean isNeedInstall = false;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_layout);
        setTitle(R.string.app_title);
        // Must be assigned before isFirstUsed, which reads the preferences through this field.
        sp = this.getSharedPreferences("data", MODE_PRIVATE);
        isFirst = isFirstUsed(this);
        isNeedInstall = isNeedInstall(this);
        // Built after isFirstUsed so that on later runs it points at the previously saved video,
        // not a new timestamped name.
        videoPath = SAVE_PATH_VIDEO+videoFileName;
        apkPath = getFileStreamPath(APK_NAME).getPath();
        // Creates the video directory before the extract thread writes into it.
        Util.checkMkdirs(SAVE_PATH_VIDEO);
        // Both threads start before any applyTheme call, because the install dialog and the launch
        // join on them.
        loadThread = new loadPandaHome(this);
        loadThread.start();
        videoThread = new ExtractVideo(this);
        videoThread.start();
        TextView tv = findViewById(R.id.desc);
        TextPaint tp = tv.getPaint();
        tp.setFakeBoldText(true);
        Button btn_apply = findViewById(R.id.btn_apply);
        final Context ctx = getBaseContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(mInstallReceiver, filter);
        btn_apply.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				applyTheme(ctx);
			}
        });
        resIds = new int[]{ R.drawable.preview0,R.drawable.preview1,R.drawable.preview2 };  
        Gallery gallery = findViewById(R.id.gallery);  
        ImageAdapter imageAdapter = new ImageAdapter(this);  
        gallery.setAdapter(imageAdapter); 
        // On a repeat run with an up-to-date package installed, goes straight to the player
        // without waiting for the button.
        if(!isFirst&&!isNeedInstall)
        {
        	applyTheme(this);
        	Toast.makeText(this, R.string.tip_second_open, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() 
    {
    	unregisterReceiver(mInstallReceiver);
    	super.onDestroy();
    }
    
    public void applyTheme(Context ctx)
    {
    	if(!isNeedInstall(ctx))
    	{
    		try 
			{
				startHomeActivity(ctx,Home2Pkg,Home2Launcher);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
    	}
    	else
    	{
    		showDialog(ctx);
    	}
    }
    
    /**
     * versionCode stays 0 when the lookup throws, so a missing package counts as needing install;
     * e.g. installed 5 with required 7 returns true, 7 with 7 returns false.
     */
    private boolean isNeedInstall(Context ctx)
    {
    	int versionCode = 0;
    	try
    	{
    		PackageManager pm = ctx.getPackageManager();
        	PackageInfo pinfo = pm.getPackageInfo(Home2Pkg,
        																PackageManager.GET_ACTIVITIES);
        	versionCode = pinfo.versionCode;
    	}
    	catch(Exception e)
    	{
    		Log.e("loadPandaHome", "can't find pandahome2");
    	}
    	// Integer.parseInt throws NumberFormatException if the resource string is not a plain
    	// integer.
    	int requiredVersionCode = Integer.parseInt(ctx.getResources().getString(R.string.player_version));
    	if(versionCode == 0 || versionCode < requiredVersionCode)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Returns false, and adopts the stored name, only when the preferences hold a non-empty video
     * name.
     */
    public boolean isFirstUsed(Context ctx)
    {
    	boolean result = true;
    	String videoName = sp.getString("video_name", "");
		if(videoName.length()>0)
		{
			videoFileName = videoName;
			result = false;
		}
		else
		{
			result = true;
		}
    	return result;
    }

    
    private void showDialog(Context ctx)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.tip_no_panda);
    	builder.setPositiveButton(R.string.btn_common_install, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				try
				{
					// Blocks the UI thread until the package copy is done, so the installer never
					// gets a partly written file.
					loadThread.join();
					Util.installApplication(ctx, new File(apkPath));
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		});
    	builder.setNegativeButton(R.string.btn_common_cancel, null);
    	builder.show();
    }
    
    /**
     * Waits for the video copy, launches the given activity with the extracted video as its data, then closes this screen.
     */
	public void startHomeActivity(Context ctx,String packageName,String activityName)  
	         throws PackageManager.NameNotFoundException, InterruptedException
	{
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    ComponentName cn=new ComponentName(packageName, activityName);
	    
	    intent.setComponent(cn);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    
	    Log.e("Test", videoPath);
	    // Waits for the video copy so the URI refers to a complete file; this runs on the calling
	    // thread.
	    videoThread.join();
	    Uri uri = Uri.fromFile(new File(videoPath));
	    intent.setData(uri);
	    
	    startActivity(intent);
	    
	    // Closes this screen so the player replaces it in the task.
	    finish();
	}
	
	/**
	 * Streams the asset to the given path in 8192-byte chunks, overwriting any existing file.
	 */
	private void saveFile(Context ctx,String savePath,String assetName) throws IOException
	{
		AssetManager am = ctx.getAssets();
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(savePath));
		InputStream is = am.open(assetName);
		
		byte[] buffer = new byte[8192];
		
		int len = 0;
		while((len = is.read(buffer)) != -1)
		{
			fos.write(buffer, 0, len);
		}
		is.close();
		fos.close();
	}
	
	private class loadPandaHome extends Thread
	{
		private Context ctx = null;
		public loadPandaHome(Context ctx)
		{
			this.ctx = ctx;
		}
		
		@Override
		public void run() 
		{
			// Copies the package only when an install is needed, so up-to-date devices skip the
			// write.
			if(isNeedInstall(ctx))
			{
				try
				{
					saveFile(ctx,apkPath,apkName);
					// Makes the file readable by all users so the package installer, running in
					// another process, can open it from private storage.
					new File(apkPath).setReadable(true, false);
				}
				catch (Exception e) 
				{
					Log.i("create apk  ",String.valueOf(e.getMessage()));
				}
			}
		}
	}
	
	BroadcastReceiver mInstallReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The data URI uses the package scheme, so the scheme-specific part is the package
			// name that was added or changed.
			if ((Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) 
				|| Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction()))
				&& Home2Pkg.equals(intent.getData().getSchemeSpecificPart())) 
			{
				applyTheme(context);
			}
		}
	};

	
	
	private class ExtractVideo extends Thread
	{
		private Context ctx = null;
		public ExtractVideo(Context ctx)
		{
			this.ctx = ctx;
		}
		
		@Override
		public void run() 
		{
			try
			{
				// The first run copies the video and records its name; a later commit makes the
				// next launch take the reuse branch.
				if(isFirst)
				{
					saveFile(ctx,videoPath,videoName);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("video_name", videoFileName);
					editor.commit();
				}
				else{
					// Reuses the name saved on an earlier run; videoPath was already built from it
					// in onCreate.
					videoFileName = sp.getString("video_name", "");
				}
			}
			catch (Exception e) 
			{
				Log.i("create apk  ",String.valueOf(e.getMessage()));
			}
		}
	}
	
	public class ImageAdapter extends BaseAdapter
	{  
	    /**
	     * Resource id of the theme's gallery item background, or 0 when the theme does not define
	     * it.
	     */
	    int mGalleryItemBackground;  
	  
	    private Context mContext;  
	    
	    public ImageAdapter(Context context)
	    {  
	    	mContext = context;  
	    	TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery);  
	        mGalleryItemBackground = typedArray.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);  
	        typedArray.recycle();
	    }  
	  
	    @Override
		public int getCount() 
		{  
	        return resIds.length;  
	    }  
	  
	    @Override
		public Object getItem(int position)
	    {  
	        // Items are identified only by position; the image comes from resIds in getView.
	        return position;  
	    }  
	  
	    @Override
		public long getItemId(int position)
	    {  
	        return position;  
	    }  
	  
	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
	    {  
	        // A new view is built on each call and convertView is not reused; each preview is
	        // sized 200 by 268 pixels and stretched to fit.
	        ImageView imageView = new ImageView(mContext);  
	        imageView.setImageResource(resIds[position]);  
	        imageView.setScaleType(ImageView.ScaleType.FIT_XY);  
	        imageView.setLayoutParams(new Gallery.LayoutParams(200, 268));  
	        imageView.setBackgroundResource(mGalleryItemBackground);  
	        return imageView;  
	    }  
	}
}
