/*
 * Lets the user crop an image and saves the cropped region as a JPEG. The source comes from the
 * launching Intent: either a content Uri under "path", resolved to a file path through the media
 * DATA column, or a plain path under "filename". Tapping save asks the CropImage view for the
 * selected region of the loaded bitmap and writes it into an app-named folder on external storage.
 * It then asks the media scanner to index the file and returns its path as "file_path" with
 * RESULT_OK. Back, or a failed save, finishes without setting a result.
 */
package com.melteno.shandianxia.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melteno.shandianxia.R;
import com.melteno.shandianxia.util.BitmapUtils;
import com.melteno.shandianxia.util.CropImage;
import com.melteno.shandianxia.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CropActivity extends BaseActivity {
    public final String LOG_TAG = CropActivity.class.getSimpleName();
    public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    private RelativeLayout mBack;
    private RelativeLayout mRightLayout;
    private TextView mRightText;
    
    private CropImage mCropImage;
    private Bitmap mBitmap;
    private String mPath;
    private String mNewPath;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        
        Intent intent = getIntent();
        if(intent.getExtras() != null){
            Uri path = intent.getExtras().getParcelable("path");
            if(path != null){
                // getPathByUri gives null for a null or empty cursor, which leaves the view
                // without an image.
                mPath = getPathByUri(path);
            } else{
                mPath = intent.getExtras().getString("filename");
            }
        }
        
        initViews();
        setOnClickListener();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * 初始化
     */
    private void initViews() {
        mBack = (RelativeLayout) findViewById(R.id.back_layout);
        mRightLayout = (RelativeLayout) findViewById(R.id.right_layout);
        mRightText = (TextView) findViewById(R.id.tr_right_button);

        mRightLayout.setVisibility(View.VISIBLE);
        mRightText.setText("保存");
        mRightText.setVisibility(View.VISIBLE);

        mCropImage = (CropImage) findViewById(R.id.crop_image);

        mCropImage.init();

        setImage(mPath);
    }

    private void setImage(String picPath) {
        if (picPath == null || picPath.length() == 0) {
            return;
        }
        // mBitmap is assigned even when loading fails. A null mBitmap later makes saveFile return
        // false before any file is opened.
        Bitmap bitmap = BitmapUtils.loadBitmap(picPath, true);
        if (bitmap != null) {
            mCropImage.setFaceBitmap(bitmap);
        }

        mBitmap = bitmap;
    }

    private void setOnClickListener() {
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropActivity.this.finish();
            }
        });

        mRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is returned with the new path only when saving wrote the file.
                Bitmap bitmap = mCropImage.getSelectedRect(mBitmap);
                if (saveFile(bitmap)) {
                    Intent intent = new Intent();
                    intent.putExtra("file_path", mNewPath);
                    CropActivity.this.setResult(Activity.RESULT_OK, intent);
                }
                CropActivity.this.finish();
            }
        });
    }
    
    /**
     * Returns the external storage root joined with the app name. saveFile writes into this folder
     * and creates it when absent.
     */
    public String getSaveDir(Context context) {
        final File f = new File(SDCARD_DIR, context.getString(R.string.app_name));
        return f.getPath();
    }
    
    private String getPathByUri(Uri uri){
        if(uri == null){
            return null;
        }
        String path = null;
        
        String[] projection = {
                MediaColumns.DATA 
        };
        // Only the DATA column is requested. getColumnIndexOrThrow throws IllegalArgumentException
        // if the result lacks it.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndexOrThrow(projection[0]);
            // An empty cursor leaves path null, so nothing is shown.
            if (cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            cursor.close();  
        }
        return path;
    }
    
    private boolean saveFile(Bitmap bitmap) {
        boolean saved = false;
        try {
            final long now = System.currentTimeMillis();
            final Date date = new Date(now);
            // The quoted SHOW is a literal in the pattern, so names are SHOW_, eight date digits,
            // an underscore and six time digits. Two saves within the same second get the same
            // name, and the second overwrites the first.
            String filename = "'SHOW'_yyyyMMdd_HHmmss";
            final SimpleDateFormat dateFormat = new SimpleDateFormat(filename);
            filename = dateFormat.format(date);
            mNewPath = getSaveDir(CropActivity.this) + "/" + filename+".jpg";
            
            if(mNewPath != null){
                File file = new File(mNewPath);
                File dir = file.getParentFile();
                if(dir != null){
                    if(!dir.exists()){
                        // If the folder cannot be made, the FileOutputStream below throws
                        // FileNotFoundException. The IOException handler logs it and saved stays
                        // false.
                        dir.mkdirs();
                    }
                    OutputStream stream = null;
                    try{
                        // Without a source or a crop no file is opened, so none is left behind.
                        if(bitmap == null || mBitmap == null || mBitmap.isRecycled()){
                            return false;
                        }
                        stream = new FileOutputStream(file);
                        // 100 is JPEG's highest quality setting, and saved takes compress's own
                        // return value.
                        saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        // Asks the media scanner to add the file to the media database, whatever
                        // compress returned.
                        getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mNewPath)));
                    } catch (IOException e) {
                        LogUtils.e(LOG_TAG, e.getMessage());
                    } finally{
                        // Closing in finally releases the file on success and on IOException. A
                        // failure to close is only logged and does not change saved.
                        if(stream != null){
                            try {
                                stream.close();
                            } catch (IOException e) {
                                LogUtils.e(LOG_TAG, e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            LogUtils.e(LOG_TAG, e.getMessage());
        }
        return saved;
    }
}
