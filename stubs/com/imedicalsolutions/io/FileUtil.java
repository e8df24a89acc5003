// Stand-in for the missing library class com.imedicalsolutions.io.FileUtil,
// written from the project's calls.
package com.imedicalsolutions.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder listings and file copies. Listings are sorted by name; a missing folder lists nothing.
 */
public class FileUtil
{
	/**
	 * @param path folder
	 * @return names of its sub-folders
	 * @throws IOException never here, declared for the callers
	 */
	public static String[] getDirectoryList(String path) throws IOException
	{
		return list(path, null, true);
	}

	/**
	 * @param path folder
	 * @return names of its files
	 */
	public static String[] getFileList(String path)
	{
		return list(path, null, false);
	}

	/**
	 * @param path folder
	 * @param suffix end of the names wanted
	 * @return names of its files that end with suffix
	 */
	public static String[] getFileListEndsWith(String path, String suffix)
	{
		return list(path, suffix, false);
	}

	/**
	 * @param root_path folder
	 * @param suffix end of the names wanted
	 * @param recurse true to look in the sub-folders too
	 * @return full paths of the files that end with suffix
	 * @throws IOException never here, declared for the callers
	 */
	public static String[] findFilesEndsWith(String root_path, String suffix, boolean recurse) throws IOException
	{
		List<String> found = new ArrayList<String>();
		for ( String name : list(root_path, suffix, false) )
			found.add(new File(root_path, name).getPath());
		if ( recurse )
		{
			for ( String dir : list(root_path, null, true) )
				found.addAll(Arrays.asList(findFilesEndsWith(new File(root_path, dir).getPath(), suffix, true)));
		}
		return found.toArray(new String[0]);
	}

	/**
	 * Copies a file, replacing the target.
	 * @param src file to copy
	 * @param dest new file
	 * @throws IOException when the copy fails
	 */
	public static void copyFile(String src, String dest) throws IOException
	{
		Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves a file, replacing the target.
	 * @param src file to move
	 * @param dest new name
	 * @throws IOException when the move fails
	 */
	public static void moveFile(String src, String dest) throws IOException
	{
		Files.move(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
	}

	protected static String[] list(String path, String suffix, boolean dirs)
	{
		File[] files = new File(path).listFiles();
		if ( files == null )
			return new String[0];
		List<String> names = new ArrayList<String>();
		for ( File f : files )
		{
			if ( f.isDirectory() == dirs && (suffix == null || f.getName().endsWith(suffix)) )
				names.add(f.getName());
		}
		names.sort(null);
		return names.toArray(new String[0]);
	}
}
