package com.zalnoren.mbsa.core;

/**
 * A functional module created by the {@link Core}.
 */
public interface Base
{
	/** Frees what the module holds. The module is not used after this call. */
	public void dispose();
}
