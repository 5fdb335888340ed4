/*
 * Stateless static helpers grouped by purpose: text normalising, id generation, request
 * encryption, time conversion and file I/O. Many methods are aliases that delegate to one
 * implementation, such as normalize, startOfDay, randomString, buildKey and deleteRecursively, so
 * changing that implementation changes every alias. The only shared state is the constant
 * durations, the UTF-8 charset and one SecureRandom for IVs. Blank handling is central: isBlank
 * treats the text "null" as empty, and the normalising methods all rely on it.
 */
package com.velbevik.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text, date, file and request-encoding helpers shared by the whole app.
 * <p>
 * Dates in the database are "stored times": the wall-clock time of the event read as GMT (the
 * server sends "yyyy-MM-dd'T'HH:mm:ss" and the importers parse it in GMT). toStoredTime turns a
 * local instant into that form and toLocalTime turns it back, so a date shows the same clock time
 * on any device.
 * <p>
 * Requests to the own servers carry their JSON dictionary encrypted (the request-dictionary
 * header, "...-Dict", or the body): the key is the three parts of an R.string triple joined (buildKey), the cipher is
 * AES-256/CBC/PKCS5Padding with the SHA-256 of that key as AES key, and the output is a random
 * 16-byte IV followed by the cipher text; callers Base64 it.
 */
public final class StringUtils {

    private static final long MINUTE_MS = 60000L;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    /**
     * 86,400,000 ms. daysBetween and differenceInDays divide by it, so a day always counts as 24
     * hours here, whatever the daylight-saving rules.
     */
    private static final long DAY_MS = 24 * HOUR_MS;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * One generator for all IVs. SecureRandom is thread-safe, so concurrent encrypt calls may
     * share it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    // ---- text ----

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    /**
     * True for null, empty, only whitespace, or the text "null" that JSONObject.optString gives
     * for a JSON null.
     */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        String t = s.toString().trim();
        // The comparison ignores case and the trimmed whitespace, so " NULL " is blank too, while
        // a word such as "nullable" is not.
        return t.length() == 0 || "null".equalsIgnoreCase(t);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String orEmpty(String s) {
        return nullToEmpty(s);
    }

    public static String safeString(String s) {
        return nullToEmpty(s);
    }

    public static String safeText(String s) {
        return isBlank(s) ? "" : s.trim();
    }

    public static String asString(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * Null and the JSON "null" text give "", anything else is trimmed.
     */
    public static String normalize(String s) {
        return isBlank(s) ? "" : s.trim();
    }

    public static String sanitize(String s) {
        return normalize(s);
    }

    public static String clean(String s) {
        return normalize(s);
    }

    public static String trim(String s) {
        // Unlike normalize, the text "null" survives here; only a real null gives "".
        return s == null ? "" : s.trim();
    }

    /**
     * Drops HTML tags and entities' markup and collapses runs of white space.
     */
    public static String cleanText(String s) {
        if (s == null) return "";
        // Tags become spaces rather than vanishing, so "a<br>b" gives "a b" and not "ab". Only
        // &nbsp; is replaced and other entities stay as they are; the final trim removes the
        // spaces left at either end.
        return s.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    public static String formatHeader(String s) {
        return normalize(s);
    }

    /**
     * Trimmed, with the first letter in upper case ("  museum of art" gives "Museum of art").
     */
    public static String formatTitle(String s) {
        return capitalizeFirst(normalize(s));
    }

    public static String capitalizeFirst(String s) {
        // Null and "" both return "", so callers never get null back.
        if (isEmpty(s)) return nullToEmpty(s);
        // Only the first char changes and the rest keeps its case, unlike capitalize.
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /**
     * Every word starts with an upper-case letter, the rest in lower case ("NEW YORK" gives "New
     * York").
     */
    public static String capitalize(String s) {
        if (isBlank(s)) return "";
        StringBuilder sb = new StringBuilder(s.length());
        boolean start = true;
        // Lower-casing everything first means only word starts end up in upper case: "saint-JEAN"
        // gives "Saint-Jean" and "McDonald" gives "Mcdonald".
        for (char c : s.toLowerCase(Locale.getDefault()).toCharArray()) {
            sb.append(start ? Character.toUpperCase(c) : c);
            // The flag carries over to the next char, so a letter after a space or hyphen starts a
            // word; runs of spaces are kept as they are.
            start = Character.isWhitespace(c) || c == '-';
        }
        return sb.toString();
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        // Blank includes the "null" text, so optString results fall back too, and all-space text
        // gives the default rather than a trimmed empty string.
        return isBlank(s) ? defaultValue : s;
    }

    public static String orDefault(String s, String defaultValue) {
        return defaultIfEmpty(s, defaultValue);
    }

    /**
     * Windows and old Mac line breaks become "\n".
     */
    public static String normalizeLineBreaks(String s) {
        // "\r\n" must be replaced first: replacing a lone '\r' first would turn "\r\n" into two
        // line breaks.
        return s == null ? "" : s.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Line breaks become "<br>" and a lone "&" is escaped, so the text can go into an HTML page.
     */
    public static String normalizeHtml(String html) {
        if (html == null) return "";
        // The lookahead leaves named and decimal entities alone, so "Tom & Jerry &amp; co" gives
        // "Tom &amp; Jerry &amp; co". "\r\n" is replaced before "\n" so that it becomes a single
        // <br>.
        return html.replaceAll("&(?![a-zA-Z]+;|#[0-9]+;)", "&amp;").replace("\r\n", "<br>").replace("\n", "<br>");
    }

    /**
     * Removes the suffix from the end of the text if it is there ("1,2,3," gives "1,2,3").
     */
    public static String removeTrailing(String suffix, String s) {
        if (s == null) return "";
        // Only one occurrence is removed: "1,2,," with "," gives "1,2,". An empty or null suffix
        // leaves the text unchanged.
        return suffix != null && suffix.length() > 0 && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /**
     * Comma-separated ids ("3,5,8") added to the given list, or to a new one when it is null.
     * Items that are not numbers are skipped.
     */
    public static ArrayList<Integer> toIdList(String csv, ArrayList<Integer> into) {
        // A given list is changed in place and returned, so repeated calls with the same list add
        // up in it.
        ArrayList<Integer> list = into != null ? into : new ArrayList<Integer>();
        if (isBlank(csv)) return list;
        // split drops trailing empty parts. An empty middle part, as in "3,,5", fails to parse and
        // is skipped, giving [3, 5]. Spaces around the numbers are trimmed.
        for (String part : csv.split(",")) {
            try {
                list.add(Integer.valueOf(part.trim()));
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return list;
    }

    public static ArrayList<Integer> splitValues(String csv, ArrayList<Integer> into) {
        return toIdList(csv, into);
    }

    public static Double[] toDoubleArray(List<? extends Number> values) {
        // A null list gives null, not an empty array; a null element throws NullPointerException
        // when doubleValue is called on it.
        if (values == null) return null;
        Double[] result = new Double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i).doubleValue();
        }
        return result;
    }

    public static void clearArray(Object[] array) {
        // The array keeps its length; only its slots are emptied.
        if (array != null) java.util.Arrays.fill(array, null);
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmptyArray(Object[] array) {
        return isArrayEmpty(array);
    }

    public static boolean isEmptyList(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptyBuilder(CharSequence sb) {
        return isEmpty(sb);
    }

    // ---- ids ----

    public static String randomString() {
        // A random UUID string of 36 characters with hyphens. Every id alias below returns one, so
        // ids of all kinds share this format.
        return UUID.randomUUID().toString();
    }

    public static String newUuid() {
        return randomString();
    }

    public static String generateId() {
        return randomString();
    }

    public static String generateUniqueId() {
        return randomString();
    }

    public static String newTripId() {
        return randomString();
    }

    public static String newId() {
        return randomString();
    }

    public static String newLocalId() {
        return randomString();
    }

    public static String newPoiId() {
        return randomString();
    }

    public static String newPoiLocalId() {
        return randomString();
    }

    public static String newEntryLocalId() {
        return randomString();
    }

    public static String newJournalLocalId() {
        return randomString();
    }

    // ---- request encoding ----

    /**
     * The secret of one endpoint: the three parts of its R.string triple (_sk, _em, _ss) joined.
     */
    public static String buildKey(String part1, String part2, String part3) {
        // Null parts count as empty, so a missing part shortens the key rather than raising an
        // error.
        return nullToEmpty(part1) + nullToEmpty(part2) + nullToEmpty(part3);
    }

    public static String buildSecret(String part1, String part2, String part3) {
        return buildKey(part1, part2, part3);
    }

    public static String buildToken(String part1, String part2, String part3) {
        return buildKey(part1, part2, part3);
    }

    public static String joinParts(String part1, String part2, String part3) {
        return buildKey(part1, part2, part3);
    }

    /**
     * AES-256/CBC/PKCS5Padding with SHA-256(secret) as key; returns the random IV (16 bytes)
     * followed by the cipher text.
     */
    public static byte[] encrypt(byte[] data, String secret) {
        try {
            // SHA-256 always yields 32 bytes, so a secret of any length becomes an AES-256 key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(nullToEmpty(secret).getBytes(UTF_8));
            byte[] iv = new byte[16];
            // A fresh random IV for each call makes the same data encrypt differently every time;
            // the receiver must read the first 16 bytes as the IV.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // PKCS5 padding adds 1 to 16 bytes, up to a multiple of 16: 20 bytes of data give a
            // 32-byte body and 48 bytes in all, while 32 bytes give a 48-byte body and 64 in all.
            byte[] body = cipher.doFinal(data);
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions, such as a missing algorithm or a bad key, become
            // unchecked, so callers don't have to catch them.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encryptBytes(byte[] data, String secret) {
        return encrypt(data, secret);
    }

    // ---- time ----

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The current time as a stored time.
     */
    public static long now() {
        // Compare currentTimeMillis, which returns the raw instant; mixing the two forms shifts
        // times by the zone offset.
        return toStoredTime(System.currentTimeMillis());
    }

    public static long nowMillis() {
        return now();
    }

    public static long currentUtcTime() {
        return now();
    }

    /**
     * Seconds since 1970, the unit of the content timestamps.
     */
    public static long currentTime() {
        // Integer division drops the milliseconds rather than rounding.
        return System.currentTimeMillis() / 1000L;
    }

    public static Date getGmtDate() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
    }

    /**
     * Local instant to stored time: the same wall-clock time read as GMT.
     */
    public static long toStoredTime(long localMillis) {
        // getOffset includes daylight saving at that instant. With an offset of +2 h, 08:00 GMT
        // (10:00 local) becomes 10:00 GMT; west of GMT the offset is negative and the value moves
        // back.
        return localMillis + TimeZone.getDefault().getOffset(localMillis);
    }

    public static long toUtc(long localMillis) {
        return toStoredTime(localMillis);
    }

    public static long fromMillis(long localMillis) {
        return toStoredTime(localMillis);
    }

    /**
     * Stored time back to the local instant with the same wall-clock time.
     */
    public static long toLocalTime(long storedMillis) {
        // The first guess uses the offset at the stored value itself, and the result is then
        // recomputed with the offset at that guessed local instant. Example at +2 h: a stored
        // 10:00 gives 08:00 GMT, which shows as 10:00 local.
        long local = storedMillis - TimeZone.getDefault().getOffset(storedMillis);
        // near a daylight-saving change the offset at the local instant can differ
        return storedMillis - TimeZone.getDefault().getOffset(local);
    }

    public static long toMillis(long storedMillis) {
        return toLocalTime(storedMillis);
    }

    public static long convertDate(long storedMillis) {
        // Zero and negative values mean no date and pass through unchanged.
        return storedMillis > 0 ? toLocalTime(storedMillis) : storedMillis;
    }

    /**
     * Drops the milliseconds: times go to the server as whole seconds.
     */
    public static long normalizeTime(long millis) {
        // 1,234,567 gives 1,234,000. For negative values % is negative, so -1,500 gives -1,000,
        // rounding toward zero.
        return millis - millis % 1000L;
    }

    /**
     * A time of day from the server ("9:30", "09:30:00") as "HH:mm"; blank or unreadable text
     * gives "".
     */
    public static String normalizeTime(String time) {
        if (isBlank(time)) return "";
        // Parts after the minutes, such as seconds, are ignored, and "9" alone gives "09:00".
        String[] parts = time.trim().split(":");
        try {
            int hours = Integer.parseInt(parts[0].trim());
            int minutes = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            // Values aren't range-checked, so "25:70" stays "25:70". Locale.US keeps ASCII digits
            // on every device.
            return String.format(Locale.US, "%02d:%02d", hours, minutes);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "9h30" ends up here.
            return "";
        }
    }

    /**
     * Whole days from start to end. An hour of slack absorbs a daylight-saving day of 23 hours,
     * so two local midnights a day apart always give 1.
     */
    public static long daysBetween(long start, long end) {
        long diff = end - start;
        // 23 h gives (23+1)/24 = 1, 25 h gives 26/24 = 1, 47 h gives 2 and 22 h 59 min gives 0.
        // Negative differences mirror this, so -23 h gives -1.
        return diff >= 0 ? (diff + HOUR_MS) / DAY_MS : -((-diff + HOUR_MS) / DAY_MS);
    }

    public static long countDays(long start, long end) {
        return daysBetween(start, end);
    }

    /**
     * Days between the two instants with the fraction (36 hours give 1.5).
     */
    public static double differenceInDays(long start, long end) {
        return (end - start) / (double) DAY_MS;
    }

    public static double durationInDays(long start, long end) {
        return differenceInDays(start, end);
    }

    public static long minutesBetween(long start, long end) {
        // Integer division truncates toward zero: 90 s gives 1 and -90 s gives -1.
        return (end - start) / MINUTE_MS;
    }

    public static long secondsBetween(long start, long end) {
        return (end - start) / 1000L;
    }

    /**
     * Seconds from now until the given time in milliseconds ("now" first, as the callers pass
     * it); negative once it has passed. CheckingFlightReceiver reads it so (hours = value/60/60,
     * alarm at (value - 86400) * 1000 ms).
     */
    public static long timeDifference(long now, long time) {
        return (time - now) / 1000L;
    }

    public static long toDateTime(long seconds) {
        return seconds * 1000L;
    }

    public static Date toDate(long millis) {
        return new Date(millis);
    }

    public static void resetTime(Calendar calendar) {
        // Changes the calendar in place, in its own time zone, and keeps its date fields.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static void clearTime(Calendar calendar) {
        resetTime(calendar);
    }

    /**
     * Local midnight starting the day of the given instant.
     */
    public static long startOfDay(long millis) {
        // Calendar.getInstance uses the device's default zone, so the result depends on where the
        // device is.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        resetTime(c);
        return c.getTimeInMillis();
    }

    public static long toDay(long millis) {
        return startOfDay(millis);
    }

    public static long toDayNumber(long millis) {
        return startOfDay(millis);
    }

    public static long truncateToDay(long millis) {
        return startOfDay(millis);
    }

    public static long truncateTime(long millis) {
        return startOfDay(millis);
    }

    public static long normalizeDay(long millis) {
        return startOfDay(millis);
    }

    /**
     * The start of the local day of the given instant, as a stored time.
     */
    public static long normalizeDate(long millis) {
        // Example at +2 h: any instant of a local day gives that day's local midnight, 22:00 GMT
        // the evening before, and adding 2 h gives 00:00 GMT of the same day.
        return toStoredTime(startOfDay(millis));
    }

    /**
     * The last millisecond of the local day of the given date.
     */
    public static Date endOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The fields are set on the same calendar day, so the result is 23:59:59.999 local even on
        // a day of 23 or 25 hours.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /**
     * True when date lies between start and end, both included; a null bound is open.
     */
    public static boolean isInRange(Date start, Date end, Date date) {
        if (date == null) return false;
        // Both bounds are inclusive, because !before and !after are true when the dates are equal.
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /**
     * Same as isInRange, with the whole last day included.
     */
    public static boolean isDateInRange(Date start, Date end, Date date) {
        // Without endOfDay, an end at local midnight would leave out everything later on that day.
        return isInRange(start, end == null ? null : endOfDay(end), date);
    }

    /**
     * Days, hours and minutes as a number of minutes.
     */
    public static long toDuration(int days, int hours, int minutes) {
        // The long multipliers keep the sum in long arithmetic: 1 day, 2 h and 30 min give 1440 +
        // 120 + 30 = 1590.
        return days * 1440L + hours * 60L + minutes;
    }

    // ---- files ----

    /**
     * Creates the folder (and its parents) when missing and returns its path.
     */
    public static String ensureDir(String path) {
        // The result of mkdirs is ignored, so the path is returned even when the folder could not
        // be created.
        new File(path).mkdirs();
        return path;
    }

    public static boolean createDirectory(String path) {
        File dir = new File(path);
        // isDirectory is checked first because mkdirs returns false for an existing folder, which
        // would read as failure.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureParentDirectory(File file) {
        File parent = file.getParentFile();
        // A bare file name has no parent and needs no folder, so it counts as success.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    public static boolean createFile(File file) {
        try {
            ensureParentDirectory(file);
            // An existing file counts as success and is not truncated; an IOException is logged
            // and reported as false.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            AppUtils.logException(e, false);
            return false;
        }
    }

    /**
     * The last part of a path or URL, without its query ("http://x/a/b.jpg?v=2" gives "b.jpg").
     */
    public static String fileNameFromUrl(String url) {
        if (url == null) return "";
        String s = url;
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        // The query is cut off first, so a slash inside it can't be taken for the last separator.
        // With no slash the whole text is returned, and a trailing slash gives "".
        return s.substring(s.lastIndexOf('/') + 1);
    }

    public static String getFileName(String path) {
        return fileNameFromUrl(path);
    }

    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding the whole byte array at the end keeps a multi-byte UTF-8 character that
            // spans two reads intact.
            return new String(out.toByteArray(), UTF_8);
        } finally {
            // The stream is closed even when reading fails, so the caller must not use it again.
            in.close();
        }
    }

    public static String readText(InputStream in) throws IOException {
        return readStream(in);
    }

    public static String readIntoString(InputStream in) throws IOException {
        return readStream(in);
    }

    public static void writeBytes(byte[] data, String path) throws IOException {
        ensureParentDirectory(new File(path));
        // FileOutputStream truncates an existing file, so the file is replaced rather than
        // appended to.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void writeToFile(String path, String text) throws IOException {
        writeBytes(nullToEmpty(text).getBytes(UTF_8), path);
    }

    public static void writeFile(String path, String text) throws IOException {
        writeToFile(path, text);
    }

    public static void writeText(String path, String text) throws IOException {
        writeToFile(path, text);
    }

    /**
     * Copies the stream into the file and closes the stream.
     */
    public static void copyToFile(InputStream in, String path) throws IOException {
        ensureParentDirectory(new File(path));
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; a read of 0 bytes just loops again.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Copies the file at the source path into the destination file (the callers name the
     * destination first).
     */
    public static void copyFile(File destination, String source) throws IOException {
        // The input stream is opened here and closed by copyToFile. A missing source throws
        // FileNotFoundException before the destination is touched.
        copyToFile(new FileInputStream(source), destination.getPath());
    }

    /**
     * Copies a file, or a folder with everything in it.
     */
    public static void copy(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            destination.mkdirs();
            // Children are copied depth first into a folder of the same name. listFiles gives null
            // when the folder can't be read, and the copy then stays empty.
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(destination, child.getName()));
                }
            }
        } else {
            // A file of the same name at the destination is overwritten.
            copyFile(destination, source.getPath());
        }
    }

    /**
     * Deletes a file, or a folder with everything in it; true when nothing is left.
     */
    public static boolean deleteRecursively(File file) {
        // A missing file counts as deleted, so a second call returns true again.
        if (file == null || !file.exists()) return true;
        // listFiles gives null for a plain file, so only folders recurse. Children go first
        // because File.delete fails on a folder that isn't empty; their results aren't checked,
        // and the final delete reports for the whole tree.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteRecursive(File file) {
        return deleteRecursively(file);
    }

    public static boolean delete(File file) {
        return deleteRecursively(file);
    }

    /**
     * Bytes as text with a unit: 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB".
     */
    public static String formatSize(long bytes) {
        // Below 1024 the value is shown without a fraction.
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // The loop stops at TB, so 2^50 bytes gives "1024.0 TB". 1,048,575 bytes stays in KB at
        // 1023.999…, which is printed as "1024.0 KB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal separator on every device.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
