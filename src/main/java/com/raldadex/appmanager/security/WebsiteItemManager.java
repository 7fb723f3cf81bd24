/*
 * Provides static helpers that create and delete saved quick links. add stores a quick-link Data
 * row and, when given an icon, its thumbnail; the AddQuickLinkActivity overload first collects a
 * name and address in a dialog. delete asks for confirmation, and doDelete then removes each
 * marked link on a progress task and refreshes the container's grid on the UI thread.
 */
package com.raldadex.appmanager.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.meldevex.android.util.DataOperator;
import com.meldevex.android.util.ProgressableRunnable;
import com.meldevex.android.util.ProgressableTask;
import com.meldevex.android.util.ToastUtil;
import com.meldevex.android.util.Utils;
import com.raldadex.appmanager.security.database.Data;

import java.util.ArrayList;

public class WebsiteItemManager {
    /**
     * The most recent delete task; its onCancel sets this back to null.
     */
    static ProgressableTask mDeleteTask;

    /**
     * A null or empty address stores nothing. Rows are saved under category "web_quick" with type
     * "1", the address in data1 and the label in data2; type "1" lets the grid mark them for
     * removal.
     */
    public static void add(Context cx, String address, String label, Bitmap icon) {
        if (!TextUtils.isEmpty(address)) {

            Data data = new Data("web_quick", "1", address, label, "");
            DataOperator.insertNewData(cx, data);
            if (icon != null) {
                Utils.updateQuickLinkThumbnail(cx, icon, address);
            }
        }
    }

    /**
     * The OK handler saves only when the trimmed name is non-empty and the trimmed address is
     * longer than four characters: "abcd" is refused, "abcde" is accepted. On success it sets
     * RESULT_OK and finishes the activity; otherwise nothing is saved.
     */
    public static void add(final AddQuickLinkActivity context) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry1, null);
        final EditText name = ((EditText) textEntryView.findViewById(R.id.new_web_name));
        final EditText address = ((EditText) textEntryView.findViewById(R.id.new_web_address));

        new AlertDialog.Builder(context).setTitle(R.string.new_web_dialog_title).setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String n = name.getText().toString().trim();
                        String a = address.getText().toString().trim();
                        if (n.length() != 0 && a.length() > 4) {
                            WebsiteItemManager.add(context, a, n, null);
                            context.setResult(Activity.RESULT_OK);
                            context.finish();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    /**
     * Consumes marks from the front, deleting each row and thumbnail by data1, so the list ends
     * empty. Example: three marks give a maximum of 3 and progress 0, 1, 2.
     */
    public static void doDelete(final Context context, final WebsiteContainer container, final ArrayList<Data> marks) {
        ProgressableRunnable runnable = new ProgressableRunnable() {

            @Override
            public void run(ProgressableTask task) {
                int i = 0;
                while (marks.size() != 0) {
                    Data d = marks.get(0);
                    DataOperator.deleteData(context, d.data1);
                    Utils.deleteThumbnail(d.data1);
                    marks.remove(0);
                    task.setProgress(i);
                    i++;
                }
                HomeActivity home = HomeActivity.INSTANCE;
                // updateQuickLink changes views, so it is run on the home activity's UI thread.
                home.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        container.updateQuickLink();

                    }
                });
            }

            @Override
            public void onCancel() {
                mDeleteTask = null;
            }

        };
        mDeleteTask = new ProgressableTask(context, runnable, -1, R.string.progress_dialog_deleting, -1);
        // The maximum is read here, before start, because run empties marks as it goes.
        mDeleteTask.setProgressMax(marks.size());
        mDeleteTask.start();
    }

    public static void delete(final Context context, final WebsiteContainer container, final ArrayList<Data> marks) {
        ToastUtil.showConfirmDialog(context, context.getString(R.string.quick_link_delete_confirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; any other button leaves the marks
                        // unchanged.
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            doDelete(context, container, marks);
                        }
                    }
                });
    }
}
