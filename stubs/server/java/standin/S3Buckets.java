/*
 * Part of the stand-in for the app's servers (see StandIn): Amazon S3 at https://s3.amazonaws.com,
 * path style (/<bucket>/<key>), as the AWS SDK's client reaches it. The guide data bucket's files
 * are the guide store's (GuideFiles); in the other buckets an object PUT is kept (after the checks
 * of S3: a key, and the body's MD5 when Content-MD5 names one) and answered with an ETag of that
 * MD5, as S3 does; a GET answers a kept object.
 */
package standin;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class S3Buckets implements StandIn.Site {

    private final String guideBucket;
    private final GuideFiles guideFiles;
    /** "/<bucket>/<key>" to the object's bytes. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    S3Buckets(String guideBucket) {
        this.guideBucket = guideBucket;
        guideFiles = new GuideFiles(guideBucket);
    }

    @Override
    public void serve(Call call) throws Exception {
        if (call.path.startsWith(guideBucket + "/")) {
            guideFiles.serve(call);
        } else if ("PUT".equals(call.method) && call.path.indexOf('/', 1) > 1 && !call.path.endsWith("/")) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(call.body());
            String sent = call.header("Content-MD5");
            if (sent != null && !sent.equals(Base64.getEncoder().encodeToString(md5))) {
                call.reply(400, "<Error><Code>BadDigest</Code></Error>".getBytes("UTF-8"), "application/xml");
                return;
            }
            objects.put(call.path, call.body());
            StringBuilder etag = new StringBuilder();
            for (byte b : md5) {
                etag.append(String.format("%02x", b));
            }
            call.replyHeader("ETag", "\"" + etag + "\"");
            call.reply(200, new byte[0], "application/xml");
        } else if (("GET".equals(call.method) || "HEAD".equals(call.method)) && objects.containsKey(call.path)) {
            // The type here is always application/octet-stream, where S3 gives back the
            // Content-Type stored with the object at its PUT.
            call.reply(200, objects.get(call.path), "application/octet-stream");
        } else {
            call.reply(404, "<Error><Code>NoSuchKey</Code></Error>".getBytes("UTF-8"), "application/xml");
        }
    }
}
