/*
 * Stand-in for Adobe AIR's FREObject (the AIR runtime is the host and is served by no registry):
 * an ActionScript value handed between AIR and the extension. Reading it as another type throws,
 * as AIR's type mismatch does.
 */
package com.adobe.fre;

public class FREObject
{
	private final Object m_value;

	private FREObject(Object value)
	{
		m_value = value;
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(int value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(double value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value)
	{
		return new FREObject(value);
	}

	public String getAsString()
	{
		// A value of another type throws ClassCastException here, where AIR throws
		// FRETypeMismatchException.
		return (String)m_value;
	}

	public double getAsDouble()
	{
		return ((Number)m_value).doubleValue();
	}

	/** The value as the host shows it. */
	@Override
	public String toString()
	{
		return String.valueOf(m_value);
	}
}
