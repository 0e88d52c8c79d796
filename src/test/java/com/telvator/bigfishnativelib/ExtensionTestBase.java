/*
 * Shared setup for the extension tests. Before each test it clears the static state of the listed
 * classes, starts the game activity and creates a context whose status event codes are collected
 * in events. call turns Java values into FREObjects, runs a function from the context's table and
 * drains the main looper, so a test can assert right after it. The context is disposed after each
 * test.
 */
package com.telvator.bigfishnativelib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * AIR's part in the tests: the game activity, the extension's context and the status events it
 * sends. The stand-ins' and the context's static state is reset before each test, as a new process
 * would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExtensionTestBase
{
	protected ActivityController<AppEntry> controller;
	protected AppEntry activity;
	protected FREContext context;
	protected final List<String> events = new ArrayList<String>();

	@Before
	public void loadExtension() throws Exception
	{
		// Robolectric runs all tests in one JVM, so clearing non-final static fields gives each
		// test the state of a fresh process.
		for (Class<?> c : new Class<?>[] { AndroidActivityWrapper.class, NSNotificationCenter.class, bfgManager.class, bfgPurchase.class, bfgRating.class, bfgSplash.class, DownloaderService.class, BigfishNativeLibContext.class })
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
				{
					f.setAccessible(true);
					// Booleans become false, ints 0 and everything else null; a static of another
					// primitive type would make set throw.
					f.set(null, f.getType() == boolean.class ? (Object)false : f.getType() == int.class ? (Object)0 : null);
				}
		// setup drives the activity through create, start and resume.
		controller = Robolectric.buildActivity(AppEntry.class).setup();
		activity = controller.get();
		context = new BigfishNativeLibExtension().createContext("");
		// Only the event code is kept; the level is dropped.
		context.setStatusEventListener((code, level) -> events.add(code));
	}

	@After
	public void disposeContext()
	{
		context.dispose();
	}

	/** Calls a function of the table, as ActionScript does, and lets the main looper run. */
	protected FREObject call(String name, Object... args)
	{
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
			objects[i] = args[i] instanceof String ? FREObject.newObject((String)args[i]) : FREObject.newObject(((Number)args[i]).doubleValue());
		// An unknown name makes get return null, so the call throws NullPointerException.
		FREObject result = context.getFunctions().get(name).call(context, objects);
		idle();
		return result;
	}

	protected String result(String name, Object... args)
	{
		// A null result reads as "null".
		return String.valueOf(call(name, args));
	}

	/** The manifest's meta-data as the context reads it; a test may change it before initialize. */
	protected Bundle metaData()
	{
		// The mutable package info is changed in place, so the context's later reads of the
		// meta-data see the change.
		return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
	}

	/** The messages logged under tag since the test began, oldest first. */
	protected static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
