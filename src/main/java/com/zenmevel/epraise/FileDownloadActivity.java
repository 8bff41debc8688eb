/*
 * Downloads one attachment by id, writes its base64-decoded content into the app's external
 * Downloads folder, and hands it to another app through a FileProvider URI. updateData sends a
 * single get_file request and shows a progress dialog. didReceiveAPIResponse dismisses the dialog,
 * saves the file and calls openFile, which launches a chooser. The file is deleted and the screen
 * finished when the chooser returns or when the activity restarts.
 */
package com.zenmevel.epraise;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenmevel.epraise.model.APIResponse;
import com.zenmevel.epraise.model.APIResponseInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class FileDownloadActivity extends LoggedInActivity implements APIResponseInterface {
    private ProgressDialog pDialog;
    private Integer fileId;
    private String fileName;
    private String fileContent;
    private String fileMimeType;

    private String downloadDirectory;
    private boolean fileOpened;

    @Override
    public void setupView() {
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        Intent intent = getIntent();
        // fileId defaults to 0 when the extra is missing.
        this.fileId = intent.getIntExtra("fileId", 0);

        setContentView(R.layout.file_download_view);
        setTitle("Attachment");
        this.downloadDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();

        super.setupView();
    }

    @Override
    public void updateView() {
        super.updateView();
    }

    @Override
    public void updateData(boolean showProgress) {
        // fileOpened limits the request to one per activity instance, even though updateData is
        // called again later.
        if(!this.fileOpened) {
            this.fileOpened = true;
            HashMap<String, String> body = new HashMap<String, String>();
            body.put("id", this.fileId.toString());

            this.api.request("get_file", body, EpraiseApp.user.auth_token, EpraiseApp.user.school.short_name, EpraiseApp.user.username);

            showProgressDialog();
        }
        //don't call super.updateData
    }

    void showProgressDialog() {
        this.pDialog = new ProgressDialog(this);
        this.pDialog.setMessage("Loading...");
        this.pDialog.show();
    }

    public void openFile() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        File file = new File(this.downloadDirectory, this.fileName);
        if (file.exists()) {
            Uri uri = FileProvider.getUriForFile(this, "com.zenmevel.epraise.fileprovider", file);
            if (this.fileMimeType.equalsIgnoreCase("")) {
                i.setDataAndType(uri, "text/*");
            } else {
                i.setDataAndType(uri, this.fileMimeType);
            }
            // This returns without sending anything, because fileOpened is already true at this
            // point.
            updateData(true);

            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Request code 1 lets onActivityResult recognise the chooser's return.
            startActivityForResult(Intent.createChooser(i, "Choose an Application:"), 1);

        } else {
            Toast.makeText(this, "Could not open file. Please check app permission settings.", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void didReceiveAPIResponse(String type, APIResponse apiResponse) {
        // The dialog is dismissed only while it is showing and the activity is not finishing.
        if (this.pDialog.isShowing() && !this.isFinishing())
            this.pDialog.dismiss();

        try {
            JSONObject data = apiResponse.json.getJSONObject("data");
            setTitle(data.optString("name", ""));
            String name = data.optString("name", "");
            // The name is checked before anything is written. Any exception here (JSON, a bad
            // name, decoding, writing or opening) finishes the screen with a toast.
            File outputFile = resolveDownloadFile(name);
            this.fileName = name;
            this.fileContent = data.optString("content", "");
            this.fileMimeType = data.optString("mime_type", "");

            // save the base64-decoded content to the download directory
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] imageByteArray = Base64.decode(this.fileContent, Base64.DEFAULT);
                outputStream.write(imageByteArray);
            }

            openFile();
        } catch (Exception ex) {
            finish();
            Toast.makeText(this, "Could not save file. Please check app permission settings.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both paths are made canonical so that ".." and links are resolved, and the result must lie
     * strictly inside the base folder. For example, "../x.pdf" resolves to the parent folder and
     * throws.
     */
    private File resolveDownloadFile(String name) throws IOException {
        File base = new File(this.downloadDirectory).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid file name");
        }
        return file;
    }


    @Override
    public void onRestart() {
        super.onRestart();
        // When the user comes back to this screen, the saved file is removed if a name was ever
        // set, and the screen closes.
        if (this.fileName != null) {
            File file = new File(this.downloadDirectory, this.fileName);
            file.delete();
        }
        finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's request code is handled; other result codes lead to the cleanup
        // below.
        if (requestCode == 1 && resultCode != 1) {
            // remove the temporary file and close
            File file = new File(this.downloadDirectory, this.fileName);
            file.delete();
            finish();
        }
    }
}
