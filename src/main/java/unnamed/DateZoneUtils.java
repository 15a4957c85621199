/*
 * Static helpers for three jobs: shifting dates between zones, ordering files by a timestamp
 * pattern found in their names, and zipping, copying, moving and deleting files and folder trees.
 * The timestamp helpers share timestampOf, which parses the first regex match with the given
 * DateFormat and gives null when nothing matches or parses. deleteDirectory and cleanDirectory
 * call each other to empty a tree depth first.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Date, zone and file helpers.
 */
public class DateZoneUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static Date parseDate(String value, SimpleDateFormat format) throws ParseException {
		return format.parse(value);
	}

	/**
	 * The wall-clock time that the date shows in zone "from" moved to zone "to": 10:00 in UTC
	 * converted to UTC+2 gives 12:00.
	 */
	public static Date convertDate(Date date, TimeZone from, TimeZone to) {
		long time = date.getTime();
		// For 10:00 moved from UTC+1 to UTC+2 the time changes by -3600000 + 7200000 ms, to 11:00.
		return new Date(time - from.getOffset(time) + to.getOffset(time));
	}

	/**
	 * The time of the first match of the pattern in the file's name, null when none parses.
	 */
	private static Long timestampOf(File file, Pattern pattern, DateFormat format) {
		Matcher matcher = pattern.matcher(file.getName());
		try {
			return matcher.find() ? format.parse(matcher.group()).getTime() : null;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The files whose names hold a timestamp, oldest first.
	 */
	public static File[] filterByDatePattern(File[] files, String regex, ThreadLocal<? extends DateFormat> format) {
		Pattern pattern = Pattern.compile(regex);
		// Files with no parsable timestamp are dropped; the comparator parses each name again on
		// every comparison.
		return Arrays.stream(files).filter(f -> timestampOf(f, pattern, format.get()) != null)
				.sorted(Comparator.comparing(f -> timestampOf(f, pattern, format.get()))).toArray(File[]::new);
	}

	/**
	 * All the files, oldest timestamp first; those with none come first of all.
	 */
	public static File[] sortByTimestamp(File[] files, String regex, DateFormat format) {
		if (files == null)
			return new File[0];
		Pattern pattern = Pattern.compile(regex);
		return Arrays.stream(files).sorted(Comparator.comparing(f -> {
			Long time = timestampOf(f, pattern, format);
			// Long.MIN_VALUE puts files without a timestamp ahead of all others; files with equal
			// keys keep their input order, as the sort is stable.
			return time == null ? Long.MIN_VALUE : time;
		})).toArray(File[]::new);
	}

	/**
	 * Writes the file into "<file>.zip".
	 */
	public static void compressFile(File file) throws IOException {
		// The zip sits beside the file: a.csv gives a.csv.zip holding one entry, a.csv, and the
		// source stays in place.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file.getAbsolutePath() + ".zip"))) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
	}

	public static void deleteFiles(File[] files) {
		for (File file : files)
			file.delete();
	}

	public static void moveFiles(File[] files, File folder) throws IOException {
		// Stops at the first failure, leaving the earlier files already moved; a same-named file
		// in the folder is replaced.
		for (File file : files)
			Files.move(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean copyFile(File source, File target) {
		try {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			AppLogger.trace(e, ErrorCode.GENERAL, "Unable to copy %s to %s", source, target);
			return false;
		}
	}

	public static boolean copyDirectory(File source, File target) {
		Path from = source.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Files.walk lists a folder before its contents, so each target folder exists
				// before its files are copied; the root itself relativizes to an empty path and
				// maps to target.
				Path to = target.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(to);
				else
					Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			AppLogger.trace(e, ErrorCode.GENERAL, "Unable to copy %s to %s", source, target);
			return false;
		}
	}

	public static boolean deleteDirectory(File folder) {
		cleanDirectory(folder);
		// False when the folder does not exist or still holds something that could not be deleted.
		return folder.delete();
	}

	/**
	 * Deletes what the folder holds, and keeps the folder.
	 */
	public static void cleanDirectory(File folder) {
		File[] files = folder.listFiles();
		// Null when the folder is missing or not a folder: nothing to do.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory())
				deleteDirectory(file);
			else
				file.delete();
		}
	}
}
