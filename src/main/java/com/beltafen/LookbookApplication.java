/*
 * Sets up process-wide state when the app starts and exposes it through a static accessor.
 * onCreate builds the date formats, initializes the client, measures the screen, opens shared
 * preferences and restores the saved user. It then configures the image loader, attaching a disk
 * cache only if it could be created. Finally it clears cached images once per install and resets
 * stored hub data. The getters return values fixed during onCreate, so they are meaningful only
 * after it has run.
 */
package com.beltafen;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class LookbookApplication extends Application
{
	private SharedPreferences m_prefs;
	/**
	 * Null until onCreate runs; assigned before any other setup step so code reached from onCreate
	 * that calls getInstance already gets this object.
	 */
	private static LookbookApplication INSTANCE;
	private SimpleDateFormat m_dateFormat;
	private SimpleDateFormat m_dateAnalyticsFormat;
	private DateFormatSymbols m_dateSymbols;
	private float m_fScreenDensityScale;
	private int m_nScreenWidth;
	private int m_nScreenSize;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		INSTANCE = this;
		
		// Date format used for analytics dimension values
		m_dateAnalyticsFormat = new SimpleDateFormat(getString(R.string.ga_dimension_value_date_format), Locale.ENGLISH);
		// The zone comes from a resource, so analytics dates do not follow the device's zone;
		// m_dateFormat below sets no zone and uses the default one.
		m_dateAnalyticsFormat.setTimeZone(TimeZone.getTimeZone(getString(R.string.ga_dimension_value_time_zone)));
		
		// Locale.ENGLISH keeps month and day names fixed whatever the device language is.
		m_dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.ENGLISH);
		m_dateSymbols = DateFormatSymbols.getInstance(Locale.ENGLISH);
		
		LBClient.initClient(INSTANCE);
		
		// Screen width is taken from the default display
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
		   // Version 3.2 (API Level 13) and up
		   Point size = new Point();
		   display.getSize(size);
		   m_nScreenWidth = size.x;
		}
		else
			m_nScreenWidth = display.getWidth();
		
		m_fScreenDensityScale = getResources().getDisplayMetrics().density;
		
		// Masking keeps only the size bits of screenLayout, giving one of the
		// Configuration.SCREENLAYOUT_SIZE_* constants.
		m_nScreenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		
		m_prefs = getSharedPreferences(getString(R.string.shared_prefs_key), MODE_PRIVATE);
		// Runs after m_prefs is assigned, so getSharedPrefs no longer returns null by this point.
		LBSession.getSession().loadSavedUser();
		
		// Init the universal image loader config class
		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
		// Three loader threads at priority 4, with 13 percent of the app's available memory given
		// to the memory cache.
		config.threadPoolSize(3);
		config.threadPriority(4);
		config.memoryCacheSizePercentage(13);
		
		// 16Mb max disk cache
		// Init disk cache
		LruDiscCache cacheDisc = null;
		// Starts true and is cleared by either failure path below; when false, no disk cache is
		// attached and images are not cached on disk.
		boolean bSetDiscCache = true;
		
		try
		{
			// The size limit is 16 * 1024 * 1024 = 16,777,216 bytes, and file names are derived
			// from image URL hash codes.
			cacheDisc = new LruDiscCache(StorageUtils.getCacheDirectory(this), new HashCodeFileNameGenerator(), 16 * 1024 * 1024);			
		}
		catch (IOException exception) 
		{
			exception.printStackTrace();
			bSetDiscCache = false;
		}
		finally 
		{
			// Only checked when the cache was created
			if (cacheDisc != null)
			{
				try 
				{
					// If reading the cache directory throws a NullPointerException, the cache is
					// treated as unusable and is not attached.
					cacheDisc.getDirectory();
				} 
				catch (NullPointerException exception) 
				{
					exception.printStackTrace();
					bSetDiscCache = false;
				}
			}
		}
		
	    if (bSetDiscCache)
	    	config.diskCache(cacheDisc);
	    
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.cacheInMemory(true);
		
		if (bSetDiscCache)
			options.cacheOnDisk(true);
		
		// Images are decoded at a reduced sample size that is a power of two, which lowers memory
		// use for large sources.
		options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
		config.defaultDisplayImageOptions(options.build());
		
		config.build();
		imageLoader.init(config.build());
		
		// Clear the universal image loader's cached blurry user photos once;
		// the saved flag keeps this from happening again
		if (Utilities.getIntFromSharedPrefs(R.string.blurry_user_photos_cache_refreshed_key) == -1)
		{
			// Clear the memory cache
			ImageLoader.getInstance().getMemoryCache().clear();
					
			// Clear the disk cache
			LruDiscCache cacheDisk = (LruDiscCache)((ImageLoader.getInstance().getDiskCache()));
			// The cast assumes the loader's disk cache is an LruDiscCache.
			cacheDisk.clear();
			
			// After 1 is saved, the check above no longer matches the -1 value and later launches
			// skip the clear.
			Utilities.saveInt(getString(R.string.blurry_user_photos_cache_refreshed_key), 1);
		}
		
		// Reset the saved streams hub data on every launch
		Utilities.saveString(Utilities.getStringFromResource(R.string.streams_hub_data_key),
							 Utilities.getStringFromResource(R.string.null_string));
	}
	
	public static LookbookApplication getInstance()
	{
		return INSTANCE;
	}
	
	public SharedPreferences getSharedPrefs()
	{
		return m_prefs;
	}
	
	public SimpleDateFormat getAnalyticsDateFormat()
	{
		return m_dateAnalyticsFormat;
	}
	
	public SimpleDateFormat getDateFormat()
	{
		return m_dateFormat;
	}
	
	public DateFormatSymbols getDateSymbols()
	{
		return m_dateSymbols;
	}
	
	public float getScreenDensity()
	{
		return m_fScreenDensityScale;
	}
	
	public int getScreenWidth()
	{
		return m_nScreenWidth;
	}
	
	public int getScreenSize()
	{
		return m_nScreenSize;
	}
	
	public Typeface getLBTypeface()
	{
		// Each call loads the font from assets again; no Typeface is kept between calls.
		return Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Regular.otf");
	}
	
	public Typeface getLBTypefaceBold()
	{
		return Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Bold.otf");
	}
}
