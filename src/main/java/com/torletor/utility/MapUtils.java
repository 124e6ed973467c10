/*
 * Map helpers: a blocking directions request that returns distance text, duration text and a blue
 * route line, the decoder for the reply's encoded polyline, a straight-line distance, and a label
 * bitmap for markers. getMapPathDistanceEta builds the query from the two points and reads the
 * whole reply. It takes the first route and its first leg, and decodePolyline turns the overview
 * polyline into PolylineOptions. Any failure along the way ends as null.
 */
package com.torletor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class MapUtils {

    private static final String TAG = "MapUtils";

    public static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    /**
     * Asks the directions service for the route; every caller passes no waypoints. Blocking, so
     * call it off the main thread. Returns null when the call or the reply fails.
     */
    public static DistancePathETA getMapPathDistanceEta(LatLng origin, LatLng destination, ArrayList<LatLng> waypoints) {
        StringBuilder url = new StringBuilder(DIRECTIONS_URL);
        url.append("?origin=").append(origin.latitude).append(",").append(origin.longitude);
        url.append("&destination=").append(destination.latitude).append(",").append(destination.longitude);
        url.append("&mode=driving");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(HttpUtility.serverUrl(url.toString())).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-200 reply ends here as null, and the body is never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder response = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();

            // A reply with an empty routes array makes getJSONObject(0) throw; the catch below
            // turns that into null, just as it does for a malformed body.
            JSONObject route = new JSONObject(response.toString()).getJSONArray("routes").getJSONObject(0);
            JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
            PolylineOptions polylineOptions = new PolylineOptions().width(10).color(Color.BLUE);
            // Only the overview line is decoded, not the per-step lines, so the path is the
            // simplified shape of the whole route.
            polylineOptions.addAll(decodePolyline(route.getJSONObject("overview_polyline").getString("points")));
            return new DistancePathETA(leg.getJSONObject("distance").getString("text"),
                    leg.getJSONObject("duration").getString("text"), polylineOptions);
        } catch (Exception e) {
            Log.d(TAG, "directions failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Decodes an encoded polyline: each latitude and longitude is the change from the point before
     * in 1e-5 degrees, zigzag-signed and written in 5-bit chunks offset by 63, lowest chunk first.
     */
    static ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        // lat and lng are running sums across the loop, because each pair is the change from the
        // point before; a string cut off in the middle of a value makes charAt throw.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int chunk, shift = 0, result = 0;
                do {
                    // Worked example: "gE" gives chunk 40, which adds 8 and has the 0x20 continue
                    // bit set, then chunk 6, which adds 6 << 5 = 192, so result is 200.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // The lowest bit carries the sign: result 200 gives 100, and result 1 gives ~0 =
                // -1; a delta of 100 moves the point by 0.001 degrees.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * Distance in metres between the two points.
     */
    public static float calculateDistance(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    /**
     * A marker bitmap: the name in a rounded label with a pointer below it.
     */
    public static Bitmap getCustomMarker(Context context, String name) {
        // Sizes are in dp scaled by density; at density 2 the text is 28 px, the padding 12 px and
        // the pointer 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        float padding = 6 * density, pointer = 8 * density;
        float textWidth = textPaint.measureText(name);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float labelHeight = metrics.descent - metrics.ascent + 2 * padding;
        int width = (int) Math.ceil(textWidth + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), (int) Math.ceil(labelHeight + pointer), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        canvas.drawRoundRect(new RectF(0, 0, width, labelHeight), padding, padding, fill);
        Path path = new Path();
        path.moveTo(width / 2f - pointer, labelHeight);
        path.lineTo(width / 2f + pointer, labelHeight);
        path.lineTo(width / 2f, labelHeight + pointer);
        path.close();
        canvas.drawPath(path, fill);
        // The baseline sits at padding - ascent from the top, and ascent is negative, so the text
        // starts padding below the label's top edge.
        canvas.drawText(name, padding, padding - metrics.ascent, textPaint);
        return bitmap;
    }
}
