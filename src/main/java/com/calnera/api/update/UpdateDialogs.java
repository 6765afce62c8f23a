/*
 * Builds, without showing them, the dialogs of the update flow chosen by a type constant: a
 * confirm dialog whose OK starts the download, a plain alert, a spinner progress dialog and a
 * network-error notice. Each button listener receives this object and reads the package-visible
 * context and info fields when clicked. info comes only from setInfo and is null until it is
 * called, which changes the confirm icon and what the install listener passes on.
 */
package com.calnera.api.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.calnera.api.Constants;
import com.calnera.api.res.DeviceInfo;

public class UpdateDialogs implements Constants{

    public static final int TYPE_CONFIRM=          0x01;
    public static final int TYPE_ALERT=            0x02;
    public static final int TYPE_NOTICE=           0x03;
    public static final int TYPE_PROGRESS=         0x04;
    public static final int TYPE_NETWORK_ERROR =   0x05;

    Context context;
    UpdateInfo info;
    private UpdateCallback callback;


    public UpdateDialogs(Context context) {
        this.context=context;
    }


    /**
     * Returns null for TYPE_NOTICE and any unknown type, since no case builds them; the caller
     * must call show() on a non-null result.
     */
    public Dialog createDialog(int type, String title, String message) {
        Dialog dialog=  null;
        AlertDialog.Builder builder;
        switch(type) {
            case TYPE_CONFIRM:
                // Forced updates (info.force) get the info icon and others the alert icon;
                // setCancelable(false) blocks back-key dismissal, so the user must pick OK or
                // Cancel.
                int icon = android.R.drawable.ic_dialog_alert;
                if(info!=null && info.force){
                    icon=android.R.drawable.ic_dialog_info;
                }
                builder =  new AlertDialog.Builder(context);
                builder.setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton(android.R.string.ok, new InstallConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, new CancelListener(this));
                dialog = builder.create();
                break;
            case TYPE_ALERT:
                builder =  new AlertDialog.Builder(context);
                builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new AlertOkListener(this));
                dialog = builder.create();
                break;
            case TYPE_PROGRESS:
                // Title and message come from string resources looked up by name through
                // DeviceInfo, so the title and message arguments are not used for this type.
                dialog = new ProgressDialog(context);
                ((ProgressDialog) dialog).setTitle(context.getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_update_connecting")));
                ((ProgressDialog) dialog).setMessage(context.getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_update_loading")));
                ((ProgressDialog) dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
                break;
            case TYPE_NETWORK_ERROR:
                builder =  new AlertDialog.Builder(context);
                // Uses the system alert title and a resource message, so the title and message
                // arguments are not used for this type either.
                builder.setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(context.getResources().getString(DeviceInfo.getResourceId("string", "eoesdk_update_netbreak")))
                .setPositiveButton(android.R.string.ok, new NetworkBreakListener(this));
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    public void setInfo(UpdateInfo info) {
        this.info = info;
    }

}
