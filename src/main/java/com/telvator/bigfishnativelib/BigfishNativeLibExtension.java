/*
 * Entry class for the extension: initialize and dispose do nothing, and createContext hands back a
 * fresh context.
 */
package com.telvator.bigfishnativelib;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The class AIR loads for this extension; it creates the context that ActionScript calls.
 */
public class BigfishNativeLibExtension implements FREExtension
{
	@Override
	public void initialize()
	{
	}

	@Override
	public FREContext createContext(String contextType)
	{
		// contextType is ignored; every call returns a new, separate context.
		return new BigfishNativeLibContext();
	}

	@Override
	public void dispose()
	{
	}
}
