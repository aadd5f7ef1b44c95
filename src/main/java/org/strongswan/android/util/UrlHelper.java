/*
 * Builds GET request URLs for a remote VPN account service by joining the base URL, an endpoint
 * path and ampersand-separated query parameters. Each builder reads BASE_URL at call time, so
 * reassigning it changes every URL built afterwards. Caller-supplied values pass through encode,
 * while fixed identifiers and endpoint names are appended verbatim.
 */
package org.strongswan.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlHelper {
	/**
	 * Public and non-final, so any code may replace it; it must end with a slash because endpoint
	 * paths are appended directly after it.
	 */
	public static String BASE_URL = "https://api.vpnservice.example/";
	private static final String GET_USER_URL = "getUser.json?";
	private static final String GEN_TOKEN_URL = "gen_token";
	private static final String GET_CERT_URL = "getcert";
	private static final String CHECK_CERT_URL = "checkcertregenerate";

	private static final String ARG_USER = "user=";
	private static final String ARG_CHECK = "check=";

	private static final String ARG_PASSWORD = "password=";
	private static final String ARG_UDID = "udid=";
	private static final String ARG_TOKEN = "token=";
	private static final String ARG_USER_ID = "Userid=";
	private static final String ARG_DEVICEUDID = "Deviceudid=";
	private static final String ARG_CRT_TYPE = "crt_type=";
	private static final String ARG_API_ID = "ApiID=";

	private static final String API_ID = "YOUR_API_ID";
	private static final String CHECK = "YOUR_CHECK_VALUE";
	private static final String CRT_TYPE = "p12";
	private static final String ARG_API = "api=";
	private static final String PORTABLE_URL = "portableapi?";
	private static final String PORTABLE_TEST_URL = "portableapi/portabletest.php?";
	private static final String AND = "&";

	/**
	 * Form-encodes a value as UTF-8, turning spaces into '+'. String.valueOf turns a null argument
	 * into the text "null". UTF-8 is supported by every Java runtime, so the checked exception is
	 * only rethrown as unchecked.
	 */
	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String buildGetUserUrl(String user)
	{
		// For user "a b" this yields BASE_URL + "getUser.json?user=a+b&check=" followed by the
		// fixed check value.
		return	BASE_URL+GET_USER_URL + ARG_USER+encode(user)+AND+ARG_CHECK+CHECK;
	}

	public static String buildGetCertUrl(String password, String deviceUdid, String userId, String token)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(BASE_URL);
		builder.append(PORTABLE_URL);
		builder.append(ARG_API+GET_CERT_URL+AND);
		builder.append(ARG_API_ID+API_ID+AND);
		builder.append(ARG_PASSWORD+encode(password)+AND);
		builder.append(ARG_DEVICEUDID+encode(deviceUdid)+AND);
		builder.append(ARG_USER_ID+encode(userId)+AND);
		builder.append(ARG_TOKEN+encode(token)+AND);
		// The last parameter has no trailing ampersand, so the query does not end with an empty
		// field.
		builder.append(ARG_CRT_TYPE+CRT_TYPE);
		return	builder.toString();
	}
	public static String buildCheckCertUrl(String udid)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(BASE_URL);
		builder.append(PORTABLE_URL);
		builder.append(ARG_API+CHECK_CERT_URL+AND);
		builder.append(ARG_API_ID+API_ID+AND);
		builder.append(ARG_UDID+encode(udid));
		return	builder.toString();
	}
	public static String buildGenTokenUrl()
	{
		return BASE_URL+PORTABLE_URL+ARG_API+GEN_TOKEN_URL+AND+ARG_API_ID+API_ID;
	}
}
