package com.telvator.bigfishnativelib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadingTest extends ExtensionTestBase
{
	@Test
	public void initializeSendsColdStart()
	{
		call("initialize");
		assertEquals("[onColdStart, onRestoreFailed]", events.toString());
		assertEquals("EN", result("getDeviceLanguage"));
		assertEquals("1.0", result("getAppVersion"));
		assertEquals("true", result("isFreemiumVersion"));
	}
}
