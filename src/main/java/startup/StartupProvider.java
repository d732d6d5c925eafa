/*
 * A content provider the platform creates when the app starts, used only as a start-up hook.
 * onCreate looks up this provider's own manifest meta-data and hands it to the shared
 * AppInitializer, which runs the initializers listed there. If the provider entry cannot be found,
 * a StartupException is thrown and the start fails. The data methods answer null or zero, so the
 * provider serves no content.
 */
package startup;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.startup.StartupException;

/** Runs the initializers named in this provider's manifest meta-data when the app starts. */
public final class StartupProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            // GET_META_DATA is needed here, because without it the provider info comes back with
            // metaData null.
            AppInitializer.getInstance(context).discover(context.getPackageManager().getProviderInfo(
                    new ComponentName(context, StartupProvider.class), PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);
        }
        // Returning true tells the platform the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
