/*
 * Wraps blocking HTTP calls made with the Apache HttpClient: a remote config and an update
 * document fetched by GET, a contact message sent as a form POST, and a track search whose JSON
 * reply is read for the first album image url. Every call goes through sendRequest, which builds
 * the query or body, executes on the calling thread and returns the whole response body as one
 * string. getConfig passes failures on to its caller, while the other methods swallow them and
 * return an empty string or false.
 */
package brivadex.music.player.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import brivadex.music.player.sharedpreferences.SharedHelper;
import brivadex.music.player.sharedpreferences.SharedPreferences;
import brivadex.music.player.utils.DeviceUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class API {
    private static final String SERVER_ADDRESS_PROD = "mail.example";
	/**
	 * Read once at construction and sent as udid with each contact message.
	 */
	private String deviceID = "";
    private final SharedPreferences sharedPrefs;

	public API(Context context) {
		deviceID = DeviceUtils.getAndroidId(context);
        sharedPrefs = SharedHelper.getSharedPreferences();

	}

    public String getConfig() throws Exception{
        return sendRequest("https://config.example/player/config.json", null, "get");
    }

    /**
     * Any network or read failure yields an empty string, which RequestTask reads as a failed
     * request.
     */
    public String getVersion() {
        String result = "";
        try {
            result = sendRequest("https://updates.example/android_update.json", null, "get");
        } catch (Exception e) {
        }

        return result;
    }

	/**
	 * Returns true only when the request completed and the reply body was non-empty; any exception
	 * gives false.
	 */
	public boolean sendMessage(String email, String name, String message) {
		boolean res = false;
		
		// LinkedHashMap keeps insertion order, so the form fields go out as udid, email, name, os,
		// message.
		Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("udid", deviceID);
        params.put("email", email);
        params.put("name", name);
        params.put("os", "Android");
        params.put("message", message);
		
		try {
			String str = sendRequest("https://" + SERVER_ADDRESS_PROD + "/imp-server/mailkit", params, "post");
			if(!TextUtils.isEmpty(str)) {
				res = true;
			}
		} catch(Exception e) {
		}
		
		return res;
	}

    /**
     * Asks for a single track (offset 0, limit 1) and returns the url of the first image of its
     * album; no results, a missing field or a failed request all end in an empty string.
     */
    public String getCover(String query) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("offset", 0);
        params.put("limit", 1);
        params.put("type", "track");
        params.put("query", query);
        String result = "";

        try {
            JSONObject response = new JSONObject(sendRequest("https://api.spotify.com/v1/search", params, "get"));
            result = response.getJSONObject("tracks").getJSONArray("items").getJSONObject(0).getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url");
        } catch (Exception e) {
        }

        return result;
    }

	/**
	 * Pairs are written as key=value joined by &, each part URL-encoded as UTF-8 after
	 * String.valueOf; for post they form the body, for get they follow a ? only when at least one
	 * pair exists. Example: offset=0 and query "a b" give offset=0&query=a+b.
	 */
	private String sendRequest(String address, Map<String, Object> params, String type) throws Exception{
		// When the servers system property is set, the scheme and host at the start of the address
		// are replaced by its value while path and query stay, redirecting every endpoint at once.
		if (System.getProperty("servers") != null) address = address.replaceFirst("^[a-z]+://[^/]+", System.getProperty("servers"));
		String post = "";
		HttpResponse response = null;
		
		if (params != null) {
			if (type.toLowerCase().equals("post")) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (post.length() != 0)
						post += "&";

					post += URLEncoder.encode(entry.getKey(), "UTF-8");
					post += "=";
					post += URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
				}
			}

			if (type.toLowerCase().equals("get")) {
				if (!params.isEmpty()) {
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						if (post.length() != 0)
							post += "&";
						post += URLEncoder.encode(entry.getKey(), "UTF-8");
						post += "=";
						post += URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
					}
				}
				
				if (post.length() != 0) {
					address += "?";
					address += post;
				}
			}
		}
		
		HttpClient httpclient = new DefaultHttpClient();
		StringBuilder sb = new StringBuilder();
		if (type.toLowerCase().equals("post")) {
			HttpPost req = new HttpPost(address);
			req.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded");
			
			req.setHeader("Accept", "application/json");

			StringEntity entity = new StringEntity(post, HTTP.UTF_8);
			entity.setContentType("application/json");
			req.setEntity(entity);

			response = httpclient.execute(req);
		} else if (type.toLowerCase().equals("get")) {

			HttpGet req = new HttpGet(address);
			response = httpclient.execute(req);
		}
			
		// Lines are appended without their line breaks, so the returned text holds no newlines.
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		// A new client is built per call, so its connections are released here.
		httpclient.getConnectionManager().shutdown();

		return sb.toString();
	}
	
}
