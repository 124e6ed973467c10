/*
 * Holds the server endpoint addresses and does the app's blocking network work: form-encoded HTTP
 * requests through postData, and reverse geocoding of coordinates into a TwistAddress. postData
 * passes each address through serverUrl, which can send every request to another host set in a
 * system property. getAddress and postData are static synchronized, so they share one class-wide
 * lock, and a slow request holds up any geocoding call made in the meantime. No errors reach the
 * caller; failures are printed and appear as null, an empty string or an unchanged object.
 */
package com.torletor.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles all the HTTP requests with the server. It contains all the urls which will be used for server communication.
 */
public class HttpUtility {
    private static final String TAG = HttpUtility.class.getSimpleName();

    /**
     * The endpoints below share one script and differ only in the tag query value; postData
     * replaces their host when twist.server is set.
     */
    public static final String SEND_SMS = "https://api.example/SendSms.php";

    public static final String BASE_URL_ADDRESS = "https://api.example/service.php";

    public static final String CREATE_GROUP = BASE_URL_ADDRESS + "?tag=1";

    public static final String ADD_USER_TO_GROUP = BASE_URL_ADDRESS + "?tag=2";

    public static final String REMOVE_USER_FROM_GROUP = BASE_URL_ADDRESS + "?tag=3";
    public static final String BASE_LINK_STRING = "http://link.example/";

    public static final String EDIT_GROUP = BASE_URL_ADDRESS + "?tag=4";

    public static final String CHANGE_GROUP = BASE_URL_ADDRESS + "?tag=5";

    public static final String GROUP_LIST = BASE_URL_ADDRESS + "?tag=6";

    public static final String UPDATE_LOCATION = BASE_URL_ADDRESS + "?tag=7";

    public static final String GROUP_DETAIL = BASE_URL_ADDRESS + "?tag=10";

    public static final String GROUP_CANCEL = BASE_URL_ADDRESS + "?tag=12";

    public static final String SEND_CHAT = BASE_URL_ADDRESS + "?tag=13";

    public static final String BLOCK_USER = BASE_URL_ADDRESS + "?tag=14";

    public static final String UNBLOCK_USER = BASE_URL_ADDRESS + "?tag=15";

    public static final String LOGIN_USER = BASE_URL_ADDRESS + "?tag=16";

    public static final String GROUP_MEMBERS_DETAIL = BASE_URL_ADDRESS + "?tag=17";
    
    
    /**
     * Reverse-geocodes the location to at most one result and returns a new TwistAddress holding
     * the city, the sub-locality and the joined address lines. It returns null when the geocoder
     * throws or finds nothing, and it does not copy latitude or longitude into the result.
     */
    public static synchronized TwistAddress getAddress( Location location, Context context) {
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(context);
        TwistAddress twistAddress = null;
        try {

            // Geocoder throws IOException when its service is unavailable and
            // IllegalArgumentException for out-of-range coordinates; either way addresses stays
            // null.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            Log.d(TAG, "addresses " + addresses + "  " + Geocoder.isPresent());

        } catch (IOException e) {
            System.out.println("exception In geocoding " + e.getMessage());

        } catch (IllegalArgumentException ie) {
            System.out.println("exception In geocoding " + ie.getMessage());
        }
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            if (address != null) {
                twistAddress = new TwistAddress();
                StringBuilder sb = new StringBuilder();
                twistAddress.setCity(address.getLocality());
                twistAddress.setArea(address.getSubLocality());
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    sb.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                }
                twistAddress.setAddress(sb.toString());
            }
        }
        return twistAddress;
    }

    /**
     * Does the same lookup as above but fills the caller's TwistAddress in place, using that
     * object's own latitude and longitude; when nothing is found, its fields keep their earlier
     * values.
     */
    public static synchronized void getAddress(TwistAddress twistAddress, Context context) {
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(context);
        try {
            addresses = geocoder.getFromLocation(twistAddress.getLatitude(), twistAddress.getLongitude(), 1);
        } catch (IOException e) {
            System.out.println("exception In geocoding " + e.getMessage());

        } catch (IllegalArgumentException ie) {
            System.out.println("exception In geocoding " + ie.getMessage());
        }
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            if (address != null) {
                StringBuilder sb = new StringBuilder();
                twistAddress.setCity(address.getLocality());
                twistAddress.setArea(address.getSubLocality());
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    sb.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                }
                twistAddress.setAddress(sb.toString());
            }
        }
    }

    /**
     * Method to make post request to server by passing post data
     * @param postDataUrl - url where post request will be made
     * @param postDataParams - post data that will be sent to server
     *
     * @return - response sent by server
     */
    public static synchronized String postData(String postDataUrl, HashMap<String, String> postDataParams) {
        String response = "";

        try {
            URL url = new URL(serverUrl(postDataUrl));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // With null params no method is set, so the request goes out as a plain GET with no
            // body and without the 10-second connect timeout.
            if (postDataParams != null) {

                String postDataString = getPostDataString(postDataParams);

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setConnectTimeout(10000);
                connection.setDoOutput(true);

                // Opening the output stream starts the connection. The body is written as UTF-8,
                // and the writer and the stream are both closed before the response code is read.
                OutputStream outputStream = connection.getOutputStream();

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                bufferedWriter.write(postDataString);
                bufferedWriter.flush();
                bufferedWriter.close();

                outputStream.close();

            }
            // Only a 200 response is read. Its lines are joined without their line breaks, and any
            // other status gives an empty string.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = "";
                while (true) {
                    line = br.readLine();
                    if (line == null)
                        break;
                    response += line;
                }
                br.close();
            } else {
                response = "";
            }
            connection.disconnect();

        } catch (MalformedURLException e) {
            // Failures are only printed. The method then returns whatever response holds, which is
            // empty unless some lines had already been appended.
            System.out.println("exception in connection 1 " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            System.out.println("exception in connection 2 " + e.getMessage());
        } catch (IOException e) {
            System.out.println("exception in connection 3 " + e.getMessage());
        }
        return response;
    }

    /**
     * With the system property twist.server set (e.g. http://127.0.0.1:8099), replaces the scheme
     * and host of url with it, keeping path and query; without it, returns url unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("twist.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        try {
            // Trailing slashes are stripped because getFile starts with "/" and carries both path
            // and query, so a server value ending in "/" does not yield a double slash.
            return server.replaceAll("/+$", "") + new URL(url).getFile();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Builds an application/x-www-form-urlencoded body: each key and value is URL-encoded as
     * UTF-8, and pairs are joined with "&" in the map's iteration order, which HashMap leaves
     * unspecified. For example, a="x y" and b="1" give "a=x+y&b=1" in some order; an empty map
     * gives an empty string.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
