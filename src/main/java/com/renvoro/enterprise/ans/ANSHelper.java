/*
 * Maps ANS connection status codes to a coloured indicator image and a localized label, and hides
 * both views when ANS is off. The codes are 1 disconnected, 2 started, 3 no network, 4 connection
 * failure and 5 connected; any other code counts as unknown. updateANSStatus builds its label with
 * getStatusText, so the UI and the status text in the receivers' and executor's log messages share
 * one code-to-string mapping.
 */
package com.renvoro.enterprise.ans;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvoro.enterprise.RenvoroAgent;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.api.DeviceAPI;

public class ANSHelper {

    /**
     * Both views must be non-null. Each call sets visibility as well as content, so views hidden
     * by an earlier call made while ANS was off become visible again once ANS is on.
     */
    public static void updateANSStatus(ImageView circle, TextView status,
                                       int connStatus){
        if(DeviceAPI.useANS()) {
            circle.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            // Changes the image and text for the ANS circle
            switch (connStatus)
            {
                // Started (2) and disconnected (1) both show the grey image, so only the label
                // tells them apart; code 2, for example, shows grey with the attempting text.
                case 2:
                {
                    circle.setImageResource(R.drawable.grey_sm);// started
                    status.setText(getStatusText(2));
                } break;
                case 4:
                {
                    circle.setImageResource(R.drawable.orange_sm);//connFailure
                    status.setText(getStatusText(4));
                } break;
                case 3:
                {
                    circle.setImageResource(R.drawable.red_sm); // nonetwork
                    status.setText(getStatusText(3));
                } break;
                case 1:
                {
                    circle.setImageResource(R.drawable.grey_sm);   // disconnected
                    status.setText(getStatusText(1));
                } break;
                case 5:
                {
                    circle.setImageResource(R.drawable.green_sm);  // connected
                    status.setText(getStatusText(5));
                } break;
                // Any other code, such as 0 or 6, shows the grey image and passes 0 to
                // getStatusText, whose default branch returns the unknown string.
                default:
                {
                    circle.setImageResource(R.drawable.grey_sm);   // unknown
                    status.setText(getStatusText(0));
                }
            }
        } else {
            circle.setVisibility(View.INVISIBLE);
            status.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Uses the application context from RenvoroAgent, so callers need no Context. Codes outside 1
     * to 5 return the unknown string.
     */
    public static String getStatusText(int connStatus) {
        switch (connStatus) {
            case 2:
                return RenvoroAgent.getAppContext().getString(R.string.ans_status_attempting);
            case 4:
                return RenvoroAgent.getAppContext().getString(R.string.ans_status_connectFailure);
            case 3:
                return RenvoroAgent.getAppContext().getString(R.string.ans_status_nonetwork);
            case 1:
                return RenvoroAgent.getAppContext().getString(R.string.ans_status_disconnected);
            case 5:
                return RenvoroAgent.getAppContext().getString(R.string.ans_status_connected);
            default:
                return RenvoroAgent.getAppContext().getString(R.string.ans_status_unknown);
        }
    }
}
