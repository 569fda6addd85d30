/*
 * Static helpers: log appends timestamped messages or exception stack traces to the file named by
 * loc, while st and tl act as a nanosecond stopwatch keyed by id, and st(id) must run before
 * tl(id). The mapcollect variants rebuild maps through closures, selectRecursive flattens a tree
 * into one list, and methodOrNull makes a dynamic call that returns null instead of throwing.
 */
package org.fentefen

/**
 * Util will contain any additional functions not related to MetaClasses or Source/AST manipulation
 * rather just common util functions
 */
public class Util
{ 
	private static final boolean LOGGING_ON = true
	static Object sttime = [:]
		
	static void log(String loc, Exception ex, boolean err=false)
	{
		try
		{
			def writer = new StringWriter()
			ex.printStackTrace(new PrintWriter(writer))
			// The stack trace is captured as text so it goes through the same file append as plain
			// messages.
			log(loc, "ExceptionMessage - ${ex.message}         StackTrace - ${writer.toString()}", err)
		}
		catch(Exception exa)
		{
			log(loc, "ExceptionMessage - ${ex.message}         StackTrace - Error getting stacktrace", err)
		}
	}
	
	static void log(String loc, String str, boolean err=false)
	{
		if(LOGGING_ON)
			// Error entries get a leading blank line and an ERROR prefix.
			fileWriteln(loc, (err?"\r\nERROR:":"")+new Date()+":${str}\r\n", true)
	}
		
	static void st(String id="default")
	{
		sttime[id] = System.nanoTime()
	}

	static void tl(String id="default", boolean usemicro=false)
	{ 
		Long cur = System.nanoTime()
		Long diff = cur-sttime[id]
		// For example, 2,500,000 ns prints as 2 ms, or as 2500 microsecs.
		Long divby = (usemicro?1000:1000000)
		if(ASTUtil.testmode)println "Timer "+id+": "+diff.intdiv(divby)+(usemicro?" microsecs":" ms")
	}
		
	static Map mapcollect(Map m, Closure c){ mapcollect(m, null, c) }
	
	static Map mapcollect(Map m, Closure kc, Closure vc)
	{
		def result = new HashMap()
		for(entry in m)
			// A null closure keeps that key or value unchanged, and colliding keys keep the last
			// value.
			result.put((kc==null?entry.key:kc.call(entry.key)),(vc==null?entry.value:vc.call(entry.value)) )
		result
	}

	static Map mapcollect2(Map m, Closure c)
	{
		def result = new HashMap()
		for(entry in m)
		{
			def res = c.call(entry.key, entry.value)
			// The closure must return a pair, key first.
			result.put(res[0], res[1])
		}
		result
	}

	static void fileWriteln(String filename, String str, boolean append)
	{ fileWriteln(filename, (str + "\r\n").getBytes(), append) }
	
	static void fileWriteln(String filename, byte[] bytes, boolean append)
	{
		try
		{
			def out = new FileOutputStream(filename, append) //true = append to file
			out.write(bytes)
			out.close()
		}
		catch(IOException ex) {}
	}

	static Object selectRecursive(Collection self, Closure recursiveSelector){ selectRecursive(self, [], recursiveSelector) }
	
	static Object selectRecursive(Collection self, Collection ret, Closure recursiveSelector)
	{
		if(self != null)
		{
			for(item in self)
			{
				// Items are collected depth-first, each before its children, and a null child
				// result ends that branch.
				ret.add(item)
				def recItem = recursiveSelector.call(item)
				selectRecursive(recItem, ret, recursiveSelector)
			} 
		}
		ret
	}
	
	static Object methodOrNull(Object obj, String methodname, Object[] args)
	{ 
		// Any exception, including a missing method, yields null.
		try{ obj."${methodname}"(* args) } catch(Exception ex){ null }
	}

}
