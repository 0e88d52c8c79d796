/*
 * Runs the extension under Robolectric from the command line. It builds the game activity, creates
 * a context through the extension class and prints every status event code. It then calls each
 * function named in the "calls" property in turn, turning each call's arguments into FREObjects
 * and printing the result. The main looper is drained after every call, so posted work and its
 * events appear in call order. The context and then the extension are disposed at the end.
 */
package com.telvator.bigfishnativelib.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.telvator.bigfishnativelib.BigfishNativeLibExtension;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AIR's part, to try the extension by hand under Robolectric: starts the game activity, loads the
 * extension, creates its context, and calls the functions listed in the system property "calls"
 * in order, each as name or name:arg,arg (numbers for the video functions that read numbers).
 * Prints each result and each status event. Not part of the test run; the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AirExample
{
	/** The functions that read their arguments as numbers; the others read strings. */
	private static final List<String> NUMBER_FUNCTIONS = Arrays.asList("setVideoVolume", "setExternalVideoViewport", "seekExternalVideo");

	@Test
	public void run()
	{
		Robolectric.buildActivity(AppEntry.class).setup();
		FREExtension extension = new BigfishNativeLibExtension();
		extension.initialize();
		FREContext context = extension.createContext("");
		context.setStatusEventListener(new BiConsumer<String, String>()
		{
			public void accept(String code, String level)
			{
				System.out.println("event " + code);
			}
		});

		// Calls are separated by whitespace, so "setVideoVolume:0.5 getVideoVolume" makes two
		// calls. With the property unset the split yields one empty name, which prints " -> no
		// such function".
		for (String call : System.getProperty("calls", "").trim().split("\\s+"))
		{
			// The limit of 2 splits only at the first colon, so "seekExternalVideo:2.5" gives the
			// name "seekExternalVideo" and the single argument "2.5".
			String[] parts = call.split(":", 2);
			String[] args = parts.length > 1 ? parts[1].split(",") : new String[0];
			FREObject[] objects = new FREObject[args.length];
			for (int i = 0; i < args.length; i++)
				objects[i] = NUMBER_FUNCTIONS.contains(parts[0]) ? FREObject.newObject(Double.parseDouble(args[i])) : FREObject.newObject(args[i]);
			FREFunction function = context.getFunctions().get(parts[0]);
			System.out.println(parts[0] + " -> " + (function == null ? "no such function" : function.call(context, objects)));
			// Runs what the call posted to the main thread, so its events print before the next
			// call starts.
			shadowOf(Looper.getMainLooper()).idle();
		}

		context.dispose();
		extension.dispose();
	}
}
