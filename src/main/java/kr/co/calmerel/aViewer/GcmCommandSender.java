/*
 * Sends one push-registration command for a DVR to its CGI endpoint on a background thread and
 * shows a toast when the DVR answers with a known one-byte code. sendGcmCommand reads the stored
 * registration id from the default shared preferences, builds the user and GCMClient messages from
 * the DVRInfo, and hands the query to a CgiFetchThread that it waits on. A one-byte reply is
 * passed as arg1 to the shared static handler.
 */
package kr.co.calmerel.aViewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cgi.CgiRequest;

import com.dam.cctvguard.viewer.R;

import common.CommonRequestUtil;
import common.ProtoBufDVRInfo;

import viewer.CgiFetchThread;

@SuppressLint("HandlerLeak")
public class GcmCommandSender {
    /**
     * Created when the class is initialised, so messages run on the Looper of the thread that
     * first touches the class; msg.obj must be a Context.
     */
    static Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Context context = (Context) msg.obj;
            Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

            // Only code 3, the client limit error, shows a message; other codes are dropped
            // without a toast.
            switch (msg.arg1) {
                case 3:
                    if (toast != null) {
                        toast.setText(R.string.str_err_client_limit);
                        toast.show();
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    public static void sendGcmCommand(final Context context, final ProtoBufDVRInfo.DVRInfo dvrInfo, final CgiRequest.GCMClient.Cmd cmd) {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The id is read only when the saved flag is true; both keys are prefixed with the app
        // name string.
        final boolean registeredGCM = sharedPreferences.getBoolean(context.getString(R.string.app_name) + "_registration_save", false);
        String registrationId = null;

        if(registeredGCM) {
            registrationId = sharedPreferences.getString(context.getString(R.string.app_name) + "_registration_id", null);
        }

        // Without a saved registration id, no request is made and only a log line records it.
        if(registrationId == null) {
            Log.e("manageFcm", "Can't use GCM!!");
            return;
        }

        final String finalRegistrationId = registrationId;

        new Thread(new Runnable() {
            @Override
            public void run() {
                CgiRequest.User.Builder user = CgiRequest.User.newBuilder();
                user.setName(dvrInfo.getId());
                user.setPassword(dvrInfo.getPassword());

                CgiRequest.GCMClient.Builder gcmClientBuilder = CgiRequest.GCMClient.newBuilder();
                gcmClientBuilder.setCmd(cmd);

                gcmClientBuilder.setApiKey("YOUR_FCM_SERVER_KEY");

                gcmClientBuilder.setRegId(finalRegistrationId);
                gcmClientBuilder.setDvrName(dvrInfo.getName());
                gcmClientBuilder.setMotionMask(dvrInfo.getPushmsg().getMotionMask());
                gcmClientBuilder.setSensorMask(dvrInfo.getPushmsg().getSensorMask());
                gcmClientBuilder.setNoNotification(true);
                gcmClientBuilder.setMobileType(CgiRequest.GCMClient.MobileType.ANDROID);

                gcmClientBuilder.setUserName(dvrInfo.getId());
                gcmClientBuilder.setSsClient(true);

                String query = CommonRequestUtil.buildQuery(dvrInfo, CgiRequest.Mode.MODE_GCM,
                        user.build(), gcmClientBuilder.build());

                final String url = CommonRequestUtil.getCgiUrl(dvrInfo);
                CgiFetchThread fetchThread = new CgiFetchThread(url+"?"+query);
                fetchThread.start();

                try {
                    // The worker blocks here until the fetch finishes; an interrupt is only
                    // logged, and the code goes on to read whatever data the fetch holds.
                    fetchThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] buffer = fetchThread.getData();
                // Only a reply of exactly one byte counts as a result code, so no data or any
                // other length produces no toast. The handler ignores the what value 10 and
                // switches on arg1 alone.
                if(buffer != null && buffer.length == 1) {
                    byte resultCode = buffer[0];

                    Message msg = Message.obtain(toastHandler, 10, resultCode, 0, context);
                    toastHandler.sendMessage(msg);
                }
                fetchThread.interrupt();
            }
        }).start();
    }

}
