/*
 * Checks on a background thread whether a project server answers HTTP, then warns the user on the
 * UI thread if it does not. doInBackground opens the server URL, waits at most ten seconds each to
 * connect and to read, and reports success once a first line can be read. onPostExecute receives
 * that boolean and shows a cancelable error dialog only when the result is false.
 */
package com.zalvalor.talisman.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.model.ProjectServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Sends an HTTP request to a project server address to check if it is reachable.
 */
public class ProjectServerReachabilityTask extends AsyncTask<Boolean, Void, Boolean> {

    private final Context context;
    private final ProjectServer projectServer;
    /**
     * Held as a field so the finally block can disconnect it whichever path the request took.
     */
    private HttpURLConnection httpURLConnection;

    public ProjectServerReachabilityTask(Context context, ProjectServer projectServer) {
        this.context = context;
        this.projectServer = projectServer;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        try {
            httpURLConnection = (HttpURLConnection) projectServer.getUrl().openConnection();
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);

            // Getting the input stream sends the request; for HTTP error statuses it throws, so
            // only a normal response reaches the return of true.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            bufferedReader.readLine();
            return true;
        }
        catch (Exception ignored) {
            // Any failure (bad URL, timeout, refused connection, error status) counts as
            // unreachable.
            return false;
        }
        finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isServerReachable) {
        super.onPostExecute(isServerReachable);

        // Reachable servers produce no feedback at all.
        if (!isServerReachable) {
            showErrorAlert();
        }
    }

    private void showErrorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.ErrorString_8))
                .setCancelable(true)
                .setNeutralButton(R.string.UIString_9, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
