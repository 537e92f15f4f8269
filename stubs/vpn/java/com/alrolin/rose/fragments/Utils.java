/* Stand-in for the OpenVPN engine (not served by any registry): file types and the file picker. */
package com.alrolin.rose.fragments;

import android.content.Context;
import android.content.Intent;

import com.alrolin.rose.core.Preferences;

public class Utils {
    public enum FileType {
        OVPN_CONFIG, CA_CERTIFICATE, CLIENT_CERTIFICATE, KEYFILE, TLS_AUTH_FILE, PKCS12, CRL_FILE, USERPW_FILE
    }

    public static boolean alwaysUseOldFileChooser(Context context) {
        return Preferences.getDefaultSharedPreferences(context).getBoolean("useInternalFileSelector", false);
    }

    /** The system's document picker, or null when nothing can answer it. */
    public static Intent getFilePickerIntent(Context context, FileType fileType) {
        // The file type is ignored, whereas the engine's picker narrows the MIME types by type.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent.resolveActivity(context.getPackageManager()) == null ? null : intent;
    }
}
