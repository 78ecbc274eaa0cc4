/*
 * Renders a QR code for a string passed in through arguments and shows it in the layout's image
 * view. newInstance stores the payload under "qrPayload". onCreateView inflates the layout, finds
 * the image view and passes the payload to showQRCode only when arguments exist. showQRCode sizes
 * the code from the display width, and encodeAsBitmap turns ZXing's bit matrix into an opaque
 * black-and-white bitmap.
 */
package com.renvoro.enterprise.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.renvoro.enterprise.R;
import com.renvoro.enterprise.utils.Logger;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class ProvisioningConfigurationQRFragment extends AbstractFragment {

    private static final Logger mLogger = Logger.getLogger(ProvisioningConfigurationQRFragment.class);
    /**
     * Opaque ARGB colours with full alpha, so the bitmap has no transparent pixels.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    private ImageView qrImg;

    public ProvisioningConfigurationQRFragment() {
    }

    public static ProvisioningConfigurationQRFragment newInstance(String param) {
        ProvisioningConfigurationQRFragment fragment = new ProvisioningConfigurationQRFragment();
        // A null payload leaves the fragment without arguments, so onCreateView draws no code.
        if (param != null) {
            Bundle args = new Bundle();
            args.putString("qrPayload", param);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_provisioning_qr, container, false);
        qrImg = mFragmentView.findViewById(R.id.provisioning_config_qr_img);
        if (getArguments() != null) {
            String qrPayload = getArguments().getString("qrPayload");
            showQRCode(qrPayload);
        }

        return mFragmentView;
    }

    private void showQRCode(String qrPayload) {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) Objects.requireNonNull(getContext())).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;

            // The code is a square 100 pixels narrower than the screen: on a display 1080 pixels
            // wide it is requested at 980 by 980.
            Bitmap bitmap = encodeAsBitmap(qrPayload, screenWidth - 100);
            qrImg.setImageBitmap(bitmap);
            mLogger.info("Showing QR provisioning code");
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private Bitmap encodeAsBitmap(String str, int WIDTH) throws WriterException {
        BitMatrix result;
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // A zero margin drops the quiet zone, so the modules reach the bitmap's edges.
            hintMap.put(EncodeHintType.MARGIN, 0);


            // encode throws IllegalArgumentException for arguments it rejects, such as an empty
            // payload, and that case returns null instead of a bitmap.
            result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, WIDTH, WIDTH, hintMap);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // The size is read back from the matrix rather than taken from WIDTH.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row. With w = 980, the module at x = 3, y = 2 lands at
            // index 2*980+3 = 1963, which matches the stride of w passed to setPixels below.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }


}
