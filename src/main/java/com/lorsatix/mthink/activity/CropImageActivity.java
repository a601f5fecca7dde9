/*
 * Lets the user crop the image named by the launching intent's data URI to a square and returns
 * the saved crop's file URI as the activity result. The static start method launches the screen
 * for a result through a fragment. onCreate reads the size and URI, loads the image into a 1:1
 * crop view or shows an error dialog if the file is missing, and routes both buttons to one
 * listener. Done runs SaveCropTask, which crops and saves in the background and then sets
 * RESULT_OK or RESULT_CANCELED. Done and cancel both end in onPreload, which finishes with a
 * slide-down transition.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.io.File;

import config.AppConfig;
import dialog.DialogHelper;
import logging.Logger;
import util.TaskRunner;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.crop.CropImageView;

public class CropImageActivity extends TTTalkActivity
{
    private Uri sourceUri;
    /**
     * Used as both the width and the height of the crop, so the output is always cropSize by
     * cropSize; it comes from the "tttalk_crop_size" extra, or AppConfig.DEFAULT_CROP_SIZE when
     * that extra is absent.
     */
    private int cropSize;
    /**
     * Set only in onCreate, when the source file exists and loading succeeds; otherwise it stays
     * null.
     */
    private CropImageView cropImageView = null;
    private Button doneButton = null;
    private Button cancelButton = null;

    /**
     * One listener serves both buttons and picks the action from the clicked view's id; any other
     * id is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_done:
                {
                    // A fresh task is made on each click because an AsyncTask instance can be
                    // executed only once.
                    SaveCropTask cropTask = new SaveCropTask();
                    cropTask.start();
                    break;
                }
                case R.id.btn_cancel:
                {
                    // No result is set here, so the caller gets Android's default RESULT_CANCELED.
                    onPreload();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private class SaveCropTask extends AsyncTask<Void, Void, Uri>
    {
        @Override
        protected Uri doInBackground(Void... params)
        {
            Uri resultUri;
            try
            {
                // Crops the current selection at cropSize on both sides; any exception here or in
                // the save, including a null crop view, drops to the catch and yields a null URI.
                Bitmap bitmap = cropImageView.getCroppedImage(cropSize, cropSize);
                resultUri = Uri.fromFile(new File(FileLoader.saveBitmap(bitmap).filePath));
                // The bitmap is recycled only after it has been saved, which frees its pixel
                // memory; the saved file is kept.
                if ((bitmap != null) && (!bitmap.isRecycled()))
                    bitmap.recycle();
                return resultUri;
            }
            catch (Exception e)
            {
                // A failure is logged and turned into a null result, which onPostExecute reports
                // as RESULT_CANCELED.
                Logger.error("CropImageActivity", "SaveCropTask - Exception="+e.getMessage(), e);
            }
            return null;
        }

        public void start()
        {
            TaskRunner.execute(this, new Void[0]);
        }

        @Override
        protected void onPostExecute(Uri resultUri)
        {
            if(resultUri != null)
            {
                // Reuses the launching intent, so the result keeps its original extras and only
                // its data is replaced by the cropped file URI.
                Intent intent = getIntent();
                intent.setData(resultUri);
                setResult(RESULT_OK, intent);
            }
            else
                setResult(RESULT_CANCELED);
            // Closes the screen on success and on failure alike, after the result has been set.
            onPreload();
        }
    }


    @Override
    public int getInvalidId()
    {
        return 100;
    }

    /**
     * The result is delivered to the given fragment with requestCode; the fragment must be
     * attached, because its activity is used to build the intent and to set the transition.
     */
    public static void start(final Fragment fragment, Uri sourceUri, int cropSize, int requestCode)
    {
        final Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_crop_size", cropSize);
        intent.setData(sourceUri);
        fragment.startActivityForResult(intent, requestCode);
        // The entry slide from the bottom is paired with the slide to the bottom in onPreload.
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.crop_image_activity;
    }

    @Override
    public void onPreload()
    {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent= getIntent();
        cropSize = intent.getIntExtra("tttalk_crop_size", AppConfig.DEFAULT_CROP_SIZE);
        sourceUri = intent.getData();
        // Without a source URI nothing can be cropped: the screen logs and finishes, and the
        // return also skips binding the buttons.
        if(sourceUri == null)
        {
            Logger.error("CropImageActivity", "onCreate - mSourceUri is NULL");
            finish();
            return;
        }
        File bitmapFile = FileLoader.getFileFromUri(sourceUri);
        if(bitmapFile.exists())
        {
            try
            {
                cropImageView = (CropImageView) ViewFinder.find(this, R.id.crop_image_view);
                // A 1:1 aspect ratio keeps the on-screen selection matched to the square output
                // size used by SaveCropTask.
                cropImageView.setAspectRatio(1, 1);
                cropImageView.setGuidelines(0);
                cropImageView.setImageUri(sourceUri);
            }
            catch (Exception e)
            {
                Logger.error("CropImageActivity", "onCreate - Exception="+e.getMessage(), e);
            }
        }
        else
        {
            Logger.error("CropImageActivity", "onCreate - bitmapFile isn't exist, path="+sourceUri.toString());
            // On a missing file, confirming the dialog dismisses it and closes the screen; no
            // result is set, so the caller sees RESULT_CANCELED.
            DialogHelper.create(this, 4278190080L, R.string.error_file_not_exist
                    , new DialogHelper.ConfirmListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int confirmButtonId) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show();
        }
        // The buttons are bound even when the image failed to load, so Done can still be pressed
        // and will report a cancelled result.
        doneButton = (Button) ViewFinder.find(this, R.id.btn_done);
        cancelButton = (Button) ViewFinder.find(this, R.id.btn_cancel);
        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
