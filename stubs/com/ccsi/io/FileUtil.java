// Stand-in for the missing library class com.ccsi.io.FileUtil, written from the project's calls.
package com.ccsi.io;

import java.io.IOException;

/**
 * File searches; hands on to com.imedicalsolutions.io.FileUtil.
 */
public class FileUtil
{
	/**
	 * @param root_path folder
	 * @param suffix end of the names wanted
	 * @param recurse true to look in the sub-folders too
	 * @return full paths of the files that end with suffix
	 * @throws IOException never here, declared for the callers
	 */
	public static String[] findFilesEndsWith(String root_path, String suffix, boolean recurse) throws IOException
	{
		return com.imedicalsolutions.io.FileUtil.findFilesEndsWith(root_path, suffix, recurse);
	}
}
