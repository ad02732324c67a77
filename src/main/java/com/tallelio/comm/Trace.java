/*
 * Allocates a 5000-slot array for timed byte-string entries with a write index; t and PrintTrace
 * do nothing.
 */
package com.tallelio.comm;

public class Trace {
    private static final boolean logging = false;
    
    private class TraceStr
	{
		long time;
		byte str[];
	}
    
    TraceStr[] trace = null;
    int traceIdx = 0;
    
	public Trace ()
    {
   		trace = new TraceStr[5000];
	}
    
    public void t (String txt)
    {
    }

	public void PrintTrace ()
	{
	}
}
