/*
 * Logs in to a KNM server and keeps the returned policy, registered devices and queues in public
 * static fields, with a status code, readable from anywhere. getPolicies with four strings hands
 * the login to KNManagerController and blocks until its callback has set the status and, on
 * success, called setAllData; getPolicies2 does the same exchange synchronously with Apache
 * HttpClient and stores the results itself. Both rank a 200 answer alike: invalid-credentials
 * marker gives 2, invalid-device marker 3, no braced JSON part leaves 1, a parsed answer 0.
 * isRegisteredDevice and isRegisteredQueue search the stored lists.
 */
package com.galmerio.kyoprint.knm;

import android.util.Base64;
import android.util.Log;

import com.galmerio.kyoprint.common.Globals;
import com.galmerio.kyoprint.utils.JSONDeviceParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * GALMERIO Net Manager API class. 
 * This is the main interface to access KNM policy information.
 */
///////////////////////////////////////////////////////////////////////////////////////
public class KNManager implements Serializable
{
	///////////////////////////////////////////////////////////////////////////////////////

	private static final long serialVersionUID = -9177097292875067923L;

	/** The Constant TAG. */
	public static final String TAG = "GalmerioNetManager";
	
	/**
	 * enum KNM_STATUS
	 */
	public static int KNM_STATUS_OK = 0;
	public static int KNM_STATUS_CONNECTION_ERROR = 1;
	public static int KNM_STATUS_AUTH_ERROR = 2;
	public static int KNM_STATUS_LICENSE_ERROR = 3;
	/**
	 * Shared by every caller: each getPolicies call first sets it to 1, and KNManagerController
	 * overwrites it through setStatus, possibly with 4 for a 401, a value with no constant here.
	 */
	public static int m_Status;
	/**
	 * Both markers are found by a plain contains test on the reply text; if both occur, the
	 * credentials check runs first and wins.
	 */
	public static final String INVALID_NAME_PASSWORD = "INVALID_USER_NAME_OR_PASSWORD";
	public static final String INVALID_LICENSE = "INVALID_DEVICE_ERROR";
    
	/** The m_policy. */
	public static KNMPolicy m_policy;
	
	/** The m_reg device list. */
	public static ArrayList<KNMRegisteredDevice> m_regDeviceList;
	
	/** The m_queue list. */
	public static ArrayList<KNMQueue> m_queueList;
	
	/**
	 * Get KNM Policies.
	 *
	 * @return the policies
	 */
	public static KNMPolicy getPolicies()
	{
		// Null until a login stores data or setAllData runs; after setAllData(null) it is a
		// freshly constructed KNMPolicy rather than null.
		return m_policy;
	}
	
	/**
	 * Gets the registered devices.
	 *
	 * @return registered list of KNM devices
	 */
	public static ArrayList<KNMRegisteredDevice> getRegisteredDevices()
	{
		return m_regDeviceList;
	}
	
	/**
	 * Gets the queues.
	 *
	 * @return the queues
	 */
	public static ArrayList<KNMQueue> getQueues()
	{
		return m_queueList;
	}

    /**
     * Get KNM Status
     * @return
     */
	public static int getStatus() { return m_Status; }

    /**
     * Set KNM Status
     * @param m_status
     */
    public static void setStatus(int m_status) { m_Status = m_status; }

    // Whether an answer holds the policies' JSON object, which setAllData and getPolicies2 cut out.
    static boolean hasPolicies(String answer) {
        // For "ab{x}" the brace indices are 2 and 4, so true; for "}{" the last "}" (0) comes
        // before the "{" (1), so false; a null answer throws NullPointerException.
        return answer.indexOf("{") >= 0 && answer.lastIndexOf("}") > answer.indexOf("{");
    }

	/**
	 * Checks if is registered device.
	 *
	 * @param ip the IP
	 * @return true, if is registered device
	 */
	public static boolean isRegisteredDevice(String ip)
	{
		// A list never loaded means no device counts as registered; an empty list gives the same
		// result.
		if (getRegisteredDevices() == null)
			return false;
			
		for (KNMRegisteredDevice regDevice : getRegisteredDevices())
		{
			// Case-insensitive, so "FE80::1" matches "fe80::1"; a null ip never matches because
			// equalsIgnoreCase(null) is false.
			if (regDevice.getIP().equalsIgnoreCase(ip))
				return true;
		}
		return false;
	}
	
	/**
	 * Checks if is registered queue.
	 *
	 * @param queueName the queue name
	 * @return true, if is registered queue
	 */
	public static boolean isRegisteredQueue(String queueName)
	{
		if (getQueues() == null)
			return false;
			
		for (KNMQueue queue : getQueues())
		{
			if (queue.getQueueName().equalsIgnoreCase(queueName))
				return true;
		}
		return false;
	}
	
	/**
	 * Get KNM Policies
	 * @param serverIP
	 * @param port
	 * @param loginName
	 * @param password
	 * @return
	 * @throws Exception
	 */
    public static int getPolicies(String serverIP, String port, String loginName, String password) throws Exception 
    {
    	// Preset so that any path that never records an outcome, such as an interrupted wait or a
    	// 200 reply with no body, returns connection error.
    	m_Status = KNM_STATUS_CONNECTION_ERROR;

    	// CALL RETROFIT HERE
    	String bodyRes = "userID=" + loginName + " & userPWD=" + password;
    	String baseUrl = "https://" + serverIP + ":" + port;

    	// Sent as plain text of the form userID=<login> & userPWD=<password>, spaces around the
    	// ampersand included, the same text getPolicies2 posts.
    	RequestBody body = RequestBody.create(bodyRes, MediaType.parse("text/plain"));

    	// A fresh controller per call gives a fresh one-shot latch, so the wait below belongs to
    	// this login only.
    	KNManagerController knManagerController = new KNManagerController(baseUrl);
    	knManagerController.loginKNM(serverIP,port,body);

    	try {
    		// Blocks this thread with no timeout until onSuccess or onError has counted the latch
    		// down, which also makes setAllData's writes visible here.
    		knManagerController.awaitLogin();
    	} catch (InterruptedException ie) {
    		// On interrupt the stack trace is printed and the method falls through, returning
    		// whatever status is set at that moment.
    		ie.printStackTrace();
    	}

    	// GET STATUS FROM SET OF APIS HERE
    	return getStatus();

    }

	/**
	 * Get KNM Policies from server
	 * @param serverIP
	 * @param port
	 * @param loginName
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public static int getPolicies2(String serverIP, String port, String loginName, String password) throws Exception 
	{
		Log.d(TAG, "-->> getPolicies() ");
		// Stays 1 unless a 200 reply is classified; every caught exception and every non-200
		// answer returns it unchanged.
		m_Status = KNM_STATUS_CONNECTION_ERROR;
		String uri = "https://" + serverIP + ":" + port + "/ws/user_manager/MobileAccess/MobileAccessRestService/loginPost";
		String bodyRes = "userID=" + loginName + " & userPWD=" + password;
				
		try {
			SSLSocketFactory sslFactory = new SimpleSSLSocketFactory(null);
			sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			HttpConnectionParams.setConnectionTimeout(params, 30000);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// Port 443 is only the scheme default; an explicit port in the URI takes precedence.
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));

			SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mgr, params);

			HttpPost request = new HttpPost(uri);

			request.addHeader("Content-Type", "text/*; charset=utf-8");
			request.addHeader("User-Agent", "KMP");
			request.addHeader("Host", serverIP + ":" + port);
			request.addHeader("Connection", "keep-alive");
			request.addHeader("Cache-Control", "no-cache");
			request.addHeader("Accept", "text/*");
			request.addHeader("Accept-Encoding", "gzip");
			try 
			{
				StringEntity entity = new StringEntity(bodyRes, "UTF-8");
				entity.setContentType("text/*");
				request.setEntity(entity);

				try 
				{
					// Get the response.
					BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(request);
					// A 401 triggers one retry with HTTP Basic credentials; for login a and
					// password b the header is Basic YTpi, with NO_WRAP keeping the Base64 on one
					// line.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) 
					{
						String encodeString = loginName + ":" + password;
						String basicAuth = "Basic " + Base64.encodeToString(encodeString.getBytes(), Base64.NO_WRAP);
						entity.setContentEncoding("base64");
						request.setEntity(entity);
						request.addHeader("Authorization", basicAuth);
						
						// Only this one retry is made; if it is not 200 either, the else branch
						// returns status 1.
						httpResponse = (BasicHttpResponse) httpClient.execute(request);
					}
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
					{
						Log.d(TAG, "-->> getPolicies(): getStatusCode() == HttpStatus.SC_OK");
						// Reads the entity as text, then turns its UTF-8 bytes back into a String
						// with the platform default charset.
						String resStr = new String(EntityUtils.toString(httpResponse.getEntity()).getBytes("UTF-8"));
						
						if (resStr.contains(INVALID_NAME_PASSWORD))
						{
							m_Status = KNM_STATUS_AUTH_ERROR;
							Log.d(TAG, "-->> getPolicies(): error INVALID_NAME_PASSWORD");
							return m_Status;
						}
						if (resStr.contains(INVALID_LICENSE))
						{
							m_Status = KNM_STATUS_LICENSE_ERROR;
							Log.d(TAG, "-->> getPolicies(): error INVALID_LICENSE");
							return m_Status;
						}
						// A 200 reply without a braced part leaves status 1 and skips parsing,
						// which also keeps the substring below from going out of range.
						if (!hasPolicies(resStr))
						{
							return m_Status;
						}

						// Cuts from the first { to the last } inclusive, so surrounding text such
						// as a trailing newline is dropped before the three parsers read it.
						resStr = resStr.substring(resStr.indexOf("{"), resStr.lastIndexOf("}")+1);
						m_policy = getPolicies(resStr);
						m_regDeviceList = getRegisteredDevices(resStr);
						m_queueList = getQueues(resStr);
						m_Status = KNM_STATUS_OK;
					}
					else
					{
						return m_Status;
					}
				} 
				catch (ClientProtocolException e) 
				{
					e.printStackTrace();
				}
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}
		catch (KeyManagementException e) 
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		catch (KeyStoreException e) 
		{
			e.printStackTrace();
		}	
	
		Log.d(TAG, "<<-- getPolicies() ");
		return m_Status;
	}
	
	/**
	 * Gets the policies.
	 *
	 * @param resStr the res str
	 * @return the policies
	 */
	private static KNMPolicy getPolicies(String resStr)
    {
		Log.d(TAG, "-->> getPolicies() ");
		
    	// Each of the three helpers builds its own JSONDeviceParser and receives the full cut-out
    	// string.
    	JSONDeviceParser parser = new JSONDeviceParser();
    	return parser.parseKNMPolicies(resStr);
    }
    
    /**
     * Gets the registered devices.
     *
     * @param resStr the res str
     * @return the registered devices
     */
    private static ArrayList<KNMRegisteredDevice> getRegisteredDevices(String resStr)
    {
    	Log.d(TAG, "-->> getRegisteredDevices() ");
    	
    	JSONDeviceParser parser = new JSONDeviceParser();
    	return parser.parseKNMRegisteredDevices(resStr);
    }
    
    /**
     * Gets the queues.
     *
     * @param resStr the res str
     * @return the queues
     */
    private static ArrayList<KNMQueue> getQueues(String resStr)
    {
    	Log.d(TAG, "-->> getQueues() ");
    	
    	JSONDeviceParser jSONParser = new JSONDeviceParser();
    	return jSONParser.parseKNMQueues(resStr);
    }
    
    /*************************************************************/
    /* Set KNM Policies
    /*************************************************************/
    
    /**
     * Sets all of the print policies.
     *
     * @param responseBody the response body
     */
    public static void setAllData(String responseBody) {
        // A null body resets the data to new empty objects instead of null, so later code
        // iterating the lists sees no entries.
        if (responseBody == null) {
            m_policy = new KNMPolicy();
            m_regDeviceList = new ArrayList<KNMRegisteredDevice>();
            m_queueList = new ArrayList<KNMQueue>();
            if (Globals.getCurrentQueue() != null) {
                // The name is blanked before the reference is dropped, so any other holder of the
                // same queue object sees an empty name.
                Globals.getCurrentQueue().setQueueName("");
            }
            Globals.setCurrentQueue(null);
        } else {
            // Requires a { followed later by a }; without a { the start index is -1 and substring
            // throws StringIndexOutOfBoundsException, so the controller calls this only after
            // hasPolicies passes.
            String policies = responseBody.substring(responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1);
            m_policy = getPolicies(policies);
            m_regDeviceList = getRegisteredDevices(policies);
            m_queueList = getQueues(policies);
        }
    }
}
