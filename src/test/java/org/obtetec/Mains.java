package org.obtetec;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Runs a program's main in its own JVM, for mains that call System.exit or write into the working
 * folder.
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
		String[] cmd = new String[4+args.length];
		cmd[0] = System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
