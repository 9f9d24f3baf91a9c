/*
 * Lets the user pick a garment model and colour from a grid of tappable views, then uploads the
 * current poster image to a print service and opens the page it returns. onClick works out an item
 * code, a colour and a currency code, then shows a dialog whose two buttons choose the poster with
 * or without its background. loadToRapanui writes that bitmap to a PNG file on a worker thread and
 * passes the file back to the UI thread. uploadImageToRapanui then posts it as a multipart form on
 * a second worker, opens the response body as a URL and finishes the activity. Failures go to
 * showError, which also hides the lyWait overlay that the upload shows.
 */
package com.galvivik.keepcalm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.galvivik.keepcalm.dialogs.GenericDialog;
import com.galvivik.keepcalm.dialogs.SelectProductDialog;
import com.galvivik.keepcalm.listeners.GenericDialogListener;
import com.galvivik.keepcalm.managers.Manager;
import com.galvivik.keepcalm.utils.Utils;
import com.galvivik.lib.MultipartUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class SelectProductActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Colour names sent as the "colour" form field of the upload; onClick maps each view to one of
     * them.
     */
    public static final String DARK_GREY = "Dark Grey";
    public static final String MUSTARD = "Mustard";
    public static final String RED = "Red";
    public static final String RAPANUI_GREEN = "Rapanui Green";
    public static final String BRIGHT_BLUE = "Bright Blue";
    public static final String ATHLETIC_GREY = "Athletic Grey";
    public static final String BLACK = "Black";
    public static final String WHITE = "White";
    public static final String BABY_BLUE = "Baby Blue";
    public static final String DENIM_BLUE = "Denim Blue";
    public static final String CORAL = "Coral";
    public static final String TIE_DYE = "Tie Dye";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_product);

        // Every product view routes to onClick; a view in the layout that is not registered here
        // never starts an order.
        findViewById(R.id.men_athletic_gray).setOnClickListener(this);
        findViewById(R.id.men_black).setOnClickListener(this);
        findViewById(R.id.men_bright_blue).setOnClickListener(this);
        findViewById(R.id.men_dark_gray).setOnClickListener(this);
        findViewById(R.id.men_denim_blue).setOnClickListener(this);
        findViewById(R.id.men_mustard).setOnClickListener(this);
        findViewById(R.id.men_rapuni_green).setOnClickListener(this);
        findViewById(R.id.men_red).setOnClickListener(this);
        findViewById(R.id.men_white).setOnClickListener(this);

        findViewById(R.id.women_athletic_grey).setOnClickListener(this);
        findViewById(R.id.women_baby_blue).setOnClickListener(this);
        findViewById(R.id.women_black).setOnClickListener(this);
        findViewById(R.id.women_denim_blue).setOnClickListener(this);
        findViewById(R.id.women_white).setOnClickListener(this);

        findViewById(R.id.top_black).setOnClickListener(this);
        findViewById(R.id.top_white).setOnClickListener(this);

        findViewById(R.id.kids_denim_blue).setOnClickListener(this);
        findViewById(R.id.kids_die_tye).setOnClickListener(this);
        findViewById(R.id.kids_white).setOnClickListener(this);

        // The wait overlay starts hidden; loadToRapanui shows it and either the success path or
        // showError hides it again.
        findViewById(R.id.lyWait).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // Default model code, kept by the men's views and by unknown ids; the women, top and kids
        // views overwrite it.
        String itemCode = "RNA1";
        String color;
        String coin;

        // Currency comes from the default locale's country, lowercased first, so "DE" becomes "de"
        // and gives EUR. Any country not listed, such as "jp", falls to USD.
        switch (Locale.getDefault().getCountry().toLowerCase()) {
            case "us" : coin = "USD"; break; //United States of America
            case "gb" : coin = "GBP"; break; //United Kingdom
            case "ru" : coin = "RUB"; break; //Russia
            case "es": case "at": case "be": case "cy": case "de": case "ee": case "fi": case "fr": case "gr": case "ie":
            case "it": case "lt": case "lu": case "lv": case "mc": case "mt": case "nl": case "pt": case "si": case "sk": case "sm":
                coin = "EUR"; // es = Spain; at = Austria; be = Belgium; cy = Cyprus; de = Germany; ee = Estonia; fi = Finland; fr = France; gr = Greece; ie = Ireland;
                break;
            default:
                coin = "USD";
        }

        // Menú
        switch (v.getId()) {
            // The women_white, women_black and women_athletic_grey cases have no break.
            // women_white sets RNB1 and then falls into men_white, which sets WHITE. men_white
            // reached directly keeps RNA1.
            case R.id.women_white:
                itemCode = "RNB1";

            case R.id.men_white:
                color= WHITE;
                break;

            case R.id.women_black:
                itemCode = "RNB1";

            case R.id.men_black:
                color= BLACK;
                break;

            case R.id.women_athletic_grey:
                itemCode = "RNB1";

            case R.id.men_athletic_gray:
                color= ATHLETIC_GREY;
                break;

            case R.id.men_bright_blue:
                color= BRIGHT_BLUE;
                break;

            case R.id.men_rapuni_green:
                color= RAPANUI_GREEN;
                break;

            case R.id.men_red:
                color= RED;
                break;

            case R.id.men_mustard:
                color= MUSTARD;
                break;

            case R.id.men_dark_gray:
                color= DARK_GREY;
                break;

            // Women colours without a matching men case set both the colour and the item code
            // themselves.
            case R.id.women_baby_blue:
                color= BABY_BLUE;
                itemCode = "RNB1";
                break;
            case R.id.women_denim_blue:
                color= DENIM_BLUE;
                itemCode = "RNB1";
                break;
            case R.id.men_denim_blue:
                color= DENIM_BLUE;
                break;

            case R.id.top_white:
                color= WHITE;
                itemCode = "RNB3";
                break;
            case R.id.top_black:
                color= BLACK;
                itemCode = "RNB3";
                break;

            case R.id.kids_white:
                color= WHITE;
                itemCode = "RNC1";
                break;
            case R.id.kids_die_tye:
                color= TIE_DYE;
                itemCode = "RNC1";
                break;
            case R.id.kids_denim_blue:
                color= DENIM_BLUE;
                itemCode = "RNC1";
                break;

            // An unmatched view id yields WHITE with the default RNA1.
            default:
                color= WHITE;
        }

        // The anonymous listener can capture only effectively final locals, and color and itemCode
        // are reassigned above, so final copies are taken here.
        final String colorFinal = color;
        final String itemCodeFinal = itemCode;
        final String coinFinal = coin;

        // The OK button uploads the poster with its background and the Cancel button uploads it
        // without, so both buttons lead to an upload.
        SelectProductDialog selectProductDialog = new SelectProductDialog();
        selectProductDialog.setGenericDialogListener(new GenericDialogListener() {
            @Override
            public void onClickGenDialogBtnOk() {
                loadToRapanui(colorFinal, itemCodeFinal, coinFinal, Manager.Companion.getInstance(SelectProductActivity.this).getPosterWithBg());
            }

            @Override
            public void onClickGenDialogBtnCancel() {
                loadToRapanui(colorFinal, itemCodeFinal, coinFinal, Manager.Companion.getInstance(SelectProductActivity.this).getPosterWithoutBg());
            }
        });
        selectProductDialog.show(getSupportFragmentManager(), "SelectProductDialog");
    }

    /**
     * Sube la imagen a rapanui, pero primero debe salvar el archivo.
     *
     * @param color Color del producto
     * @param itemCode el modelo del producto
     * @param bitmap el bitmap para caragr en teemill
     */
    private void loadToRapanui(final String color, final String itemCode, final String coin, final Bitmap bitmap) {
        // The overlay is shown on the UI thread before the worker starts, so it covers the whole
        // save and upload.
        findViewById(R.id.lyWait).setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                try {
                    // The folder lives in the app's private files directory and is created only
                    // when it does not yet exist.
                    File directory = new File(getFilesDir(), "keepCalm");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    // Every upload reuses this fixed name, so each save overwrites the previous
                    // image.
                    final File tempFile = new File(directory, "tempfile.png");

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    final byte[] byteArray = bytes.toByteArray();

                    // Try-with-resources closes the stream even when the write throws; that
                    // exception then reaches the catch below.
                    try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                        fos.write(byteArray);
                        fos.flush();
                    }

                    // The upload is started from the UI thread, but uploadImageToRapanui spawns
                    // its own worker, so the UI thread is only a hand-off point.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uploadImageToRapanui(tempFile, color, itemCode, coin);
                        }
                    });
                } catch (Exception e) {
                    // The error dialog and the overlay are views, so they must be touched on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getCause can be null, in which case the logged text starts with
                            // "null".
                            Log.v("loadToRapanui", e.getCause() + e.getMessage());
                            showError();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Sube la imagen a Rapanui via POST y abre la URL de respuesta
     * @param myFile archivo de la imagen
     * @param itemCode el modelo del producto
     * @param color Color del producto
     */
    private void uploadImageToRapanui(final File myFile, final String color, final String itemCode, final String coin) {

        // Android rejects network calls on the main thread, so the multipart request runs on its
        // own worker.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String charset = "UTF-8";
                    String api_key = "YOUR_API_KEY";

                    // The form field names below are the ones the print service reads: the key,
                    // colour, item code, currency and the image file.
                    MultipartUtility multipartUtility = new MultipartUtility(Utils.PRINT_SERVICE_URL, charset);
                    multipartUtility.addFormField("api_key", api_key);
                    multipartUtility.addFormField("colour", color);
                    multipartUtility.addFormField("item_code", itemCode);
                    multipartUtility.addFormField("currency_code", coin);

                    multipartUtility.addFilePart("image", myFile);

                    // The whole response body is parsed as the URL to open. An empty or non-URL
                    // body finds no app to open it, which shows the error.
                    final String response = multipartUtility.finish(); // response from server.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The overlay is hidden before the viewer opens, so it is not left
                            // showing if the user returns here.
                            findViewById(R.id.lyWait).setVisibility(View.GONE);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response));
                            try {
                                // If no app can open the URI, the error is shown and the activity
                                // stays open for another try. On success finish closes it.
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                showError();
                                return;
                            }
                            finish();
                        }
                    });

                } catch (Exception e) {
                    // Any failure while building, sending or reading the request ends here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Muestra un error en un diálogo y oculta la vista de espera.
     */
    private void showError() {
        // The dialog has a single OK button; the null argument leaves out a second button.
        final GenericDialog genericDialog = new GenericDialog();
        genericDialog.setDataChangedListener(getString(R.string.rapanui_error1), getString(R.string.ok), null, new GenericDialogListener() {
            @Override
            public void onClickGenDialogBtnOk() {
                genericDialog.dismiss();
            }

            @Override
            public void onClickGenDialogBtnCancel() {

            }
        });
        // show throws IllegalStateException once the activity's state has been saved, for example
        // when the upload returns while the app is in the background. It is caught so the overlay
        // below is still hidden.
        try {
            genericDialog.show(getSupportFragmentManager(), "GenericDialog");
        } catch (IllegalStateException e) {
            Log.e("showError", "IllegalStateException");
        }
        // The overlay is hidden whether or not the dialog could be shown.
        findViewById(R.id.lyWait).setVisibility(View.GONE);
    }

    /**
     * Posts a form-encoded body built from a map over HttpsURLConnection and opens the returned
     * text as a URL. The return value -9989 marks failure for onPostExecute.
     */
    private class PostTask extends AsyncTask<HashMap<String, Object>, Integer, Long> {

        String serverResponse;

        @Override
        protected Long doInBackground(HashMap<String, Object>... params) {

            try {
                URL url = new URL(Utils.PRINT_SERVICE_URL);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Only the first map passed to execute is sent.
                writer.write(getQuery(params[0]));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                // The body is read only for HTTP 200.
                if (conn.getResponseCode() == 200) {
                    serverResponse = SelectProductActivity.readStream(conn.getInputStream());
                }
            } catch (Exception e) {
                // This sentinel tells onPostExecute that an exception occurred instead of a
                // response.
                return -9989L;
            }

            return 1l;
        }

        @Override
        protected void onPostExecute(Long result) {
            // onPostExecute runs on the UI thread, so it may show dialogs and start activities
            // directly.
            if (result == -9989L) {
                showError();
            } else {
                findViewById(R.id.lyWait).setVisibility(View.GONE);
                Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(new String(serverResponse)));
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Joins entries as key=value pairs separated by "&", using each value's string form. For
         * example, {a=1, b=x} gives "a=1&b=x", in the HashMap's iteration order.
         */
        private String getQuery(HashMap<String, Object> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(entry.getKey());
                result.append("=");
                result.append(entry.getValue());
            }

            return result.toString();
        }
    }

    public static String readStream(InputStream is) {
        StringBuffer data = new StringBuffer();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(is));
            String line;

            while ( (line = br.readLine()) != null) {
                data.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                if (br != null)
                    br.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data.toString();
    }
}
