/*
 * Lets JavaScript in a WebView write page-supplied content into the device's public Pictures
 * directory, either as raw text ("TXT") or as a base64 data URL decoded and re-encoded as JPEG
 * ("JPG"). Each write first resolves the requested name against the canonical Pictures directory
 * and gives up on names landing outside it, then hands the new file to the media scanner. Callers
 * get the file name back on success and the string "false" otherwise.
 */
package org.ixrino.carservicing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class WebAppInterface {
    /**
     * Set by the constructor and read only when asking the media scanner to index a saved file.
     */
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /** Save data from the web page into the public Pictures folder */
    // data, img type, img name
    @JavascriptInterface
    public String sendData(String CompleteBase64ImageData, String imgType, String imgName) throws IOException {
        String imageFileName = "";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // The type match is case-sensitive, so "txt" or "jpg" falls through to "false".
        if (imgType.equals("TXT")) {
            imageFileName = imgName;
            File f = resolveInside(storageDir, imageFileName);
            if (f == null) {
                return "false";
            }
            // If the file already exists this returns false without error, and the stream below
            // truncates and overwrites it.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fo);

            myOutWriter.append(CompleteBase64ImageData);
            myOutWriter.close();
            fo.flush();
            fo.close();
            scanFile(f.getAbsolutePath());
            return imageFileName;
        }

        if (imgType.equals("JPG")) {
            if (imgType.equals("JPG")) {
                imageFileName = imgName;
            }

            if (CompleteBase64ImageData != null) {
                // Data URL: the base64 payload follows the comma
                byte[] decodedString = Base64.decode(CompleteBase64ImageData.split(",")[1], Base64.NO_WRAP);
                // decodeByteArray returns null for bytes it cannot read.
                Bitmap pictureBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                File f = resolveInside(storageDir, imageFileName);
                if (f == null || pictureBitmap == null) {
                    return "false";
                }
                FileOutputStream fo = new FileOutputStream(f);


                if (imgType.equals("JPG")) {
                    // Any format BitmapFactory can read, such as PNG, is re-encoded as JPEG at
                    // quality 92 of 100, whatever extension the name has.
                    pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 92, fo);
                }
                fo.flush();
                fo.close();
                scanFile(f.getAbsolutePath());
                return imageFileName;
            }
        }
        // Reached for unrecognised types and for "JPG" with null data.
        return "false";
    }

    /**
     * Canonicalising both paths collapses ".." and symlinks before the prefix test, e.g.
     * "../x.txt" resolves to the parent of Pictures and yields null. An empty name resolves to the
     * directory itself, which lacks the trailing separator, so it is also refused.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return f;
    }

    /**
     * Indexing makes the file visible to gallery apps, and the completion callback ignores the
     * result.
     */
    private void scanFile(String path) {
        MediaScannerConnection.scanFile(mContext, new String[] { path }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {}
                });
    }

}
