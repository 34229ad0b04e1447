/*
 * Static helpers for file names, deletion, copying, moving, listing by extension and path
 * building. The copy path narrows step by step: copyFile(File, File) opens the streams and hands
 * them to the stream overloads, which end in a single read/write loop over a byte buffer, and
 * moveFile is a copy followed by deleting the source.
 */
package com.evvalor.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Files {

	public static String getFileNameWithoutExtension(File file) {
		String fileName = file.getName();
		int dotIndex = fileName.lastIndexOf('.');
		// Splits at the last dot, so "archive.tar.gz" gives "archive.tar"; a name with no dot
		// comes back whole.
		return (dotIndex >= 0) ? fileName.substring(0, dotIndex) : fileName;
	}

	public static String getFileNameExtension(File file) {
		String fileName = file.getName();
		// Splits at the first dot and keeps the dot, so "archive.tar.gz" gives ".tar.gz" and a
		// name with no dot gives "".
		int dotIndex = fileName.indexOf('.');
		String extension = "";
		if (dotIndex >= 0) {
			extension = fileName.substring(dotIndex, fileName.length());
		}
		return extension;
	}

	public static String getFileNameExtension(String fileName) {
		return getFileNameExtension(new File(fileName));
	}

	public static boolean deleteFile(String filePath) {
		boolean deleted;
		// A null path or a file that does not exist counts as deleted, so callers only see false
		// when File.delete itself fails.
		if (filePath == null) {
			deleted = true;
		} else {
			File file = new File(filePath);
			if (file.exists()) {
				XLog.d(Files.class, "Deleting %s", filePath);
				deleted = file.delete();
			} else {
				deleted = true;
			}
		}
		return deleted;
	}

	public static void deleteRecursively(File dir) {
		// Children are deleted first because File.delete cannot remove a directory that still has
		// entries.
		if (dir.isDirectory()) {
			for (File sub : dir.listFiles()) {
				deleteRecursively(sub);
			}
		}
		dir.delete();
	}

	/**
	 * Moves a file from one location to another.
	 * @param from
	 * @param to
	 * @return True if the copy and move is successful.
	 */
	public static boolean moveFile(File from, File to) {
		boolean copiedSuccessfully = copyFile(from, to);
		// The && short-circuits, so the source is deleted only after a successful copy and
		// survives a failed one.
		boolean deletedSuccessfully = copiedSuccessfully && from.delete();
		return copiedSuccessfully && deletedSuccessfully;
	}

	/**
	 * Copy file to file.
	 * 
	 * @param fromFile
	 *            the from file
	 * @param toFile
	 *            the to file
	 */
	public static boolean copyFile(File fromFile, File toFile) {
		if (fromFile.isDirectory() || toFile.isDirectory()) {
			throw new IllegalArgumentException("Cannot copy directories");
		}
		BufferedInputStream from = null;
		OutputStream to = null;
		boolean success = false;
		try {
			from = new BufferedInputStream(new FileInputStream(fromFile.getPath()));
			// FileOutputStream truncates an existing destination, so its old contents are
			// replaced.
			to = new FileOutputStream(toFile);
			copyFile(from, to);
			to.flush();
			success = true;
		} catch (IOException e) {
			XLog.e(Files.class, e, "Failed copying %s into %s", fromFile.getPath(), toFile.getPath());
		} finally {
			// Both streams are closed in finally whether or not the copy succeeded.
			IO.closeQuietly(from);
			IO.closeQuietly(to);
		}
		return success;
	}

	public static void copyFile(InputStream fromFile, OutputStream toFile) throws IOException {
		// Uses a 1024-byte buffer when the caller gives no size.
		copyFile(fromFile, toFile, 1024);
	}

	public static void copyFile(InputStream fromFile, OutputStream toFile, int segmentSize) throws IOException {
		byte[] segment = new byte[segmentSize];
		copyFile(fromFile, toFile, segment);
	}

	public static void copyFile(InputStream fromFile, OutputStream toFile, byte[] segmentToReuse) throws IOException {
		byte[] segment = segmentToReuse;
		int bytesRead;
		// Writes only the bytesRead count from each read, so a short final read does not copy
		// stale buffer bytes. Neither stream is closed here; the caller owns them.
		while ((bytesRead = fromFile.read(segment)) != -1) {
			toFile.write(segment, 0, bytesRead);
		}
	}

	/**
	 * Find files in a directory with a given extension.
	 * 
	 * @param path
	 *            The directory to look in for files.
	 * @param extension
	 *            The extension to look for.
	 * @return A list of the given files. The list is sorted in reverse
	 *         alphabetical order.
	 */
	public static List<String> findFilesWithExtension(String path, String extension) {
		File dir = new File(path);
		// list() returns null when the path is not a readable directory, which yields an empty
		// result.
		String[] fileList = dir.list();
		List<String> pastProjects = new ArrayList<String>();
		if (fileList == null) {
			return pastProjects;
		}

		for (String currentFile : fileList) {

			if (currentFile.endsWith(extension)) {
				// No separator is added, so path must already end with one, e.g. "/data/" plus
				// "a.txt" gives "/data/a.txt". The suffix match is case-sensitive.
				pastProjects.add(path + currentFile);
			}

		}
		// Reverse order puts "b.txt" before "a.txt".
		Collections.sort(pastProjects, Collections.reverseOrder());
		return pastProjects;
	}
	
	/**
	 * Joins each segment under the previous one, so buildFile(base, "a", "b") is base/a/b; with no
	 * segments it returns base.
	 */
	public static File buildFile(File base, String... paths) {
		File file = base;
		for (String path : paths) {
			file = new File(file, path);
		}
		return file;
	}
}
