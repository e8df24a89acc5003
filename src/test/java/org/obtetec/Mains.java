package org.obtetec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in its own JVM, for mains that call System.exit or write into the working
 * folder, or in this one, catching what it prints.
 */
public class Mains
{
	/**
	 * @param dir working folder of the program
	 * @param main class holding the main
	 * @param args its arguments
	 * @return what it printed (standard output and error)
	 */
	public static String run(File dir, Class<?> main, String... args) throws Exception
	{
		// Standard error is merged into standard output so one read returns both, in the order
		// written.
		Process p = new ProcessBuilder(command(main, args)).directory(dir).redirectErrorStream(true).start();
		// Read to the end before waiting. A child that fills the pipe buffer blocks until it is
		// read, so waiting first could hang both.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/**
	 * Runs a main in its own JVM, discarding what it prints.
	 * @return its exit status, or -1 when it has not ended after 60 s
	 */
	public static int exitStatus(Class<?> main, String... args) throws Exception
	{
		// Output is discarded so the child can never block on a full pipe while we wait on it.
		Process p = new ProcessBuilder(command(main, args)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if ( !p.waitFor(60, TimeUnit.SECONDS) )
		{
			// A child still running after 60 s is killed, and -1 stands for the timeout.
			p.destroyForcibly();
			return -1;
		}
		return p.exitValue();
	}

	static String[] command(Class<?> main, String... args)
	{
		String[] cmd = new String[4+args.length];
		// Uses the same java binary and class path as this run, so the child sees the test classes
		// and libraries.
		cmd[0] = System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		return cmd;
	}

	/** A main to run. */
	public interface Main { void run() throws Exception; }

	/**
	 * @return what the main printed
	 */
	public static String printed(Main main) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush, so every println lands in buf before it is read. Only System.out is captured,
		// not System.err.
		System.setOut(new PrintStream(buf, true));
		try
		{
			main.run();
		}
		finally
		{
			// Restored in finally, so a main that throws does not leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return buf.toString();
	}
}
