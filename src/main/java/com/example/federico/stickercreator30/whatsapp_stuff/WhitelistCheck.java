/*
 * Asks each of two package names, through that package's own content provider, whether a sticker
 * pack identifier is whitelisted for this app's provider authority. isWhitelisted queries both and
 * needs both to say yes. isWhitelistedFromProvider counts a missing or disabled package as a yes,
 * a missing provider as a no, and reads a result column value of 1 as a yes. Any exception makes
 * the overall answer false.
 */
package com.example.federico.stickercreator30.whatsapp_stuff;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import androidx.annotation.NonNull;

import com.example.federico.stickercreator30.BuildConfig;

public class WhitelistCheck {
    private static final String AUTHORITY_QUERY_PARAM = "authority";
    private static final String IDENTIFIER_QUERY_PARAM = "identifier";

    /**
     * The authority comes from the build configuration and is sent as the authority query
     * parameter.
     */
    private static String STICKER_APP_AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY;
    private static String CONSUMER_WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static String SMB_WHATSAPP_PACKAGE_NAME = "com.whatsapp.w4b";
    private static String CONTENT_PROVIDER = ".provider.sticker_whitelist_check";
    private static String QUERY_PATH = "is_whitelisted";
    private static String QUERY_RESULT_COLUMN_NAME = "result";

    public boolean isWhitelisted(@NonNull Context context, @NonNull String identifier) {
        try {
            // both apps are always queried
            boolean consumerResult = isWhitelistedFromProvider(context, identifier,
                    CONSUMER_WHATSAPP_PACKAGE_NAME);
            boolean smbResult = isWhitelistedFromProvider(context, identifier,
                    SMB_WHATSAPP_PACKAGE_NAME);
            // Example: with only the consumer package installed and answering 1, the absent SMB
            // package counts as true, so the result is true.
            return consumerResult && smbResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isWhitelistedFromProvider(@NonNull Context context,
                                              @NonNull String identifier,
                                              String whatsappPackageName) {
        PackageManager pm = context.getPackageManager();
        if (isPackageInstalled(whatsappPackageName, pm)) {

            // The provider authority is the package name plus a fixed suffix.
            String whatsappProviderAuthority = whatsappPackageName + CONTENT_PROVIDER;
            ProviderInfo providerInfo = pm.resolveContentProvider(whatsappProviderAuthority, PackageManager.GET_META_DATA);
            // The package is installed but has no such provider, which counts as not whitelisted.
            if (providerInfo == null) {
                return false;
            }

            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(whatsappProviderAuthority).appendPath(QUERY_PATH).appendQueryParameter(AUTHORITY_QUERY_PARAM, STICKER_APP_AUTHORITY).appendQueryParameter(IDENTIFIER_QUERY_PARAM, identifier)
                    .build();
            // try-with-resources closes the cursor. A null cursor or an empty cursor falls through
            // to the false at the end.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(QUERY_RESULT_COLUMN_NAME);
                        int result = cursor.getInt(columnIndex);
                        if (result == 1) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        } else {
            // An absent package cannot refuse, so it does not block the combined result.
            return true;
        }
        return false;
    }

    private boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
            // A disabled package is treated like one that is not installed.
            return info != null && info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
