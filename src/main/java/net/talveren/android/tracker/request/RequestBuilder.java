/*
 * Prepares the body and headers for a tracker request. The constructor captures metadata from
 * MetaBuilder.buildMeta, and toJson serialises it. buildHeaders picks the endpoint URL and host,
 * and for the ad-request endpoint it also writes stored cstore data into that metadata, so it must
 * run before toJson for the change to reach the body. The header map lives on the instance and is
 * reused across calls.
 */
package net.talveren.android.tracker.request;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.core.GreeCore;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBuilder
{
    private JSONObject meta;
    private Map       headers;

    public RequestBuilder()
    {
        this.meta = new JSONObject();
        // meta is null when buildMeta hits a JSON error, and toJson then returns null.
        this.meta = MetaBuilder.buildMeta();
        this.headers = new HashMap();
    }

    /**
     * Reads cstore.json from app private storage, joining lines without separators, and parses it;
     * a missing file, read error or invalid JSON all yield null.
     */
    private static JSONObject readCstore()
    {
        String cstoreStr = "";

        JSONObject cstore = null;

        try
        {
            FileInputStream is = GreeServiceTracker.getInstance().getContext().openFileInput("cstore.json");

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String buf = "";
            while ((buf = reader.readLine()) != null)
            {
                cstoreStr += buf;
            }
            reader.close();
            is.close();
            cstore = new JSONObject(cstoreStr);
        }
        catch (IOException e)
        {
        }
        catch (JSONException e)
        {
        }
        return cstore;
    }

    public final String toJson()
    {
        if (this.meta == null) return null;
        return this.meta.toString();
    }

    public final Map buildHeaders(String endpoint)
    {
        // A null endpoint is treated as "track". An unrecognised endpoint gets no url or Host from
        // this call, only the common headers below.
        if (endpoint == null || (endpoint != null && endpoint.equals("track")))
        {
            headers.put("url", ServerUrls.getBaseUrl() + "v1.0/track");
            headers.put("Host", ServerUrls.getApiHost());
        }
        else if (endpoint.equals("adrequest"))
        {
            headers.put("url", ServerUrls.getBaseUrl() + "v1.0/adrequest");
            headers.put("Host", ServerUrls.getApiHost());

            JSONObject cstore = RequestBuilder.readCstore();
            JSONObject meta;
            try {
                meta = this.meta.getJSONObject("meta");
            } catch (JSONException e) {
                //not reached
                Log.e("TrackerLog", "Invalid meta data.");
                return null;
            }

            // Only the file's "cstore" member is copied; if that member is absent, the catch
            // leaves meta without the field. With no file at all, an empty string is stored
            // instead.
            if(cstore != null){
                try {
                    meta.put("cstore", cstore.getJSONObject("cstore"));
                    // meta is the same object already inside this.meta, so this put stores it
                    // again under the same name.
                    this.meta.put("meta", meta);
                } catch (JSONException e) {
                    Log.e("TrackerLog", "illegal json data.");
                }
            }else{
                try {
                    meta.put("cstore", "");
                    this.meta.put("meta", meta);
                } catch (JSONException e) {
                    Log.e("TrackerLog", "Null cstore cannot be put");
                }
            }
        }

        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Accept", "*/*");
        headers.put("User-Agent", GreeCore.getInstance().getUserAgent());
        // toLanguageTag gives a BCP 47 tag such as "en-US".
        headers.put("Accept-Language", Locale.getDefault().toLanguageTag());

        return headers;
    }

}
