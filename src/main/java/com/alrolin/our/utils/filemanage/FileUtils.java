/*
 * Reads and writes the app's small text files: the auth file, the downloaded config and the
 * version file on external storage, and a connection marker in private storage. All I/O goes
 * through readFile and writeFile, which use UTF-8 and always close the stream they get. Config and
 * version failures reach the caller as IOException, while the other writers only print them.
 */
package com.alrolin.our.utils.filemanage;

import android.content.Context;
import android.os.Environment;

import com.alrolin.our.Global;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String CONNECTION_FILE = "connection_info";

    /** Writes the text to Global.authFileName in the folder of external storage. */
    public static void writeAuthFile(String text, String folder) {
        // The folder is joined to the storage path as text, so it must begin with "/".
        File directory = new File(Environment.getExternalStorageDirectory() + folder);
        directory.mkdirs();
        try {
            writeFile(new FileOutputStream(new File(directory, Global.authFileName)), text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The connection marker, kept in the app's private storage. */
    public static void saveConnectionInfoInStorage(Context context, String value) {
        try {
            writeFile(context.openFileOutput(CONNECTION_FILE, Context.MODE_PRIVATE), value);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The saved connection marker, or "" when none was saved. */
    public static String readConnectionFromFile(Context context) {
        try {
            // openFileInput throws FileNotFoundException when nothing was saved yet, which gives
            // the empty result.
            return readFile(context.openFileInput(CONNECTION_FILE));
        } catch (IOException e) {
            return "";
        }
    }

    /** Points the remote line of the downloaded config at "<ip> <port>". */
    public static void changeRmoteNumberFromFile(String address) throws IOException {
        File config = new File(Environment.getExternalStorageDirectory() + Global.changeRemoteNumberAddress);
        StringBuilder changed = new StringBuilder();
        // Limit -1 keeps a trailing empty piece, so a final newline is written back.
        for (String line : readFile(new FileInputStream(config)).split("\n", -1)) {
            if (changed.length() > 0) changed.append('\n');
            changed.append(line.trim().matches("remote(\\s.*)?") ? "remote " + address : line);
        }
        writeFile(new FileOutputStream(config), changed.toString());
    }

    /** Sets Global.isLastVersion from the downloaded version file. */
    public static void readVersionInfoFromFile() throws IOException {
        File versionFile = new File(Environment.getExternalStorageDirectory() + Global.getVersionAddress);
        String[] latest = readFile(new FileInputStream(versionFile)).trim().split("\\.");
        String[] current = Global.strAppVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(latest.length, current.length); i++) {
            int difference = versionPart(current, i) - versionPart(latest, i);
            if (difference != 0) {
                Global.isLastVersion = difference > 0;
                return;
            }
        }
        Global.isLastVersion = true;
    }

    private static int versionPart(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Closes the streams that were opened, also after a failed download. */
    public static void close(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                // Null entries are skipped, and a close that fails does not stop the rest.
                if (stream != null) stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String readFile(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            return text.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeFile(OutputStream out, String text) throws IOException {
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
