/*
 * Stand-in for Adobe AIR's FREFunction (the AIR runtime is the host and is served by no registry):
 * a native function that ActionScript calls by name through the context's function table.
 */
package com.adobe.fre;

public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
