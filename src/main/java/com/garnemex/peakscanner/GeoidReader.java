package com.garnemex.peakscanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class GeoidReader
{
	private RandomAccessFile dataFile = null;
	private int   lastOffset = -1;
	private short lastValue = 0;  
	MainActivity activity = null;
	
	public GeoidReader(MainActivity activity)
	{
		this.activity = activity;
		// Stays false until a height has actually been read.
		activity.hasGeoidHeight = false;
		try
		{
			File file = extractAsset("WW15MGH.DAC");
			if (file != null)
			{
				try
				{
					dataFile = new RandomAccessFile(file, "r");
				} catch (FileNotFoundException fnfe)
				{
					activity.showToast("Geoid problem!");
				}
			}
		} catch (Exception ex)
		{
			activity.showToast(ex.getMessage());
		}
	}
	
	// Copies the asset into the cache directory once, so it can be opened for random access
	private File extractAsset(String fname)
	{
		File tempFile = new File(activity.getCacheDir(), fname);
		if (!tempFile.exists())
		{
			try (InputStream inputStream = activity.getAssets().open(fname);
				FileOutputStream outputStream = new FileOutputStream(tempFile))
			{
				int bufLen = 0;
				byte buf[] = new byte[1024];
				while ((bufLen = inputStream.read(buf)) > 0)
				{
					outputStream.write(buf, 0, bufLen);
				}
			} catch (Exception ex)
			{
				activity.showToast("Cannot create GEO file!");
				// A part-written copy is removed, so that the next start copies the asset again.
				tempFile.delete();
				// A null result leaves dataFile null, so every later lookup returns 0.
				tempFile = null;
			}
		} 
		return tempFile;
	}
	
	// Reads the geoid height from a 15-minute grid of shorts (1440 per row, centimetres)
	public float getGeoidHeight(double lat, double lon)
	{
		if (dataFile == null)
		{
			activity.hasGeoidHeight = false;
			return 0;
		}
		// Grid columns run east from 0°, so -10 becomes 350.
		lon = (lon >= 0) ? lon : 360 + lon;
		// Two bytes per cell, rows counted from 90°N. Example: lat 45, lon 10 gives row 180,
		// column 40, offset 518480.
		int offset = 2 * (1440 * (int)(Math.floor((90 - lat) * 4)) + (int)(Math.floor(lon * 4)));
		// Same cell as the last call: reuse the cached value without seeking.
		if (offset != lastOffset)
		{
			try
			{
				dataFile.seek(offset);
				lastValue = dataFile.readShort();
				lastOffset = offset;
			} catch (IOException e)
			{
				activity.hasGeoidHeight = false;
				return 0;
			}
		} 
		activity.hasGeoidHeight = true;
		activity.geoidHeight = lastValue / 100f;
		return activity.geoidHeight;
	}
}
