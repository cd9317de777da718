/*
 * Main library screen. It applies a night theme and a colour-inverting filter, builds the drawer,
 * toolbar and tabbed pager, and waits for storage access before showing content. Without access, a
 * dialog leads through onClick to either the runtime permission request, answered in
 * onRequestPermissionsResult, or the all-files settings screen, answered in onActivityResult; each
 * path ends in setupContent or in a toast and leaving the screen. setupContent prepares the file
 * list database, attaches the pager, may start a StorageScanner and asks for update info.
 * Preferences file "a" is state shared across the methods, and its keys hold view mode, sort
 * choice and scan timing.
 */
package bn.tazkir.reader;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.library.DrawerAdapter;
import app.library.TitlesPagerAdapter;
import app.library.ThumbnailTask;

import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.File;

import model.FileEntry;

public class MainActivity extends AppCompatActivity implements StorageScanner.ScanListener, DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, RecordLoader.LoadListener, AdapterView.OnItemClickListener, OnSuccessListener<AppUpdateInfo>, InstallStateUpdatedListener {
    /**
     * Read once from key "h" in onCreate; nothing in this class changes it afterwards.
     */
    public boolean skipDeleteDialog;
    /**
     * Loaded from key "d" in onCreate, then flipped and saved again by the list_view menu item.
     */
    public boolean listView;
    /**
     * Set once in onCreate from the screen width.
     */
    public int columnCount;
    /**
     * Stays null unless the system is in night mode when onCreate runs.
     */
    public ColorFilter darkColorFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("a", Context.MODE_PRIVATE);

        // The night check runs before setContentView, because a theme set afterwards would not
        // reach the layout that is already inflated.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES) {
            setTheme(R.style.DarkTheme);

            // Inverts the page colours for dark mode
            darkColorFilter = new ColorMatrixColorFilter(new float[]{
                    -1.0f, 0, 0, 0, 295,
                    0, -1.0f, 0, 0, 295,
                    0, 0, -1.0f, 0, 295,
                    0, 0, 0, 1.0f, 0
            });
        }

        setContentView(R.layout.activity_main);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = drawerLayout.findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        RecyclerView list = drawerLayout.findViewById(R.id.drawer_list);

        list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        list.setAdapter(new DrawerAdapter(this));

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);

        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer indicator match the drawer's current open or closed
        // state.
        toggle.syncState();

        // Hour count 96 hours after the first launch
        if (!prefs.contains("f"))
            prefs.edit().putInt("f", 96 + (int) (System.currentTimeMillis() / 3600000)).apply();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The thumbnail width is 150 dp in pixels, and columnCount is the number of whole 180 dp
        // cells that fit. Example: 1080 px wide at density 3 gives thumbWidth 450 and columnCount
        // 1080 / 540 = 2. A screen narrower than 180 dp gives 0.
        ThumbnailTask.thumbWidth = (int) (150 * dm.density);
        columnCount = dm.widthPixels / (int) (180 * dm.density);

        // Key "d" is written by the list_view menu item, and "h" by the delete dialog's "Don't ask again".
        listView = prefs.getBoolean("d", false);
        skipDeleteDialog = prefs.getBoolean("h", false);

        boolean permission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0+ : Requires runtime permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+: Requires All Files Access
                permission = Environment.isExternalStorageManager();
            } else {
                // Android 6.0 - 10: Standard runtime permission
                permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0;
            }
        } else {
            // Below Android 6.0: Granted at install time
            permission = true;
        }

        // Without access, the dialog's positive button goes to onClick, and cancelling it goes to
        // onCancel, which leaves the screen.
        if (permission) {
            setupContent();
        } else {
            new AlertDialog.Builder(this)
                    .setOnCancelListener(this)
                    .setMessage(R.string.permission_note)
                    .setPositiveButton(R.string.positive, this)
                    .show();
        }
    }

    public final void setupContent() {
        // The database sits in app-private storage. It is opened here only to make sure table
        // 'data' exists, and it is closed again at once.
        String path = getFilesDir().getPath() + "/list.db";

        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(path, null);

        String query = "select name from " + "sqlite_" + "master where type='table' and name=" + "'data'";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        // No row from sqlite_master means the table is missing, so it is created; an existing
        // table and its rows are left as they are.
        if (cursor.getCount() == 0)
            sqLiteDatabase.execSQL("create " + "table data(" + "path TEXT,name TEXT," + "size integer,date integer," + "time integer,fav integer)");

        cursor.close();
        sqLiteDatabase.close();

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TitlesPagerAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs are filled from the adapter set on the pager just before.
        tabLayout.setupWithViewPager(viewPager);

        SharedPreferences preferences = getSharedPreferences("a", Context.MODE_PRIVATE);

        // Rescan at most once every eight minutes
        if (StorageScanner.dataDir == null && preferences.getLong("g", 0) < System.currentTimeMillis()) {
            // The next allowed scan time is saved before the scan starts, so a slow or failed scan
            // still holds off the next one for eight minutes.
            preferences.edit().putLong("g", 480000 + System.currentTimeMillis()).apply();
            new StorageScanner(this).start();
        }

        // The result arrives in onSuccess on the main thread, where dialogs can be shown and
        // activities started.
        AppUpdateManagerFactory.create(this).getAppUpdateInfo()
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Restores the saved list choice. In grid mode the menu keeps its default icon and state.
        if (listView)
            menu.findItem(R.id.list_view)
                    .setChecked(true).setIcon(R.drawable.ic_grid);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            // Refresh uses the same dataDir check as setupContent, but it skips the eight-minute
            // window and leaves "g" unchanged. The toast shows even when no scan starts.
            if (StorageScanner.dataDir == null)
                new StorageScanner(this).start();

            Toast.makeText(this, "Scanning files", Toast.LENGTH_SHORT).show();
            return true;
        }

        SharedPreferences prefs = getSharedPreferences("a", Context.MODE_PRIVATE);

        if (itemId == R.id.short_by) {
            // Opening the sort submenu checks the saved choice from key "c", which defaults to
            // a_z; an id that is not in the submenu is skipped.
            item = item.getSubMenu().findItem(prefs.getInt("c", R.id.a_z));

            if (item != null) item.setChecked(true);
            return true;
        }

        ViewPager pager = findViewById(R.id.view_pager);

        if (itemId == R.id.list_view) {
            // Toggle the field and save it, then show the icon of the mode that the next tap
            // switches to.
            item.setChecked(listView = !listView);
            prefs.edit().putBoolean("d", listView).apply();
            item.setIcon(listView ? R.drawable.ic_grid : R.drawable.ic_list);
        } else {
            // Any other item is taken as a sort option, and its id is saved under "c".
            prefs.edit().putInt("c", itemId).apply();
            item.setChecked(true);
        }

        // The pager adapter is notified after either preference change.
        pager.getAdapter().notifyDataSetChanged();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in onClick. The grant is checked again with
        // checkPermission rather than read from grantResults, and a refusal shows a toast and
        // leaves the screen.
        if (requestCode == 1) {
            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(),
                    android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                setupContent();
            } else {
                Toast.makeText(this, R.string.access_needed, Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the permission dialog leaves the screen, since the content needs storage
        // access.
        onBackPressed();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The "Update Ready" dialog's Install button (negative) completes the downloaded update.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            AppUpdateManagerFactory.create(this).completeUpdate();
            return;
        }
        // Any button other than the negative one here is the permission dialog's positive button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+: Redirect to 'All Files Access' settings
            try {
                // The app-specific settings screen is tried first; if starting it throws, the
                // general all-files-access screen opens instead. Both use request code 2296, which
                // onActivityResult handles.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 2296);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 2296);
            }
        } else {
            // Below Android 11: Standard Runtime Permissions
            String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            ActivityCompat.requestPermissions(this, new String[]{perm}, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The settings screen returns no grant result, so access is read again from Environment.
        if (requestCode == 2296 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                setupContent();
            } else {
                Toast.makeText(this, R.string.access_needed, Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        }
    }

    /**
     * The clicked row's icon tag must be a FileEntry. Its path and name become the parent and child of the
     * file opened in PDFActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        ((InstantCompleteView) findViewById(R.id.search)).setText("");

        FileEntry entry = (FileEntry) view.findViewById(R.id.icon).getTag();

        startActivity(new Intent(this, PDFActivity.class).setData(
                Uri.fromFile(new File((String) entry.path, (String) entry.name))));
    }

    /**
     * When an update is available, the update flow is started. If its intent cannot be sent,
     * play_link is opened instead. The install status is compared with InstallStatus.DOWNLOADED.
     */
    @Override
    public void onSuccess(AppUpdateInfo updateInfo) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(this);
        int status = updateInfo.updateAvailability();

        int installStatus = updateInfo.installStatus();

        if (status == UpdateAvailability.UPDATE_AVAILABLE) {
            try {
                // A flexible update downloads in the background. Registering this activity as
                // listener lets onStateUpdate offer the install once the download finishes.
                manager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE, this, 2);
                manager.registerListener(this);
            } catch (IntentSender.SendIntentException e) {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse(getString(R.string.play_link))));
            }
        } else if (installStatus == InstallStatus.DOWNLOADED) {
            // An update that was downloaded earlier but not yet installed is finished right away.
            manager.completeUpdate();
        }
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // The dialog cannot be cancelled: Install goes to onClick's negative-button branch, and
        // Later only dismisses it.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            new AlertDialog.Builder(this)
                    .setTitle("Update Ready")
                    .setCancelable(false)
                    .setNegativeButton("Install", this)
                    .setNeutralButton("Later", null)
                    .show();
        }
    }
}
