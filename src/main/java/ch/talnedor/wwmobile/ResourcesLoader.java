/*
 * Runs queued avatar download requests on a background worker. For a LOAD_AVATAR intent it sizes
 * images for the screen density and sends the stored checksum for that avatar id to the server's
 * get_avatar call. requestWithAuth adds the session id, user name and an MD5 of password plus
 * timestamp to each request. readResponse decodes the body and takes a new session id and
 * timestamp from it for the next request. A reply containing <avatars> goes to saveAvatars, which
 * parses each tag with extractAttribute, masks and scales the picture, and writes one PNG per
 * status badge plus a checksum file into the app's files directory.
 */
package ch.talnedor.wwmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ResourcesLoader extends IntentService {
    /**
     * Counts failed tries for the current avatar request. Both readResponse and onHandleIntent
     * increment it, and onHandleIntent resets it to 0 for each request.
     */
    private int authAttempts;
    private String sessionId = "";	//Store the session ID
    /**
     * Salt for the password hash, updated from each reply's Timestamp value, so the first request
     * hashes the password with an empty string.
     */
    private String timestamp = "";	//Store the timestamp
    /**
     * Pixel sizes used by saveAvatars. These defaults match density 1.0, and onHandleIntent
     * overwrites them before any avatar is saved. badgeOffset equals avatarSize minus badgeSize,
     * which puts the status dot in the bottom-right corner.
     */
    private int avatarSize = 66;
    private int badgeSize = 20;
    private int badgeOffset = 46;

    public ResourcesLoader() {
        super("ResourcesLoader");
    }

    /**
     * Appends sid, authUser and authPassword to urlStr, which must already carry a query string
     * because the first addition starts with &. The password goes out only as md5(password +
     * timestamp). IO errors, including the one getInputStream throws on an error status, reach the
     * caller's retry loop; the stream is closed in finally.
     */
    private String requestWithAuth(String urlStr, String username, String password) throws IOException {
        URL url;
        String correctUrl = urlStr;
        InputStream is = null;

        try {
            url = new URL(correctUrl + "&sid=" + sessionId + "&authUser=" + username + "&authPassword=" + md5(password + timestamp));

            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000); //milliseconds
            conn.setConnectTimeout(4000); //4 seconds load timeout
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();
            conn.getResponseCode();
            is = conn.getInputStream();

            // A reply without a length (chunked) is read to its end.
            String length = conn.getHeaderField("Content-Length");
            // A malformed Content-Length makes parseInt throw NumberFormatException, which
            // onHandleIntent's catch counts as a failed try.
            int contentLength = length == null ? Integer.MAX_VALUE : Integer.parseInt(length);
            String encoding = conn.getHeaderField("Content-Transfer-Encoding");
            boolean isBase64 = encoding != null && encoding.toLowerCase(Locale.ROOT).equals("base64");

            return readResponse(is, contentLength, isBase64);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex digits. %032x puts back the
     * leading zeros that BigInteger drops, so a digest starting with byte 0x0f still yields 32
     * characters. Returns an empty string if the runtime lacks MD5.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            byte[] data = s.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(data);
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Walks every <avatar .../> tag in the reply from left to right. Each tag is handled inside
     * its own try, so an error in one tag is logged and the loop moves on from that tag's end.
     * Later avatars are still saved.
     */
    private void saveAvatars(String avatarxml) {
        int avatarID = 0;
        String csum = "";
        String datab64 = "";
        String clearint = "";

        Context context = getBaseContext();
        String filePrefix;
        BitmapDrawable drawable;

        int endAvatar;
        int fromIndex = 0;
        int startAvatar = avatarxml.indexOf("<avatar ", fromIndex);

        while (startAvatar >= 0) {
            endAvatar = avatarxml.indexOf("/>", startAvatar);
            // a tag cut off without its end closes the list
            if (endAvatar < 0) break;

            try {
                // The slice runs from "<avatar " up to, but not including, "/>", so attributes are
                // looked up only within this one tag.
                String av = avatarxml.substring(startAvatar, endAvatar);
                avatarID = Integer.parseInt(extractAttribute(av, "id"));
                datab64 = extractAttribute(av, "data");
                csum = extractAttribute(av, "csum");
                clearint = extractAttribute(av, "clear");

                File fAvail = null;
                File fAway = null;
                File fDnd = null;
                File fOffline = null;
                File fChecksum = null;

                File directory = context.getFilesDir();
                // Every file for this avatar starts with the files directory plus the numeric id;
                // id 7 gives .../7_availb.png and .../7b.csum.
                filePrefix = directory + "/" + avatarID;

                if (clearint != null) {
                    // clear="1" deletes the four status images and the checksum. Without the
                    // checksum, the next request for this id sends an empty csum.
                    if (clearint.equals("1")) {
                        //remove all images and checksum
                        fAvail = new File(filePrefix + "_availb.png");
                        if (fAvail.exists()) {
                            fAvail.delete();
                        }
                        fAway = new File(filePrefix + "_awayb.png");
                        if (fAway.exists()) {
                            fAway.delete();
                        }
                        fDnd = new File(filePrefix + "_dndb.png");
                        if (fDnd.exists()) {
                            fDnd.delete();
                        }
                        fOffline = new File(filePrefix + "_offlineb.png");
                        if (fOffline.exists()) {
                            fOffline.delete();
                        }
                        fChecksum = new File(filePrefix + "b.csum");
                        if (fChecksum.exists()) {
                            fChecksum.delete();
                        }
                        //go on with the next image
                        fromIndex = endAvatar;
                        startAvatar = avatarxml.indexOf("<avatar ", fromIndex);
                        continue;
                    }
                }

                if (datab64 == null) {
                    //go on with the next image
                    fromIndex = endAvatar;
                    startAvatar = avatarxml.indexOf("<avatar ", fromIndex);
                    continue;
                }
                if (datab64.length() <= 0) {
                    //go on with the next image
                    fromIndex = endAvatar;
                    startAvatar = avatarxml.indexOf("<avatar ", fromIndex);
                    continue;
                }
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below logs for this tag only.
                byte[] imagedata = Base64.decode(datab64, Base64.DEFAULT);
                if (imagedata.length <= 0) {
                    //go on with the next image
                    fromIndex = endAvatar;
                    startAvatar = avatarxml.indexOf("<avatar ", fromIndex);
                    continue;
                }
                Log.d("ResourcesLoader", "we got new avatars");

                //store status images
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                final Bitmap bmp = BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length, options);

                Bitmap bitmap = Bitmap.createScaledBitmap(bmp, avatarSize, avatarSize, true);
                Bitmap border = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.avatar_mask);
                border = Bitmap.createScaledBitmap(border, avatarSize, avatarSize, true);
                Bitmap resizedBitmap = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setFilterBitmap(false);
                // DST_OUT keeps the destination only where the source is transparent, so drawing
                // avatar_mask with this paint cuts the photo away wherever the mask is opaque.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                Bitmap avail = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.dot_avail);
                avail = Bitmap.createScaledBitmap(avail, badgeSize, badgeSize, true);
                // The canvas draws straight into resizedBitmap, which is also the bitmap inside
                // drawable, so each later compress saves the canvas as it stands at that moment.
                Canvas canvas = new Canvas(resizedBitmap);
                canvas.drawARGB(0, 0, 0, 0);
                canvas.drawBitmap(bitmap, 0, 0, null);
                canvas.drawBitmap(border, 0, 0, paint);
                canvas.drawBitmap(avail, badgeOffset, badgeOffset, null);
                drawable = new BitmapDrawable(resizedBitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                //save bitmap to PNG

                FileOutputStream out = new FileOutputStream(directory + "/" + avatarID + "_avail_t.png");
                drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 98, out);
                out.close();

                fAvail = new File(directory + "/" + avatarID + "_avail_t.png");
                File fAvailb = new File(directory + "/" + avatarID + "_availb.png");
                fAvail.renameTo(fAvailb);


                // The away, dnd and offline dots are drawn onto the same canvas at the same spot,
                // over the previous dot, before each save.
                Bitmap away = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.dot_away);
                away = Bitmap.createScaledBitmap(away, badgeSize, badgeSize, true);
                canvas.drawBitmap(away, badgeOffset, badgeOffset, null);
                out = new FileOutputStream(directory + "/" + avatarID + "_away_t.png");
                drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 98, out);
                out.close();
                fAway = new File(directory + "/" + avatarID + "_away_t.png");
                File fAwayb = new File(directory + "/" + avatarID + "_awayb.png");
                fAway.renameTo(fAwayb);

                Bitmap dnd = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.dot_dnd);
                dnd = Bitmap.createScaledBitmap(dnd, badgeSize, badgeSize, true);
                canvas.drawBitmap(dnd, badgeOffset, badgeOffset, null);
                out = new FileOutputStream(directory + "/" + avatarID + "_dnd_t.png");
                drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 98, out);
                out.close();
                fDnd = new File(directory + "/" + avatarID + "_dnd_t.png");
                File fDndb = new File(directory + "/" + avatarID + "_dndb.png");
                fDnd.renameTo(fDndb);

                Bitmap offline = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.dot_offline);
                offline = Bitmap.createScaledBitmap(offline, badgeSize, badgeSize, true);
                canvas.drawBitmap(offline, badgeOffset, badgeOffset, null);
                out = new FileOutputStream(directory + "/" + avatarID + "_offline_t.png");
                drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 98, out);
                out.close();
                fOffline = new File(directory + "/" + avatarID + "_offline_t.png");
                File fOfflineb = new File(directory + "/" + avatarID + "_offlineb.png");
                fOffline.renameTo(fOfflineb);
                // the checksum is kept once all four images are saved
                writeFile(csum, avatarID + "b.csum", this);
                // Files for this id named without the b suffix are removed once the new set
                // exists.
                fAvail = new File(directory + "/" + avatarID + "_avail.png");
                if (fAvail.exists()) {
                    fAvail.delete();
                }
                fAway = new File(directory + "/" + avatarID + "_away.png");
                if (fAway.exists()) {
                    fAway.delete();
                }
                fDnd = new File(directory + "/" + avatarID + "_dnd.png");
                if (fDnd.exists()) {
                    fDnd.delete();
                }
                fOffline = new File(directory + "/" + avatarID + "_offline.png");
                if (fOffline.exists()) {
                    fOffline.delete();
                }
            } catch (Exception ex) {
                Log.d("ResourcesLoader", "got exception: " + ex.toString());
            }
            //find next image
            fromIndex = endAvatar;
            startAvatar = avatarxml.indexOf("<avatar ", fromIndex);
        }
    }

    /**
     * Writes fileData to a private file in the app's files directory, the same directory the
     * avatar paths are built from, replacing any earlier content. Logs the error and returns false
     * when the write fails.
     */
    private boolean writeFile(String fileData, String fileName, Context context) {
        boolean result = false;
        try {
            OutputStreamWriter file = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            file.write(fileData);
            file.close();
            result = true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            result = false;
        }
        return result;
    }


    /**
     * Extracts a given attribute from a piece of string
     *
     * @param str  String containing the attributes
     * @param attr Attribute inside the string
     * @return value of the attribute
     */
    public String extractAttribute(String str, String attr) {
        // Finds the first "attr=" in str and takes the character after '=' as the delimiter,
        // normally a quote; the value runs up to the next occurrence of that character. For str
        // 'id="7" data="x"' and attr id, p0 lands on 7 and the result is 7. A missing attribute or
        // a missing closing delimiter gives an empty string, never null.
        int p0 = str.indexOf(attr + "=");

        if (p0 == -1) {
            return new String("");
        }

        char delimiter = str.charAt(p0 + attr.length() + 1);
        p0 += attr.length() + 2;

        int p1 = str.indexOf(delimiter, p0);
        if (p1 > -1) {
            return str.substring(p0, p1).replace("&amp;", "&");
        }

        return new String("");
    }

    /**
     * Reads the response from a http request
     *
     * @param is              Response InputStream
     * @param contentLength   Length of the response string in the InputStream, Integer.MAX_VALUE
     *                        when the reply gives none
     * @param binaryEncrypted true if the data is Base64 encoded
     * @return Request response
     * @throws java.io.IOException
     */
    public String readResponse(InputStream is, int contentLength, boolean binaryEncrypted) throws IOException {
        // Reads the whole body, then takes sessionId and timestamp from a
        // <sessionData>...<sessionData/> block if there is one, and returns the text after that
        // block. A 401 line anywhere in the body returns NEED_AUTH instead.
        String response;
        if (binaryEncrypted) {
            try {
                Base64InputStream b64is = new Base64InputStream(is, Base64.DEFAULT);

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int numRead = 0, offset = 0;

                // Wait until the len bytes have been read, or the end of a reply without a length
                while (offset < contentLength && (numRead = b64is.read(chunk, 0, Math.min(chunk.length, contentLength - offset))) > -1) {
                    buffer.write(chunk, 0, numRead);
                    offset += numRead;
                }

                response = buffer.toString("UTF-8");
            } catch (Exception ex) {
                return new String("");
            }
        } else {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // available() only sizes the builder. readLine strips line endings, and a newline is
            // added back after every line, including the last.
            StringBuilder sb = new StringBuilder(is.available());
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }

            response = sb.toString();
        }

        int responseStart = 0;
        int responseEnd = 0;

        //Extract and store the session ID
        if (response.contains("<sessionData>")) {
            responseStart = response.indexOf("<sessionData>");
            responseEnd = response.indexOf("<sessionData/>");

            if (responseStart > -1 && responseEnd > -1) {
                // 13 is the length of "<sessionData>", so sessioStr is the text between the
                // opening and closing markers.
                String sessioStr = response.substring(responseStart + 13, responseEnd);

                if (sessioStr.contains("Timestamp: <")) {
                    // 12 is the length of "Timestamp: <" and 10 below is the length of "Session:
                    // <"; each value runs up to the next '>'.
                    int valueStart = sessioStr.indexOf("Timestamp: <") + 12;
                    int valueEnd = sessioStr.indexOf(">", valueStart);

                    if (valueStart > -1 && valueEnd > -1) {
                        timestamp = sessioStr.substring(valueStart, valueEnd);
                    }
                }

                if (sessioStr.contains("Session: <")) {
                    int valueStart = sessioStr.indexOf("Session: <") + 10;
                    int valueEnd = sessioStr.indexOf(">", valueStart);

                    if (valueStart > -1 && valueEnd > -1)
                        sessionId = sessioStr.substring(valueStart, valueEnd);
                }
            }
        }

        //Is authentication required?
        if (response.contains("HTTP/1.1 401 Authentication Required")) {
            authAttempts += 1;
            return new String("NEED_AUTH");
        }

        // responseEnd stays 0 when there is no session block and is -1 when the closing marker is
        // missing, so only a complete block is cut off. 14 is the length of "<sessionData/>".
        if (responseEnd > 0)
            response = response.substring(responseEnd + 14);

        return response;
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenDensity = metrics.density;
        // Common densities use fixed sizes; any other density scales the base sizes of 66 and 20
        // pixels. Density 2.625 gives avatarSize round(173.25)=173, badgeSize round(52.5)=53 and
        // badgeOffset 120.
        if (screenDensity == 1.0) {
            avatarSize = 66;
            badgeSize = 20;
            badgeOffset = 46;
        } else if (screenDensity == 1.5) {
            avatarSize = 100;
            badgeSize = 30;
            badgeOffset = 70;
        } else if (screenDensity == 2.0) {
            avatarSize = 133;
            badgeSize = 40;
            badgeOffset = 93;
        } else if (screenDensity == 3.0) {
            avatarSize = 200;
            badgeSize = 60;
            badgeOffset = 140;
        } else if (screenDensity == 4.0) {
            avatarSize = 267;
            badgeSize = 80;
            badgeOffset = 187;
        } else {
            avatarSize = Math.round(66 * metrics.density);
            badgeSize = Math.round(20 * metrics.density);
            badgeOffset = avatarSize - badgeSize;
        }
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("ch.talnedor.wwmobile.LOAD_AVATAR")) {
                String imgUrl;
                int id = intent.getIntExtra("id", 0);
                String username = intent.getStringExtra("username");
                String password = intent.getStringExtra("password");
                String server = intent.getStringExtra("server");
                boolean validResponse = false;
                String checksum = "";
                // Only the first line of the stored checksum is used; a missing, unreadable or
                // empty file sends an empty csum.
                File checksumFile = new File(getFilesDir() + "/" + id + "b.csum");
                if (checksumFile.exists()) {
                    try {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(checksumFile));
                        checksum = bufferedReader.readLine();
                        bufferedReader.close();
                    } catch (IOException e) {
                        checksum = "";
                    }
                    if (checksum == null) {
                        checksum = "";
                    }
                } else {
                    checksum = "";
                }
                // id defaults to 0 when the extra is missing, and an id of 0 or below sends no
                // request.
                if (id > 0) {
                    authAttempts = 0;
                    imgUrl = "https://" + server + "/cti.php?function=get_avatar&avatar_ids=" + id + "&csum=" + checksum.trim();

                    String httpRes = "NEED_AUTH";
                    // When every reply is NEED_AUTH, readResponse and the else branch each add 1,
                    // so authAttempts goes 2, 4, 6 and the loop stops after three requests. An
                    // exception adds only 1, allowing up to five tries.
                    while ((authAttempts < 5) && (!validResponse)) {
                        try {
                            httpRes = requestWithAuth(imgUrl, username, password);

                            if (!httpRes.equals("NEED_AUTH")) {
                                validResponse = true;
                            } else {
                                authAttempts++;
                            }
                        } catch (Exception ex) {
                            authAttempts++;
                            httpRes = "";
                        }
                    }
                    // Only a successful reply containing <avatars> is parsed; anything else leaves
                    // the stored files untouched.
                    if (validResponse && httpRes.contains("<avatars>")) {
                        saveAvatars(httpRes);
                    }
                }
            }
        }
    }
}
