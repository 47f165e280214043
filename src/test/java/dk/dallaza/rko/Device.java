package dk.dallaza.rko;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.system.Os;
import android.system.StructStatVfs;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import dk.dallaza.rko.activity.RKOMainActivity;
import dk.dallaza.rko.activity.RKOPreferenceActivity;
import dk.dallaza.rko.helpers.RKOPreferences;
import dk.dallaza.rko.media.storage.RKOMediaStorage;
import dk.dallaza.rko.model.RemixDesc;
import dk.dallaza.rko.net.DownloadService;
import dk.dallaza.rko.repository.RemixLibraryRepository;

/**
 * The device's part for the download, settings and storage tests: a new process for each test,
 * the system's media store and external-storage documents provider backed by folders, the primary
 * volume's free space (StatFs and statvfs), Android's running of started services and delivery of
 * their results. Plus the user's taps.
 */
final class Device {

    private Device() {
    }

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * A device starts each run in a new process; the JVM keeps the app's singletons between tests,
     * so they are cleared and the storage set up again as RkoApplication.onCreate does.
     */
    static void freshProcess() throws ReflectiveOperationException {
        // The field names are looked up by string, so renaming either field breaks this with
        // NoSuchFieldException. Clearing the instance keeps a test from seeing preferences that an
        // earlier test created.
        Field instance = RKOPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field remote = RemixLibraryRepository.class.getDeclaredField("remoteRemixes");
        remote.setAccessible(true);
        // Emptied before init, so no remixes are carried over from the previous test.
        remote.set(RemixLibraryRepository.INSTANCE, Collections.emptyList());
        RemixLibraryRepository.INSTANCE.init(app());
        RKOMediaStorage.INSTANCE.init(app());
    }

    /** The primary volume with this many bytes free (both count 4096-byte blocks). */
    static void primaryVolume(int freeBytes) {
        // The volume root is a real folder under the app's files, and the providers' folders
        // (primary/Music, primary/RKO) lie inside it.
        File root = new File(app().getFilesDir(), "primary");
        root.mkdirs();
        StorageManager storage = app().getSystemService(StorageManager.class);
        // Resetting first drops any volume that an earlier call added, leaving this one as the
        // only primary volume.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                UserHandle.getUserHandleForUid(0), "mounted").setIsPrimary(true).setIsRemovable(false).build());
        StatvfsOs.freeBytes = freeBytes;
        // Integer division rounds down. For example, 10_000 bytes gives 2 blocks, so 8192 bytes
        // are reported, and anything under 4096 bytes reports none. Being an int, freeBytes stays
        // under 2 GiB.
        int blocks = freeBytes / ShadowStatFs.BLOCK_SIZE;
        // There are 1_000_000 blocks in total, and the free and available counts are set to the
        // same value.
        ShadowStatFs.registerStats(root, 1_000_000, blocks, blocks);
    }

    /**
     * Android hands a ResultReceiver's results to its Handler (through the binder when the service
     * got it in an intent); Robolectric's ShadowResultReceiver calls onReceiveResult on the
     * sender's thread. This shadow posts them to the Handler, with a copy of the bundle as a parcel
     * would carry it. Tests that run a service use it through @Config(shadows = ...).
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // The copy is taken now, so changes the sender makes to its bundle after send do not
            // reach the receiver. A null bundle stays null.
            Bundle copy = resultData == null ? null : new Bundle(resultData);
            // With no Handler, which is how a ResultReceiver built without one behaves, the result
            // is delivered at once on the sender's thread, as Android does in-process.
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, copy));
            if (handler != null) {
                // Delivered when the Handler's looper runs, for example inside AppDriver.waitFor.
                handler.post(deliver);
            } else {
                deliver.run();
            }
        }
    }

    /** Android's part for startService: runs the service the app started last with its intent. */
    static ServiceController<DownloadService> runStartedDownload() {
        // getNextStartedService takes the intent off the queue. startCommand(0, 1) uses no flags
        // and start id 1, the first start.
        Intent started = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    /** Hands the next started-service intent (e.g. a PendingIntent's) to the running service. */
    static void deliverTo(ServiceController<DownloadService> service, int startId) {
        // Intents are taken in the order they were started. The caller supplies startId, which
        // Android raises with each start.
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, startId);
    }

    static RemixDesc remix(long rkoId) {
        for (RemixDesc remix : RemixLibraryRepository.INSTANCE.getRemoteRemixes()) {
            if (remix.getRkoId() == rkoId) {
                return remix;
            }
        }
        // A missing id fails the test instead of returning null.
        throw new AssertionError("no remix " + rkoId);
    }

    /** Opens Settings from the popup menu, as Android starts the activity the app asked for. */
    static ActivityController<RKOPreferenceActivity> openSettings(RKOMainActivity activity) {
        ListScreen.choose(activity, "Settings");
        // The intent the app passed to startActivity, so its extras reach the settings activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(RKOPreferenceActivity.class, started).setup();
    }

    /** Taps the preference with this key on the settings screen. */
    static void tapPreference(RKOPreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // PreferenceActivity works from position and id, so no item view is needed.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ListScreen.idle(10);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps a list preference and picks the entry with this label in its dialog. */
    static void choose(RKOPreferenceActivity settings, String key, String entry) {
        tapPreference(settings, key);
        pick(entry);
    }

    /** Taps the item with this label in the latest (list) dialog. */
    static void pick(String label) {
        // The cast fails if the latest dialog is an androidx one; list dialogs here are expected
        // to be android.app.AlertDialog. Labels are matched by the item's toString.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                ListScreen.idle(10);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Waits for a showing dialog (android or androidx AlertDialog) with this title. */
    static Dialog dialog(String title) {
        // An array because the lambda cannot assign a local. getShownDialogs keeps dismissed
        // dialogs as well, which is why isShowing is checked.
        Dialog[] found = new Dialog[1];
        AppDriver.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && title.equals(titleOf(dialog))) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static String titleOf(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
            return title == null ? null : title.toString();
        }
        // The androidx AlertDialog is not an android.app.AlertDialog, so its title is read from
        // the view.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    static String messageOf(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            return shadowOf((AlertDialog) dialog).getMessage().toString();
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A system provider stand-in that keeps its files in a folder under the app's files. */
    abstract static class Folder extends ContentProvider {
        /**
         * Set by register. Any instance built otherwise has no folder.
         */
        File folder;

        /**
         * The authority set in ProviderInfo is how the resolver routes URIs to this instance. The
         * folder is created if it is missing.
         */
        static <T extends Folder> T register(Class<T> type, String authority, String folder) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            T provider = Robolectric.buildContentProvider(type).create(info).get();
            provider.folder = new File(app().getFilesDir(), folder);
            provider.folder.mkdirs();
            return provider;
        }

        /** The folder's files' contents, by name. */
        Map<String, byte[]> contents() throws IOException {
            // TreeMap sorts by name, so comparisons and failure messages list files in a fixed
            // order.
            Map<String, byte[]> contents = new TreeMap<>();
            for (File file : folder.listFiles()) {
                contents.put(file.getName(), Files.readAllBytes(file.toPath()));
            }
            return contents;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every file reports audio/mpeg.
         */
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * By default inserts, deletes and updates change nothing; subclasses override what they
         * need.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The system's media store: content://media/external/{audio/media,file}/<id>. */
    static final class MediaStoreProvider extends Folder {
        /**
         * These are concurrent types because an insert can come from the download's thread while
         * the test thread reads.
         */
        final Map<Long, File> files = new ConcurrentHashMap<>();
        final AtomicLong ids = new AtomicLong();
        /** While set, an insert waits for it: a slow device, so a download is caught running. */
        volatile CountDownLatch hold;
        /**
         * Counted down on the first insert, so a test can wait until a download has reached the
         * media store.
         */
        final CountDownLatch inserting = new CountDownLatch(1);

        static MediaStoreProvider register() {
            return register(MediaStoreProvider.class, MediaStore.AUTHORITY, "primary/Music");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserting.countDown();
            try {
                // With hold unset there is no wait. A timeout makes await return false, which
                // fails the insert.
                if (hold != null && !hold.await(20, TimeUnit.SECONDS)) {
                    throw new AssertionError("insert held too long");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Ids start at 1. Only the name is recorded here; the file itself appears when it is
            // first opened with a writing mode such as "w", which creates it.
            long id = ids.incrementAndGet();
            files.put(id, new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, id);
        }

        private File file(Uri uri) {
            String id = uri.getLastPathSegment();
            // A last segment that is not numeric, such as the collection URI itself, maps to no
            // file.
            return id.matches("\\d+") ? files.get(Long.parseLong(id)) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection is ignored. An unknown URI gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_display_name", "_size"});
            File file = file(uri);
            if (file != null) {
                cursor.addRow(new Object[]{uri.getLastPathSegment(), file.getName(), file.length()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(uri);
            if (file == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            File file = file(uri);
            // The mapping is removed before the file. If the file was never written, the mapping
            // is still removed but 0 is returned.
            return file != null && files.values().remove(file) && file.delete() ? 1 : 0;
        }
    }

    /**
     * The system's external-storage documents provider with one folder the user can pick as a
     * tree: tree and document URIs, children, create and delete calls, files. A plain
     * ContentProvider, as Robolectric's resolver queries providers in the pre-O form, which
     * DocumentsProvider refuses.
     */
    static final class TreeProvider extends Folder {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Children have document ids of the form ROOT + "/" + name.
         */
        static final String ROOT = "primary:RKO";

        static TreeProvider register() {
            return register(TreeProvider.class, AUTHORITY, "primary/RKO");
        }

        /** What the document-tree picker returns when the user picks the folder. */
        static Uri treeUri() {
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
        }

        private File file(String documentId) {
            // "primary:RKO/a.mp3" maps to folder/a.mp3, taking the part after ROOT and its slash.
            return documentId.equals(ROOT) ? folder : new File(folder, documentId.substring(ROOT.length() + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With a projection given, the row builder drops any of the three columns that it does
            // not list.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{
                    Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE});
            String documentId = DocumentsContract.getDocumentId(uri);
            boolean children = "children".equals(uri.getLastPathSegment());
            // For a single document, the one-element {null} array makes a single pass using
            // documentId itself.
            for (String name : children ? file(documentId).list() : new String[]{null}) {
                String id = children ? documentId + "/" + name : documentId;
                // A missing document gives an empty cursor.
                if (file(id).exists()) {
                    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                            .add(Document.COLUMN_DISPLAY_NAME, file(id).getName()).add(Document.COLUMN_SIZE, file(id).length());
                }
            }
            return cursor;
        }

        /** DocumentsContract.createDocument and deleteDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The target arrives under "uri", and a created document's URI is returned under the
            // same key.
            Uri uri = extras.getParcelable("uri");
            String documentId = DocumentsContract.getDocumentId(uri);
            Bundle out = new Bundle();
            try {
                if ("android:createDocument".equals(method)) {
                    String child = documentId + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
                    // If the name already exists, createNewFile just returns false, so the
                    // existing file is reused under the same id.
                    file(child).createNewFile();
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child));
                } else if ("android:deleteDocument".equals(method) && !file(documentId).delete()) {
                    throw new IOException("not deleted: " + documentId);
                }
            } catch (IOException e) {
                // call cannot throw checked exceptions, so IOException is wrapped.
                throw new IllegalStateException(e);
            }
            return out;
        }

        /** The folder itself opens for statvfs; Java cannot open a directory, so a file beside it stands in. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(DocumentsContract.getDocumentId(uri));
            if (file.isDirectory()) {
                // Mode "rw" creates the "volume" file when it is missing, so the open succeeds.
                file = new File(folder.getParentFile(), "volume");
                mode = "rw";
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * statvfs of the primary volume, which Robolectric leaves out (Os.fstatvfs answers null). It
     * replaces ShadowOs for the tests that use it, so it hands ShadowOs's two methods on.
     */
    @Implements(Os.class)
    public static class StatvfsOs {
        /**
         * Static and set by primaryVolume. It keeps its value across tests until it is set again.
         */
        static long freeBytes;

        @Implementation
        protected static StructStatVfs fstatvfs(FileDescriptor fd) {
            // The fields in order are: block size, fragment size, total, free and available
            // blocks, followed by counts left at zero and a 255 name limit. 10_000 bytes reads
            // back as 2 free blocks, which is 8192 bytes.
            return new StructStatVfs(4096, 4096, 1_000_000, freeBytes / 4096, freeBytes / 4096, 0, 0, 0, 0, 0, 255);
        }

        @Implementation
        protected static long sysconf(int name) {
            // Forwarded to ShadowOs by reflection, because this class replaces it for tests that
            // use it.
            return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
        }

        @Implementation
        protected static long lseek(FileDescriptor fd, long offset, int whence) {
            return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek", ClassParameter.from(FileDescriptor.class, fd),
                    ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
        }
    }
}
