/*
 * Presents a server-sent Alert as a non-cancelable dialog with one button per button label, and
 * reports the user's choice back. The Alert comes from the arguments on first creation and from
 * the saved state after that. A button tap sends the tapped label's index and the alert view id to
 * the server. dismissAlertDialog then closes the dialog and posts an AlertDialogDismissedEvent.
 * Other code can also call dismissAlertDialog directly and query isShowing.
 */
package com.zalvalor.talisman.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.AlertDialogDismissedEvent;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Alert;
import com.zalvalor.talisman.util.LaunchArguments;

import java.util.concurrent.CopyOnWriteArrayList;

public class TalismanAlertDialogFragment extends DialogFragment {

    private static final String ALERT_KEY = "ALERT_KEY";
    /**
     * Set in onCreateDialog; it is null before then, which dismissAlertDialog handles by reading
     * the arguments.
     */
    private Alert alert;
    private AlertDialog alertDialog;

    public static TalismanAlertDialogFragment newInstance(Alert alert) {
        TalismanAlertDialogFragment df = new TalismanAlertDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ALERT_KEY, alert);
        df.setArguments(args);
        //the alert must not be cancelable by the user
        df.setCancelable(false);
        return df;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreateDialog prefers this copy over the arguments after recreation.
        outState.putSerializable(ALERT_KEY, alert);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            alert = (Alert) getArguments().getSerializable(ALERT_KEY);
        } else {
            alert = (Alert) savedInstanceState.getSerializable(ALERT_KEY);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.alert_buttons_layout, null);
        LinearLayout stacked = view.findViewById(R.id.alert_buttons_content);
        // A copy-on-write list, so the loop below iterates over a snapshot of it.
        final CopyOnWriteArrayList<String> buttonList = alert.getButtons();

        for (String s : buttonList) {
            // With attachToRoot true, inflate returns stacked itself, not the new alert_button
            // view, so every button is added straight to stacked.
            ViewGroup layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.alert_button, stacked, true);
            Button button = new Button(getActivity(), null, android.R.attr.buttonBarButtonStyle);
            button.setText(s);
            // Width 0 with weight 1 splits the row width equally among the buttons.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            button.setLayoutParams(layoutParams);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button button = (Button) v;
                    String text = String.valueOf(button.getText());
                    // The position is found from the label, so repeated labels all report the
                    // first index; e.g. labels [OK, Cancel, OK] report 0 for either OK.
                    int position = buttonList.indexOf(text);
                    TalismanServer.INSTANCE.sendAlertButtonTouchEvent(position, alert.getAlertViewId());
                    dismissAlertDialog();
                }
            });

            //non automated testing mode
            if (!new LaunchArguments(getActivity()).isInAutomatedTestingMode()) {
                button.setSingleLine(true);
                // A repeat limit of -1 makes the marquee repeat forever.
                button.setMarqueeRepeatLimit(-1);
                button.setHorizontallyScrolling(true);
                button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                button.setSelected(true);
            }
            layout.addView(button);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(alert.getMessage());
        builder.setView(view);
        alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        // The dialog window never takes key input focus, and touches outside it pass to the window
        // behind.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return alertDialog;
    }

    /**
     * Cancels the dialog if it is showing and always posts AlertDialogDismissedEvent with the
     * alert id and the disconnection flag, even when nothing was showing, so two calls post twice.
     */
    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
        if (alert != null) {
            TalismanBusProvider.INSTANCE.BUS.post(new AlertDialogDismissedEvent(alert.getAlertViewId(), alert.isDisconnectionAlert()));
        } else {
            // Falls back to the arguments when onCreateDialog has not run yet.
            Alert alert = (Alert) getArguments().getSerializable(ALERT_KEY);
            TalismanBusProvider.INSTANCE.BUS.post(new AlertDialogDismissedEvent(alert.getAlertViewId(), alert.isDisconnectionAlert()));

        }
    }

    /**
     * False before onCreateDialog has run and after the dialog is cancelled.
     */
    public boolean isShowing() {
        return (alertDialog != null && alertDialog.isShowing());
    }

}
