/*
 * Shows a grid of photo thumbnails read from the app's assets; tapping one opens a detail screen
 * at that position, and a long press offers a context menu to set the photo as wallpaper or share
 * it. Setting a wallpaper first checks write-storage permission, keeping the position in
 * pendingPosition across the request. It then copies the asset into the public Pictures folder,
 * finds or adds its MediaStore row and offers an attach-data chooser. If no chooser can start, it
 * falls back to WallpaperManager. The wallpaperPending flag links the direct wallpaper path to
 * WallpaperReceiver, which shows a success toast when the system reports a wallpaper change.
 */
package com.norlatra.songs.chifayarab;

import android.Manifest.permission;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery197139 extends AndromoActivity implements PhotoClickListener {

    /**
     * Binds one thumbnail per entry of the index-files string array; the adapter position is the
     * index shared with the click and context-menu paths, so the full-size photo array read by
     * getPhotoPath must list photos in the same order.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        Resources resources;

        int photoArrayRes = R.array.Gallery197139_photo_index_files;

        /**
         * Thumbnail file names read from the array indicated by
         * {@link #photoArrayRes}.
         */
        String[] photoFileNames;

        /**
         * Reads the file-name array once at construction, so getItemCount and binding both work
         * from that fixed snapshot of the resource.
         */
        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {

            inflater = LayoutInflater.from(context);

            imageLoader = ImageLoader.getInstance(context);

            resources = context.getResources();

            photoFileNames = resources.getStringArray(photoArrayRes);

            this.thumbnailSize = thumbnailSize;

            this.clickListener = clickListener;
        }

        /**
         * Loader used to fetch the thumbnail drawables.
         */
        private ImageLoader imageLoader = null;

        private final LayoutInflater inflater;

        /**
         * Width and height of each thumbnail view.
         */
        private int thumbnailSize;

        /**
         * Listener which will be notified of clicks on the thumbnail entries so
         * that the listener can handle them appropriately.
         */
        private PhotoClickListener clickListener;

        /**
         * Builds the asset path from a fixed folder prefix plus the file name, stores it as the
         * view's tag, then asks the loader for the drawable. If a drawable comes back at once, it
         * is shown and the tag cleared; otherwise the callback built from the same view and path
         * is left to supply it.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                int position) {

            PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;

            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
                String photoFilePath = "Gallery197139/gallery_946319_833090_197139/" + photoFileNames[position];
                ImageLoadCallback imageLoadCallback = new ImageLoadCallback(
                        photoViewHolder.thumbnail, photoFilePath);
                photoViewHolder.thumbnail.setTag(photoFilePath);
                BitmapDrawable d = imageLoader.loadDrawable(photoFilePath, imageLoadCallback);
                if (d != null) {
                    photoViewHolder.thumbnail.setImageDrawable(d);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        /**
         * The holder is static, so it reads the outer class's static wallpaperEnabled and
         * shareEnabled flags rather than any activity instance.
         */
        public static final class PhotoViewHolder extends
                RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            private PhotoClickListener clickListener;

            /**
             * Reports the holder's current adapter position, not the position it was bound with,
             * so the index stays right after items move.
             */
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    int position = getAdapterPosition();
                    clickListener.onPhotoClicked(position);
                }
            }

            public PhotoViewHolder(View view, int thumbnailSize,
                    PhotoClickListener clickListener) {
                super(view);

                this.clickListener = clickListener;

                view.setOnClickListener(this);

                // The context menu is only hooked up when at least one of its actions is enabled,
                // so a long press shows no empty menu.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                thumbnail = view.findViewById(R.id.thumbnail);

                // Forces a square thumbnail of the computed grid cell size, replacing whatever
                // size the inflated layout declared.
                if (thumbnail != null) {
                    thumbnail
                            .setLayoutParams(new LinearLayout.LayoutParams(
                                    thumbnailSize, thumbnailSize));
                }
            }

            /**
             * Each entry carries the adapter position as its item id and the action as its group
             * id; onContextItemSelected decodes the pair, so the position need not be stored
             * anywhere else.
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(
                            PHOTO_SET_WALLPAPER_GROUP_ID,
                            position,
                            Menu.NONE,
                            R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(
                            PHOTO_SHARE_GROUP_ID,
                            position,
                            Menu.NONE,
                            R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Inflates with attachToRoot false because the RecyclerView attaches the view itself.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup
                    .getContext());
            View view = inflater.inflate(R.layout.index_grid_entry, viewGroup,
                    false);
            return new PhotoViewHolder(view,
                    thumbnailSize, clickListener);
        }

        @Override
        public int getItemCount() {
            return photoFileNames.length;
        }
    }

    /**
     * Group ids tell the actions apart in onContextItemSelected; the item id of the same menu
     * entry holds the photo position.
     */
    private static final int PHOTO_SET_WALLPAPER_GROUP_ID = 1;

    private static final int PHOTO_SAVE_GROUP_ID = 2;

    private static final int PHOTO_SHARE_GROUP_ID = 3;

    // Request code for setting the wallpaper once write permission is granted
    private static final int PHOTO_PERMISSION_REQUEST_CODE_SET_WALLPAPER = 2;

    /**
     * -1 means the configuration has not been read yet; onCreate fills it only in that case.
     */
    int cachedConfig = -1;

    private int lastPosition = -1;

    PhotoAdapter adapter;

    protected RecyclerView.LayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Static so the static view holder can read it; it is fixed once when the class loads.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();

    private static boolean shareEnabled = true;

    /**
     * Photo position held while a permission request is pending, so setAsWallpaper can run later
     * from onRequestPermissionsResult.
     */
    private int pendingPosition;

    /**
     * Set just before a direct WallpaperManager.setStream call and cleared by the receiver or on
     * failure, so only wallpaper changes made that way raise the success toast.
     */
    private boolean wallpaperPending = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * itemSize and spanCount are worked out in onCreate from the display size; they stay 0 if the
     * layout has no recycler view.
     */
    private int itemSize = 0;

    private int spanCount = 0;

    /**
     * 1 selects a grid with spacing decoration; any other value gives a plain vertical list.
     */
    private int layoutMode = 1;

    /**
     * Request code the rationale dialog passes to requestPermissions; it is set before the dialog
     * opens because the listener reads it later.
     */
    int permissionRequestCode;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Registered in onCreate for ACTION_WALLPAPER_CHANGED and unregistered in onDestroy, so it
     * only listens while the activity exists.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Toast the user upon successful wallpaper setting.
            if (wallpaperPending) {
                Toast.makeText(
                        context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }
        }

    }

    /**
     * Opens the detail activity for the clicked photo.
     */
    @Override
    public final void onPhotoClicked(int position) {
        // The detail activity is resolved by name at run time; if the class cannot be loaded, the
        // click is dropped silently.
        String detailActivityName = "com.norlatra.songs.chifayarab"
                + ".Gallery197139_Content";

        try {
            Class<?> detailClass = Class.forName(detailActivityName);

            Intent intent = new Intent(this, detailClass);

            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking a new
            // one for each click.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The detail screen receives the clicked adapter position under the "index_position"
            // key.
            intent.putExtra(
                    "index_position",
                    position);

            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {

        }
    }

    /**
     * Copy a specified asset file into the global Pictures directory.
     * 
     * @param index
     *            position of the photo in the photo file array
     * @param forWallpaper
     *            whether the copy is to be named as a wallpaper file
     * 
     * @return Uri of the target file, or null if there is no photo at the
     *         given position
     */
    private Uri copyAssetToPictures(int index, boolean forWallpaper) {
        // An empty path means the photo-files array has an empty entry at this index, and the
        // method then returns null.
        String path = getPhotoPath(index);
        if (path != "") {
            Uri sourceUri = Uri.parse(path);
            if (sourceUri != null) {
                String sourceFileName = sourceUri.getLastPathSegment();

                String extension = sourceFileName.substring(
                        sourceFileName.lastIndexOf("."));

                String filename = sourceFileName;

                // For a wallpaper copy the base name becomes "wallpaper" and the source extension
                // is kept, so "beach.png" is copied as wallpaper.png, or wallpaper1.png if that
                // already exists.
                if (forWallpaper) {
                    if (sourceFileName != null && !"".equals(sourceFileName)) {
                        // Keep the extension of the source file
                        extension = sourceFileName.substring(
                                sourceFileName.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (sourceFileName == null || "".equals(sourceFileName)) {
                    filename = "image";
                    extension = ".jpg";
                }

                File outputDir;

                // From API 8 the public Pictures folder comes from the platform; older versions
                // build the same path by hand under the external storage root. Both use the same
                // fixed subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Sarit hadad songs");
                } else {
                    outputDir = new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator + "Pictures"
                                    + File.separator + "Sarit hadad songs");
                }

                // mkdirs also creates any missing parent folders; its result is not checked, so a
                // failure shows up later as an IOException from the copy.
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                String pathToBeCreated = outputDir.getAbsolutePath();
                if (pathToBeCreated != null) {
                    pathToBeCreated = uniqueFileUri(pathToBeCreated,
                            filename, extension);
                }

                Uri targetUri = null;
                File targetFile = null;

                if (pathToBeCreated != null) {
                    targetUri = Uri.parse(pathToBeCreated);
                    if (targetUri != null) {
                        targetFile = new File(targetUri.getPath());
                    }
                }

                if (targetFile != null) {
                    AssetManager assets = this.getResources().getAssets();
                    try {
                        // AssetManager.openFd only works for assets stored uncompressed in the
                        // package; otherwise it throws, the trace is printed and the Uri is still
                        // returned with no file behind it.
                        AssetFileDescriptor descriptor = assets
                                .openFd(path);
                        copyAssetToFile(descriptor, targetFile);

                        // Broadcast to the Android MediaScanner
                        // to make the new photo discoverable.
                        Intent scanMediaIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                targetUri);
                        // The media-scan broadcast is sent only after the copy succeeds, so the
                        // scanner sees a complete file.
                        this.sendBroadcast(scanMediaIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return targetUri;
            }
        }

        return null;
    }

    /**
     * Loads the banner into the same ad container that onCreate fills, when the base class fires
     * its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Copies the content of a {@link AssetFileDescriptor} into a
     * {@link File}.
     * 
     * @param descriptor
     *            The {@link AssetFileDescriptor} whose content you want to copy
     * @param file
     *            The {@link File} where the content will be copied
     * @throws IOException
     *             in case of an I/O error
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copies in 8 KB chunks; read returns -1 only at end of stream, and a short read
            // writes only the bytes actually read.
            byte[] buffer = new byte[8192];
            int read;
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // The error is printed and rethrown, so the caller still sees the failure.
            e.printStackTrace();
            throw e;
        } finally {
            // Both streams are closed here even when the copy fails; closing the buffered output
            // stream also flushes its last partial buffer to the file.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Return a full path file that is guaranteed to not exist on the filesystem
     * yet. Appends a number to the end of the file name to try and achieve this
     * goal.
     * 
     * @param directory
     *            directory in which the file should be generated
     * @param filename
     *            base file name
     * @param extension
     *            file extension
     * @return unique file uri that is guaranteed to not exist on the file
     *         system
     */
    private static String uniqueFileUri(String directory, String filename,
            String extension) {
        // Tries the bare name first, then appends 1, 2, 3... before the extension: if
        // wallpaper.jpg and wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
        String fullFilename = filename + extension;
        File file = new File(directory, fullFilename);
        int counter = 0;
        while (file.exists()) {
            counter++;
            fullFilename = filename + counter + extension;
            file = new File(directory, fullFilename);
        }

        return "file://" + directory + File.separator + fullFilename;
    }

    /**
     * Reads the full-size photo array, which is separate from the thumbnail array; the index must
     * be a valid position in it.
     */
    private String getPhotoPath(int index) {
        String[] photoFiles = getResources().getStringArray(
                R.array.Gallery197139_photo_files);
        if (photoFiles[index] != "") {
            return "Gallery197139/gallery_946319_833090_197139/" + photoFiles[index];
        }

        return "";
    }

    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            // From API 9, or when the helper reports chooser support, the photo is offered through
            // a system chooser; older devices without it get the wallpaper set directly from the
            // asset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    || WallpaperSupport.isChooserSupported()) {
                String path = getPhotoPath(position);
                if (path != "") {
                    // wallpaperEnabled is always true inside this branch, so the copy is named as
                    // a wallpaper file.
                    final Uri sourceUri = copyAssetToPictures(position,
                            wallpaperEnabled);
                    // Generate a usable file path for the target Uri
                    String targetFilePath = (new File(sourceUri.getPath()))
                            .getAbsolutePath();

                    Uri targetUri = null;
                    // Query media files in content provider that has the
                    // generated file path
                    Cursor c = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] {
                                BaseColumns._ID
                            },
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[] {
                                targetFilePath
                            },
                            null);
                    if (c != null && c.moveToFirst()) {
                        // Content provider query returned a file, so cache
                        // its ID
                        int id = c.getInt(c
                                .getColumnIndex(BaseColumns._ID));

                        // Builds a content Uri for the row from its _ID: an id of 57 gives the
                        // external images Uri with /57 appended.
                        targetUri = Uri.withAppendedPath(
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(id));
                    } else {
                        // The content provider doesn't know this file yet
                        File file = new File(targetFilePath);

                        // If the file actually exists, insert it into the
                        // content provider
                        if (file.exists()) {
                            // Adds the file to MediaStore by data path, because the scan broadcast
                            // may not have been handled yet when this runs.
                            ContentValues content = new ContentValues();
                            content.put(
                                    MediaStore.Images.Media.DATA,
                                    targetFilePath);
                            targetUri = getContentResolver()
                                    .insert(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            content);
                        }
                    }
                    // The cursor is closed in both branches, after its id has been read.
                    if (c != null) {
                        c.close();
                    }

                    // If the file is neither found nor inserted, targetUri stays null and nothing
                    // is launched.
                    if (targetUri != null) {
                        // Construct ACTION_ATTACH_DATA request to the
                        // wallpaper chooser, using the newly-created Uri
                        Intent attachIntent = new Intent(
                                Intent.ACTION_ATTACH_DATA);
                        // The type is set both on the intent and as a "mimeType" extra, and URI
                        // grants let the picked app open the MediaStore item.
                        attachIntent
                                .setDataAndType(targetUri, "image/*");
                        attachIntent.putExtra("mimeType", "image/*");
                        attachIntent
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Create ACTION_CHOOSER request and add
                        // ACTION_ATTACH_DATA so the chooser is tailored to
                        // the filetype.
                        Intent startIntent = Intent.createChooser(
                                attachIntent,
                                getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chooser start as its own task.
                        startIntent
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            // Launch chooser
                            startActivity(startIntent);
                        } catch (ActivityNotFoundException e) {
                            // When no activity handles the chooser, a helper-provided handler is
                            // tried first; only without one is the wallpaper set straight from the
                            // asset.
                            if (WallpaperSupport.hasFallbackHandler()) {
                                WallpaperSupport.launchFallbackHandler(this);
                                return;
                            }

                            try {
                                try {
                                    // Set before setStream so the wallpaper-changed broadcast that
                                    // follows finds it true and shows the success toast.
                                    wallpaperPending = true;
                                    try (InputStream is = getResources()
                                            .getAssets()
                                            .open(
                                                    path)) {

                                        WallpaperManager
                                                .getInstance(this)
                                                .setStream(is);
                                    }
                                } catch (IOException e1) {
                                    // Cleared on failure so a later, unrelated wallpaper change
                                    // does not show the success toast.
                                    wallpaperPending = false;
                                    Toast.makeText(
                                            this,
                                            R.string.failed_to_set_wallpaper,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } catch (NullPointerException e1) {
                            }
                        }
                    }
                }
            } else {
                // Same direct path as the fallback above, used when the chooser route is not
                // available at all.
                String path = getPhotoPath(position);
                if (path != "") {
                    try {
                        wallpaperPending = true;
                        try (InputStream is = getResources()
                                .getAssets().open(path)) {

                            WallpaperManager.getInstance(this).setStream(is);
                        }
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(
                                this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the same title string shown in the toolbar.
        return getString(R.string.Gallery197139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker to decide whether the parent screen counts as reachable.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the adapter position set in onCreateContextMenu; it is NO_POSITION
        // when the holder was not bound to a position when the menu was built.
        int position = menuItem.getItemId();

        if (position != RecyclerView.NO_POSITION) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case PHOTO_SET_WALLPAPER_GROUP_ID:
                    if (wallpaperEnabled) {
                        // The code and position are stored before any permission request, because
                        // the dialog listener and onRequestPermissionsResult read them afterwards.
                        permissionRequestCode = PHOTO_PERMISSION_REQUEST_CODE_SET_WALLPAPER;
                        // Check if required write permission has been granted
                        pendingPosition = position;
                        if (ContextCompat.checkSelfPermission(this,
                                permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Some permission has not been granted, ask the
                            // user
                            // for permission.
                            if (ActivityCompat
                                    .shouldShowRequestPermissionRationale(this,
                                            permission.WRITE_EXTERNAL_STORAGE)) {
                                // Both dialog buttons share this listener; only the positive
                                // button sends the request, so cancelling drops the pending
                                // action.
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog, int buttonId) {
                                        if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat
                                                    .requestPermissions(
                                                            Gallery197139.this,
                                                            new String[] {
                                                                permission.WRITE_EXTERNAL_STORAGE
                                                            },
                                                            permissionRequestCode);
                                        }
                                    }
                                };

                                // Shown only when the platform says a rationale is due, usually
                                // after the user has refused once before.
                                String message = getString(R.string.file_save_permission_request);

                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                        .setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener).create()
                                        .show();
                            } else {
                                // Permission has not been granted yet. Request
                                // it
                                // directly.
                                ActivityCompat
                                        .requestPermissions(
                                                this,
                                                new String[] {
                                                    permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                PHOTO_PERMISSION_REQUEST_CODE_SET_WALLPAPER);
                            }
                        } else {
                            // Permission has been granted. Proceed immediately
                            // with the
                            // requested action.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    return true;
                case PHOTO_SAVE_GROUP_ID:

                    // Nothing is done for this group, but the item is still reported as handled.
                    return true;
                case PHOTO_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        Intent intent = new Intent(
                                Intent.ACTION_SEND);
                        // The share type is always image/jpeg, whatever the photo's real
                        // extension.
                        intent.setType("image/jpeg");

                        String path = getPhotoPath(position);
                        if (path != "") {
                            // The asset path is appended to a content Uri under the app's own
                            // provider authority, so the receiving app reads the asset through
                            // that provider.
                            String pictureUri = "content://com.norlatra.songs.chifayarab.provider.FileAssetProvider/"
                                    + path;
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse(pictureUri));
                            shareIntent = Intent
                                    .createChooser(
                                            intent,
                                            getString(R.string.share_using));
                        }

                        // If the photo path is empty, no chooser is built and the share does
                        // nothing, though the item is still reported as handled.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        // cache configuration
        if (cachedConfig == -1) {
            cachedConfig = AppSettings.getConfiguration(this);
        }

        setToolbarTitle(R.string.Gallery197139_activity_title);

        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            // Cell size: take the smaller of a third of the width and a third of the height, then
            // fit whole columns. For 1920x1080, min(640, 360) is 360; 1920/360 gives 5, and 5 is
            // less than 5.33, so there are 6 columns; itemSize then becomes 1920/6 = 320.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Calculate thumbnail size to fill the screen in both directions
            itemSize = Math.min(display.getWidth() / 3,
                    display.getHeight() / 3);

            spanCount = display.getWidth() / itemSize;
            // Rounds the column count up whenever the width is not an exact multiple, so the cells
            // shrink to fill the row instead of leaving a gap.
            if (spanCount < (display.getWidth() / (double) itemSize)) {
                spanCount++;
            }

            itemSize = display.getWidth() / spanCount;

            // Fixed size is allowed because adapter changes never resize the recycler itself.
            recyclerView.setHasFixedSize(true);

            switch (layoutMode) {
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // The activity passes itself as the click listener, so thumbnail taps reach
            // onPhotoClicked.
            adapter = new PhotoAdapter(this, itemSize, this);

            if(layoutMode == 1)
            {
                // Spacing is added only in grid mode, with 4.0F as the gap value given to the
                // decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        AdBannerLoader.load(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (super.onCreateOptionsMenu(menu)) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[],
            int[] grantResults) {
        // Only the wallpaper request is handled here; other codes go to the base class.
        switch (requestCode) {
            case PHOTO_PERMISSION_REQUEST_CODE_SET_WALLPAPER:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The required permission has been granted.
                    setAsWallpaper(pendingPosition);
                }
                return;
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler and ad container that onCreate looks up.
        setContentView(R.layout.photo_index_main);
    }
}
