/*
 * A thread that sends data to address plus url, as a POST form when requestType is "post" and as a
 * GET query otherwise. It parses the "ret,size,data" reply and always sends one Message to the
 * handler. The message's what is HTTP_SUCCESS or HTTP_ERROR, and its Bundle holds "url", "code"
 * and either "result" or "error" and "msg". Callers create a job and start it.
 */
package util.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class HttpJob extends Thread
{
	/**
	 * These constants are the values placed in Message.what.
	 */
	public static int HTTP_SUCCESS = 1;
	public static int HTTP_ERROR = 2;

	private int code;
	private String address;
	private String url;
	private String data;
	private String requestType;

	private Handler handler;

	public HttpJob(int code, String address, String url, String data, String requestType, Handler handler)
	{
		this.address = address;
		this.url = url;
		this.data = data;
		this.handler = handler;
		this.requestType = requestType;
		this.code = code;
	}

	public HttpJob(String address, String url, String data, String requestType, Handler handler)
	{
		this.address = address;
		this.url = url;
		this.data = data;
		this.handler = handler;
		this.requestType = requestType;
		// Jobs built without a code report 0 in the bundle.
		code = 0;
	}

	@Override
	public void run()
	{
		String fullUrl = address + url;
		// The character count of the data is sent along and checked against the reply's size
		// field.
		int size = data.length();

		DefaultHttpClient httpClient = new DefaultHttpClient();

		// Turns off the Expect: 100-continue handshake, so the body is sent right away.
		httpClient.getParams().setParameter("http.protocol.expect-continue",false);
		// The connect timeout is 10 seconds and the read timeout is 20 seconds.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,10000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);


		InputStream in = null;
		// The message is obtained before the try, so the finally block can send it on every path.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);

		bundle.putInt("code", code);

		String result = "";
		HttpRequestBase httpRequest;
		StringBuilder sb;

		try
		{
			if (requestType.equals("post"))
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// "tag" is always sent as 1.
				nameValuePairs.add(new BasicNameValuePair("tag", Integer.toString(1)));
				nameValuePairs.add(new BasicNameValuePair("size", Integer.toString(size)));
				nameValuePairs.add(new BasicNameValuePair("data", data));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

				httpRequest = new HttpPost(fullUrl);
				((HttpPost)httpRequest).setEntity(entity);
				HttpResponse response = httpClient.execute(httpRequest);

				in = response.getEntity().getContent();
			}
			else
			{
				httpRequest = new HttpGet();
				// Data goes into the query as given, without encoding. URI.create throws on
				// characters a URI cannot hold, and that lands in the catch as "Network Error".
				httpRequest.setURI(URI.create(fullUrl + "?size=" + size + "&data=" + data));
				HttpResponse response = httpClient.execute(httpRequest);

				in = response.getEntity().getContent();
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
			sb = new StringBuilder();
			String line = null;

			// readLine strips line breaks, so a reply that spans several lines is joined into one
			// string.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}

			result = sb.toString();

			// Response format: "ret=...,size=...,data=..."
			HashMap<String, String> info = new HashMap<String, String>();
			String[] rows = new String[3];
			// If the reply has fewer than two commas, indexOf returns -1 and substring throws,
			// which is reported as "Network Error".
			int idx = result.indexOf(',');
			rows[0] = result.substring(0, idx);
			int idx2 = result.indexOf(',', idx + 1);

			rows[1] = result.substring(idx + 1, idx2);
			rows[2] = result.substring(idx2 + 1);

			// Example: "ret=1,size=,data=" has the 5-character row "size=", which becomes the
			// request's own size. The empty data row is likewise replaced by the sent data, so the
			// size check below passes.
			if (rows[1].length() <= 5)
			{
				rows[1] = "size=" + Integer.toString(size);
			}

			if (rows[2].length() <= 5)
			{
				rows[2] = "data=" + data;
			}

			for (int i = 0; i < rows.length; ++i)
			{
				// The split is at the first '=', so a value may itself contain '='.
				idx = rows[i].indexOf('=');
				String key = rows[i].substring(0, idx);
				String value = rows[i].substring(idx + 1);
				info.put(key, value);
			}

			if (info.containsKey("ret") == false)
			{
				msg.what = HTTP_ERROR;
				bundle.putString("error", "no_ret");
				bundle.putString("msg", result);
			}
			else if (Integer.parseInt(info.get("ret")) == 1)
			{
				// Example: "size=5" with data "hello" is a success, while "size=6" with the same
				// data gives "size error".
				if (Integer.parseInt(info.get("size")) == info.get("data").length())
				{
					msg.what = HTTP_SUCCESS;
					bundle.putString("result", info.get("data"));
				}
				else
				{
					msg.what = HTTP_ERROR;
					bundle.putString("error", "size error");
					bundle.putString("msg", result);
				}
			}
			else
			{
				// For a ret other than 1, the server's data field becomes the error message.
				msg.what = HTTP_ERROR;
				bundle.putString("error", "ret");
				bundle.putString("msg", info.get("data"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			msg.what = HTTP_ERROR;
			bundle.putString("error", "Network Error");
			bundle.putString("msg", e.toString());
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Each job creates its own client, so its connections are released here.
			httpClient.getConnectionManager().shutdown();
			msg.setData(bundle);
			// The handler receives the message on its own looper thread, not on this one.
			handler.sendMessage(msg);
		}
	}
}
