/*
 * Builds and submits a support form: getView inflates the name, email and message fields, prepares
 * a non-cancelable progress dialog and takes a connectivity snapshot, and send validates the input
 * and hands it to a background task that calls the API. getView must run before send, since send
 * reads the fields, context and dialogs it stores. When the task ends it reports through a toast,
 * and on success it clears the message and dismisses the MaterialDialog passed to send.
 */
package brivadex.music.player.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import brivadex.music.player.R;
import brivadex.music.player.api.API;

public class SupportDialog {

    private Context context;
    private EditText nameEdit, emailEdit, messageEdit;
    private API api;
    private ProgressDialog progressDialog;
    private NetworkInfo networkInfo;
    private MaterialDialog dialog;

    public View getView(Context context) {
        this.context = context;
        View v = View.inflate(context, R.layout.support_dialog, null);
        nameEdit = (EditText) v.findViewById(R.id.name);
        emailEdit = (EditText) v.findViewById(R.id.email);
        messageEdit = (EditText) v.findViewById(R.id.message);
        api = new API(context);

        // An indeterminate horizontal bar with null number and percent formats, so only the
        // sending message and a moving bar show; setCancelable(false) keeps the user from
        // dismissing it while the request runs.
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(context.getString(R.string.sending));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setCancelable(false);


        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read once here; the task's result check later uses this stored value, and a null result
        // counts as no connection.
        networkInfo = connMgr.getActiveNetworkInfo();
        return v;
    }

    public void send(MaterialDialog dialog) {
        this.dialog = dialog;
        String name = nameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String message = messageEdit.getText().toString();


        // Checks run in order and stop at the first failure, so only one toast shows; a name made
        // of spaces passes because only its length is tested.
        if (name.length() < 1) {
            Toast.makeText(context, R.string.check_name, Toast.LENGTH_LONG).show();

        } else if (!isValidEmail(email)) {
            Toast.makeText(context, R.string.check_email, Toast.LENGTH_LONG).show();

        } else if (TextUtils.isEmpty(message)) {
            Toast.makeText(context, R.string.check_message, Toast.LENGTH_LONG).show();

        } else {
            progressDialog.show();
            new SendTask().execute();
        }
    }

    private boolean internetEnabled() {
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
    }


    public boolean isValidEmail(String target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    private class SendTask extends AsyncTask<Void, Void, Void> {

        private boolean isSended = false;

        /**
         * Field initializers run when send constructs the task on the UI thread, so the text is
         * copied before doInBackground, which must not touch views.
         */
        private final String name = nameEdit.getText().toString();
        private final String email = emailEdit.getText().toString();
        private final String message = messageEdit.getText().toString();

        @Override
        protected Void doInBackground(Void... params) {
            isSended = api.sendMessage(email, name, message);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A false send result is reported as an error only when connected; otherwise the
            // no-internet toast is shown instead. The progress dialog is dismissed on every path.
            if (internetEnabled()) {
                if (!isSended) {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, R.string.message_sended, Toast.LENGTH_LONG).show();
                    messageEdit.getText().clear();
                    dialog.dismiss();

                }
            } else {
                Toast.makeText(context, R.string.check_inet, Toast.LENGTH_LONG).show();

            }
            progressDialog.dismiss();
        }
    }
}
