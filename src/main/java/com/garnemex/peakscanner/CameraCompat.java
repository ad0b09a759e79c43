/*
 * Resolves the preview-size and display-rotation methods by reflection once, at class load, then
 * invokes the preview-size method on given camera parameters and passes its unchecked failures
 * through unwrapped.
 */
package com.garnemex.peakscanner;

import android.hardware.Camera;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

// looks up optional platform methods by reflection
public class CameraCompat 
{
	private static Method supportedSizesMethod;
	private static Method rotationMethod;

	static 
	{
		// Runs once at class initialization, so every call reuses the same Method objects.
		lookupMethods();
	}

	public static List getSupportedPreviewSizes(Camera.Parameters parameters) 
	{
		List result = null;

		try 
		{
			result = (List) supportedSizesMethod.invoke(parameters);
		}
		catch (InvocationTargetException e) 
		{
			// Unwraps the reflective wrapper so callers see what the platform method itself threw;
			// a checked cause is wrapped in a RuntimeException instead.
			Throwable cause = e.getCause();

			if (cause instanceof RuntimeException) 
			{
				throw (RuntimeException) cause;
			}
			else if (cause instanceof Error) 
			{
				throw (Error) cause;
			}
			else 
			{
				throw new RuntimeException(e);
			}
		}
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}

		// Null when access was denied.
		return result;
	}

	private static void lookupMethods()
	{
		try 
		{
			supportedSizesMethod = Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
			// Reached only if the previous lookup succeeded; if the first method is missing, both
			// fields stay null.
			rotationMethod = Display.class.getMethod("getRotation");
		}
		catch (NoSuchMethodException e) 
		{
			// method not available on this platform - ignore
		}
	}
}
