/*
 * Lets a signed-in user pick a document or take a photo and upload it to the server, then returns
 * to the caller. setupView reads the target (location, locationRef, student) from the launching
 * intent and at once starts either the camera or the system document picker. onActivityResult
 * loads the chosen bytes into fileData, re-encodes images as resized JPEG, shows the name and
 * size, and enables Upload only when the data fits the size limit. didTapUpload sends the Base64
 * content with the target; didReceiveAPIResponse either returns the target to the caller with
 * RESULT_OK or shows an error. fileData, filename and photoUri carry state between these
 * callbacks.
 */
package com.zenmevel.epraise;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;
import com.zenmevel.epraise.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class FileUploadActivity extends LoggedInActivity implements APIResponseInterface {
    /**
     * These three values come from the launching intent. They are sent with the upload and echoed
     * back in the result intent so the caller knows which item received the file.
     */
    String location; // location for upload
    Integer locationRef; // locationRef for upload
    Integer student; // student ID for upload
    private TextView fileTitle;
    private ImageView imagePreview;
    private Button uploadButton;
    private Button cancelButton;
    private ProgressBar activityIndicator;

    /**
     * Holds the bytes to upload and stays null until a read succeeds. For images it is replaced by
     * the re-encoded JPEG bytes, so its length is the size that gets checked and sent.
     */
    byte [] fileData;
    String filename;
    /**
     * Set only in takePhoto and handed to the camera through EXTRA_OUTPUT. The camera writes the
     * photo to this content URI, and the PHOTO_TAKEN branch reads it back from here rather than
     * from the result intent.
     */
    Uri photoUri;

    /**
     * The request codes tell onActivityResult whether the picker or the camera returned.
     */
    private static final int FILE_SELECTED_RESULT_CODE = 200;
    private static final int PHOTO_TAKEN_RESULT_CODE = 300;

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void setupView() {
        setTitle("Upload a file");

        Intent intent  = getIntent();

        // Get input arguments
        location = intent.getStringExtra("location");
        // getIntExtra returns the default 0 when the extra is missing, so an absent locationRef or
        // student is later sent as "0" rather than null.
        locationRef = intent.getIntExtra("locationRef", 0);
        student = intent.getIntExtra("student", 0);

        // Initialize view
        setContentView(R.layout.file_upload_view);
        fileTitle = (TextView) findViewById(R.id.fileTitle);
        // The title starts as an error and is only replaced once a file is read. Any path that
        // fails before that leaves this text showing.
        fileTitle.setText("Error selecting file");

        imagePreview = (ImageView) findViewById(R.id.imagePreview);

        uploadButton = (Button) findViewById(R.id.uploadButton);
        // Upload stays disabled until onActivityResult accepts data within the size limit. This
        // means didTapUpload never runs with fileData still null.
        uploadButton.setEnabled(false);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
        activityIndicator.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didTapCancel();
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didTapUpload();
            }
        });

        // Load camera or file browser
        boolean takePhoto = intent.getBooleanExtra("takePhoto", false);
        // Both branches start another activity. Its result comes back through onActivityResult,
        // which fills in the rest of this screen.
        if (takePhoto) {
            takePhoto();
        } else {
            browseForFile();
        }

        super.setupView();
    }

    /**
     * Does nothing, because this screen has no server data to load: its content comes from the
     * picker or camera result.
     */
    public void updateData(boolean showActivityIndicator) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // The picker case needs both RESULT_OK and a returned URI. Anything else that is not a
        // successful camera result falls through to the final branch and closes the screen.
        if (requestCode == FILE_SELECTED_RESULT_CODE && resultCode == Activity.RESULT_OK
                && resultData != null && resultData.getData() != null) {
            Uri uri = resultData.getData();

            // Load filename & size
            filename = getFileName(uri);
            // Null when the stream can't be read: the screen then keeps its error title and upload
            // stays disabled.
            fileData = getFileContent(uri);
            // On a null read the method returns before the title or button are touched, so the
            // error title stays and Upload stays disabled.
            if (fileData == null) {
                return;
            }

            // Compress & resize image if necessary
            if (isUriImage(uri)) {
                // Images are re-encoded before the size check, so the limit applies to the
                // compressed JPEG. A large PNG may therefore pass once converted.
                resizeAndCompressImageData();
                // The bytes are decoded a second time, now from the JPEG output, to build the
                // preview.
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);

                // Image data is now JPEG, so rename accordingly
                filename = "img.jpg";

                imagePreview.setImageBitmap(imageBitmap);
            }

            // Check file isn't too large
            if (fileData.length > 3145728){
                fileTitle.setText("Selected file is too large");
                uploadButton.setEnabled(false);

            } else {
                // Shows the name with a short readable size from formatShortFileSize in brackets.
                // The exact unit text depends on the device locale.
                fileTitle.setText(String.format("%s (%s)", filename, Formatter.formatShortFileSize(this, fileData.length)));
                uploadButton.setEnabled(true);
            }

        } else if (requestCode == PHOTO_TAKEN_RESULT_CODE && resultCode == Activity.RESULT_OK){
            filename = "img.jpg";
            fileData = getFileContent(photoUri);
            if (fileData == null) {
                return;
            }
            resizeAndCompressImageData();

            // Set preview image
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
            imagePreview.setImageBitmap(imageBitmap);

            // Check file isn't too large
            if (fileData.length > 3145728){
                fileTitle.setText("Selected file is too large");
                uploadButton.setEnabled(false);

            } else {
                fileTitle.setText(String.format("%s (%s)", filename, Formatter.formatShortFileSize(this, fileData.length)));
                uploadButton.setEnabled(true);
            }

        } else {

            // User cancelled
            FileUploadActivity.this.finish();
        }
    }

    @Override
    public void didReceiveAPIResponse(String action, APIResponse response) {
        // On success, the same target values the screen was opened with are returned, and the
        // screen closes.
        if (response.status){
            // File was uploaded successfully
            Intent returnIntent = new Intent();
            returnIntent.putExtra("location", location);
            returnIntent.putExtra("locationRef", locationRef);
            returnIntent.putExtra("student", student);
            setResult(RESULT_OK, returnIntent);
            FileUploadActivity.this.finish();

        } else {
            // Cancel is re-enabled but Upload is not, so after a failed upload the user can only
            // leave. The preview stays dimmed.
            fileTitle.setText("Error uploading file");
            activityIndicator.setVisibility(View.GONE);
            cancelButton.setEnabled(true);
        }
        super.didReceiveAPIResponse(action, response);
    }

    //
    // Private methods
    //

    // Launches a file chooser
    public void browseForFile() {
        // CATEGORY_OPENABLE restricts the picker to URIs that can be opened as a stream, which
        // getFileContent relies on.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        String[] mimetypes = {"image/jpeg", // .jpg
                "image/png", // .png
                "application/msword", // .doc
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
                "text/rtf", // .rtf
                "application/vnd.ms-powerpoint", // .ppt
                "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .pptx
                "text/plain", // .txt
                "text/csv", // .csv
                "text/comma-separated-values", // .csv
                "application/vnd.ms-excel", // .xls
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
                "application/pdf", // .pdf
                "audio/mpeg", // .mp3
                "audio/mp3", // .mp3
        };

        // allow filtering so only appropriate files can be selected
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        // The chooser result is delivered with FILE_SELECTED_RESULT_CODE.
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), FILE_SELECTED_RESULT_CODE);
    }

    public void takePhoto(){
        // Without camera permission this call only requests it and does not start the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no app can take the picture. In that case nothing
            // is launched and the screen stays on its error title.
            if (intent.resolveActivity(getPackageManager()) != null) {

                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Toast.makeText(this, "Error saving photo", Toast.LENGTH_LONG).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider registered for the app;
                    // otherwise getUriForFile throws. The resulting content URI lets the camera
                    // app write into this app's private storage.
                    photoUri = FileProvider.getUriForFile(this,
                            "com.zenmevel.epraise.fileprovider",
                            photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, PHOTO_TAKEN_RESULT_CODE);
                }
            }

        } else {
            requestPermission(Manifest.permission.CAMERA);
        }
    }

    /**
     * Queries every column of the provider's row and returns DISPLAY_NAME from the first row,
     * which is the name shown to the user and sent as "filename".
     */
    private String getFileName(Uri uri){
        String result = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        cursor.moveToFirst();
        result = cursor.getString(nameIndex);
        cursor.close();
        return result;
    }

    /**
     * The decision uses the MIME type the content provider reports, not the file name. For
     * example, "image/png" counts as an image, while "application/pdf" does not.
     */
    private Boolean isUriImage(Uri uri){
        String type = getContentResolver().getType(uri);
        return type.startsWith("image/");
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks. try-with-resources closes the stream
     * even on failure, and an IOException shows a toast and yields null for callers to check.
     */
    private byte[] getFileContent(Uri uri){
        try (InputStream iStream = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = iStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch(IOException e){
            Toast.makeText(this, "Error reading file content", Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Replaces fileData in place: it decodes the current bytes, passes the bitmap through
     * Util.resize with 1200, and re-encodes as JPEG at quality 85. Callers must have a non-null
     * fileData holding decodable image data.
     */
    private void resizeAndCompressImageData(){

        // Load -> resize
        Bitmap imageBitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
        imageBitmap = Util.resize(imageBitmap, 1200); // returns new resized bitmap

        // Compress -> JPEG Bytes
        ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpegData);
        fileData = jpegData.toByteArray();
    }

    //
    // Button Methods
    //

    private void didTapCancel(){
        // Dismiss view
        FileUploadActivity.this.finish();
    }

    /**
     * Both buttons are disabled and the preview is dimmed so no second upload or exit can start
     * while the request runs. didReceiveAPIResponse undoes part of this on failure.
     */
    private void didTapUpload() {
        activityIndicator.setVisibility(View.VISIBLE);
        uploadButton.setEnabled(false);
        cancelButton.setEnabled(false);
        imagePreview.setImageAlpha(100);
        fileTitle.setText("Uploading...");

        // Build arg HashMap
        HashMap<String, String> args = new HashMap<>();
        args.put("location", location);
        args.put("location_ref", String.valueOf(locationRef));
        args.put("student", String.valueOf(student));
        args.put("filename", filename);
        // Base64.DEFAULT inserts line breaks into the output, so the "content" value is multi-line
        // text.
        args.put("content", Base64.encodeToString(fileData, Base64.DEFAULT));

        // Run API request
        api.request("upload_file", args, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);
    }

    /**
     * createTempFile inserts a unique generated part between the prefix and ".jpg", so repeated
     * photos never reuse a file. It throws IOException if the app-specific external Pictures
     * directory cannot be written.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "kudosly_homework_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,".jpg",storageDir);
        return image;
    }
}
