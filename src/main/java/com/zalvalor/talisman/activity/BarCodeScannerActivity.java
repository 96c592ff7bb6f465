/*
 * Runs a camera preview for a BARCODE page, decodes each frame with ZBar and turns the first code
 * found into the page's reply. onResume and the permission result open the camera, surfaceCreated
 * supplies the surface, and startPreview begins the frames only once both exist. onPreviewFrame
 * scans each frame, draws the code on RectView and hands its text to onCodeFound, which fills the
 * page, sends it to the server and finishes. onPause releases the camera and reports the page
 * hidden.
 */
package com.zalvalor.talisman.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;
import com.yanzhenjie.zbar.Symbol;
import com.zalvalor.talisman.R;
import com.zalvalor.talisman.fragment.ProgressBarFragment;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.TalismanXMLBuilder;
import com.zalvalor.talisman.network.enums.TalismanXMLDataMessageType;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.view.RectView;

import java.io.IOException;

/**
 * Shows a BARCODE page: scans the camera preview for a code, outlines it, sends its value to the
 * server as the page's reply and leaves the page.
 */
public class BarCodeScannerActivity extends TalismanActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Request code that onRequestPermissionsResult checks, so it only acts on the answer to the
     * camera request.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    private SurfaceHolder surfaceHolder;
    private RectView rectView;
    private Camera camera;
    private ImageScanner scanner;
    /**
     * Set by the first decoded code and never cleared, so the frames that keep arriving before
     * finish takes effect send nothing more.
     */
    private boolean codeFound;

    public static Intent newIntent(Context context, Page page) {
        Intent intent = new Intent(context, BarCodeScannerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(PAGE_KEY, page);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner);
        getSupportActionBar().setTitle(getCurrentPage().getTitle());
        rectView = findViewById(R.id.rect);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        // The progress bar is added only on first creation; on recreation the fragment manager
        // restores it on its own.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.progressBar, ProgressBarFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLauncherActivityIfDisconnected();
        // Paired with the hidden event sent in onPause, so the server sees each showing of the
        // page begin and end.
        TalismanServer.INSTANCE.sendPageShownEvent(getCurrentPage().getId());
        // Without the permission the camera is opened later, from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is dropped before the preview stops so that no frame reaches
            // onPreviewFrame after release; nulling the field lets the next onResume open a new
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        TalismanServer.INSTANCE.sendPageHiddenEvent(getCurrentPage().getId());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera == null test keeps a camera that onResume already opened from being opened a
        // second time.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && camera == null) {
            openCamera();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getDialogId() {
        return R.id.dialog;
    }

    private void openCamera() {
        camera = Camera.open();
        // The preview turns with the screen; RectView maps the picture back the same way.
        int[] degrees = {90, 0, 270, 180};
        // getRotation gives 0 to 3 for the four screen turns, which index the table: upright (0)
        // sets 90 degrees, a quarter turn (1) sets 0, a half turn (2) sets 270.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        camera.setDisplayOrientation(degrees[rotation]);
        startPreview();
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated; whichever runs second finds both the
        // camera and the surface and starts the frames.
        if (camera != null && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.setPreviewCallback(this);
                camera.startPreview();
            } catch (IOException e) {
                // If the surface can't be attached the camera is given up, so onPause finds
                // nothing to release and no frames arrive.
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without a surface, startPreview does nothing until surfaceCreated runs again.
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One scanner is made on the first frame and reused for every later one.
        if (scanner == null) {
            scanner = new ImageScanner();
        }
        // The preview's luminance plane is the grey image ZBar reads.
        Image image = new Image(size.width, size.height, "Y800");
        image.setData(data);
        // scanImage returns how many codes it found; only the first result is used, as the loop
        // ends after it.
        if (scanner.scanImage(image) != 0) {
            for (Symbol symbol : scanner.getResults()) {
                // RectView gets the frame's size along with the symbol before it redraws.
                rectView.setPictureSize(size);
                rectView.setSymbol(symbol);
                rectView.invalidate();
                onCodeFound(symbol.getData());
                break;
            }
        }
    }

    /**
     * Puts the code in the page's text item and sends the page back, once, then leaves the page.
     */
    void onCodeFound(String code) {
        // Returns at once for every code after the first.
        if (codeFound) {
            return;
        }
        codeFound = true;
        Page page = getCurrentPage();
        // Only the first TEXT item takes the code; a page with no items, or none of type TEXT, is
        // sent back unchanged.
        if (page.getItems() != null) {
            for (Item item : page.getItems().getChildren()) {
                if (item.getType() == Item.Type.TEXT) {
                    item.setValue(code);
                    break;
                }
            }
        }
        // The page, with the code in place, goes back as a dialog event built as for a dialog
        // button press; finish then leaves the screen.
        TalismanServer.INSTANCE.sendXmlData(TalismanXMLBuilder.buildDialogButtonPressedInfo(page).toString(),
                TalismanXMLDataMessageType.rfbDialogEvent);
        finish();
    }
}
