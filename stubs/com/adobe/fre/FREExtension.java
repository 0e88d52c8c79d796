/*
 * Stand-in for Adobe AIR's FREExtension (the AIR runtime is the host and is served by no registry):
 * the class AIR loads for an extension, which creates the extension's context.
 */
package com.adobe.fre;

public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
