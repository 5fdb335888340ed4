/*
 * Part of the stand-in for the app's servers (see StandIn): the guide data store. Under its
 * Guides_data_android folder it serves what the data folder's guides/<sku> holds: the content index
 * (index.json, its relative file names made into addresses on the host asked) and the content files
 * on guide-data.example; the map, the name files, and zips that it makes from a guide's folders
 * (wiki, pictures, a zone's streets and metro) or from one file (<name>.zip) on s3.amazonaws.com.
 * The graphics and pictures folders answer the images that a guide's graphics.json names, drawn
 * here as plain pictures of the colour it gives.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuideFiles implements StandIn.Site {

    private static final File GUIDES = new File(StandIn.DATA, "guides");

    /** The path of the store's Guides_data_android folder on this host. */
    private final String root;

    /** @param bucket the bucket of the path ("" on a host of its own) */
    GuideFiles(String bucket) {
        root = bucket + "/Guides_data_android/";
    }

    @Override
    public void serve(Call call) throws Exception {
        if (!"GET".equals(call.method) && !"HEAD".equals(call.method)) {
            call.reply(405, "read only");
            return;
        }
        String key = call.path.startsWith(root) ? call.path.substring(root.length()) : "";
        byte[] data = key.contains("..") || key.indexOf('/') < 0 ? null : find(key, call);
        if (data == null) {
            call.reply(404, "no such file: " + call.path);
        } else {
            call.reply(200, data, key.endsWith(".json") ? "application/json" : "application/octet-stream");
        }
    }

    private byte[] find(String key, Call call) throws Exception {
        String folder = key.substring(0, key.indexOf('/'));
        String name = key.substring(key.indexOf('/') + 1);
        if (folder.equals("graphics") || folder.equals("pictures")) {
            return picture(name);
        }
        File file = new File(GUIDES, key);
        if (file.getName().equals("index.json") && file.isFile()) {
            String base = "https://" + call.host + call.path.substring(0, call.path.lastIndexOf('/') + 1);
            return withAddresses(new JSONObject(read(file)), base).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        File source = new File(GUIDES, key.replaceFirst("\\.zip$", ""));
        return key.endsWith(".zip") && source.exists() ? zip(source) : null;
    }

    /** The index with each relative "url" made an address under base, in its arrays (sort_key_conf) too. */
    private static JSONObject withAddresses(JSONObject json, String base) throws Exception {
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                withAddresses((JSONObject) value, base);
            } else if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    withAddresses(((JSONArray) value).getJSONObject(i), base);
                }
            } else if (key.equals("url") && !String.valueOf(value).contains("://")) {
                json.put(key, base + value);
            }
        }
        return json;
    }

    /** A folder's files (or one file) as a zip, with names relative to the folder. */
    private static byte[] zip(File source) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = source.isDirectory() ? source.listFiles() : new File[]{source};
            java.util.Arrays.sort(files);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The image that a guide's graphics.json names, in its colour; null when none does. */
    private static byte[] picture(String name) throws Exception {
        File[] guides = GUIDES.listFiles();
        for (int i = 0; guides != null && i < guides.length; i++) {
            File list = new File(guides[i], "graphics.json");
            String colour = list.isFile() ? new JSONObject(read(list)).optString(name, null) : null;
            if (colour != null) {
                BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < image.getWidth(); x++) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        image.setRGB(x, y, Color.decode(colour).getRGB());
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", bytes);
                return bytes.toByteArray();
            }
        }
        return null;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
