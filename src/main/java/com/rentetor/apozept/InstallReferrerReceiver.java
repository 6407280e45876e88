package com.rentetor.apozept;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.charset.Charset;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any failure is printed and the referrer is dropped.
        try
        {
            Log.d("InstallReferrerReceiver", "ReceivedBroadcast");
            String rawReferrer = intent.getStringExtra("referrer");
            // A null or empty referrer is ignored.
            if (rawReferrer != null && rawReferrer.length() > 0)
            {
                Log.d("InstallReferrerReceiver", rawReferrer);
                // Once the referrer file has been checked, the value goes straight to
                // checkReferrer; before that (also before the app's first start, while there is
                // no main controller yet) it is written to referrer.dat instead.
                if (Static.mainController != null && Static.mainController.checkedReferrerFile == true)
                {
                    Static.mainController.checkReferrer(rawReferrer);
                }
                else
                {
                    try
                    {
                        String filename = "referrer.dat";
                        FileOutputStream outputStream;

                        // MODE_PRIVATE replaces any earlier contents of the file.
                        outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                        outputStream.write(rawReferrer.getBytes(Charset.forName("UTF-8")));
                        outputStream.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){ e.printStackTrace();}
    }
}
