/*
 * Keeps cookies across one HTTP session. The constructor builds an Apache HttpClient with both
 * timeouts, standard cookie handling, its own cookie store and a connection pool for plain http
 * only; get and post run requests on it synchronously. Cookies set by one response go out with
 * later requests through the same instance, so requests meant to share a login must use one
 * HttpSession. readContent turns a response body into text.
 */
package com.mirivio.yixun.network;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * 一个保持Cookie的HTTP会话：同一会话的所有请求共用Cookie。
 * 遵循JVM的代理设置（http.proxyHost、http.proxyPort）
 */
public class HttpSession
{
	private HttpClient moClient;

	/**
	 * @param piConnectTimeout 连接超时（毫秒）
	 * @param piSoTimeout 读取超时（毫秒）
	 */
	public HttpSession(int piConnectTimeout, int piSoTimeout)
	{
		// Both timeouts are in milliseconds, and STANDARD selects the standard cookie parsing
		// rules.
		RequestConfig loConfig = RequestConfig.custom()
				.setConnectTimeout(piConnectTimeout)
				.setSocketTimeout(piSoTimeout)
				.setCookieSpec(CookieSpecs.STANDARD)
				.build();

		// 只注册http：两个服务器都是http，android.jar里旧的org.apache.http.conn.ssl与httpclient的SSL部分不兼容
		Registry<ConnectionSocketFactory> loSchemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();

		// useSystemProperties makes the client honour http.proxyHost and http.proxyPort, which
		// AppTestBase points at its local server. A URL with any scheme other than http has no
		// socket factory in the registry, so such a request fails.
		moClient = HttpClientBuilder.create()
				.useSystemProperties()
				.setConnectionManager(new PoolingHttpClientConnectionManager(loSchemes))
				.setDefaultRequestConfig(loConfig)
				.setDefaultCookieStore(new BasicCookieStore())
				.build();
	}

	public HttpResponse get(String psUrl) throws URISyntaxException, IOException
	{
		// The URL is parsed first, so a malformed one throws URISyntaxException before anything is
		// sent.
		return moClient.execute(new HttpGet(new URI(psUrl)));
	}

	public HttpResponse post(String psUrl, List<NameValuePair> plForm) throws URISyntaxException, IOException
	{
		HttpPost loPost = new HttpPost(new URI(psUrl));
		// Form fields go in the body URL-encoded as UTF-8.
		loPost.setEntity(new UrlEncodedFormEntity(plForm, "UTF-8"));

		return moClient.execute(loPost);
	}

	/**
	 * 按响应声明的字符集读取内容，未声明时按UTF-8
	 */
	public static String readContent(HttpResponse poResponse) throws IOException
	{
		// The body stream is read to its end, so a response can be read only once.
		return EntityUtils.toString(poResponse.getEntity(), "UTF-8");
	}
}
