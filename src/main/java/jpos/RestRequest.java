/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns each status code and body
 * text as a Response, logging every request and response to the REST_API rolling log. A caller may
 * first stage a body (multipart form, JSON via Gson, or XML), a request config, log masks and a
 * custom client, then call get or post. Those build the URL with an encoded query string and hand
 * off to request, which attaches headers and the staged body, picks a client, and delegates to
 * simpleRequest to execute the call and read the body. The staged body is instance state that
 * request clears after every call, so stage it just before each POST. Log masks are regex
 * replacements applied to logged text, while secretRequest replaces logged bodies with
 * SECRET_STRING.
 */
package jpos;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;

import jpos.logging.RollingLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class RestRequest {
    /**
     * Placeholder written to the log in place of secret request and response bodies and
     * Authorization header values.
     */
    public static final String SECRET_STRING = "***HIDDEN***";
    /**
     * Decides which internally built client request uses when no custom client is set: true picks
     * httpClientSetCookieStandard, false picks httpClientTrustingAllSSLCerts.
     */
    private boolean enforceSSL = true;
    /**
     * Body staged by the setPost methods for the next POST; request attaches it, then resets it to
     * null in its finally block whether or not the call succeeds.
     */
    private HttpEntity postData;
    private RequestConfig config;
    /**
     * Caller-supplied client; while non-null, request reuses it across calls and does not close
     * it.
     */
    private CloseableHttpClient client;
    /**
     * Applied in array order by cleanLogText to text before it is logged.
     */
    private RegexOperation[] logMasks;
	
	/**
	 * Plain result holder filled by simpleRequest; Content is never null there, since a missing
	 * entity becomes an empty string.
	 */
	public static class Response{
		public int StatusCode;
		public String Content;
		/**
		 * Any 2xx code counts as success, e.g. 204 is a success and 301 is not.
		 */
		public boolean isSuccess() {
            return StatusCode >= 200 && StatusCode <= 299;
        }
	}	
		
	public RestRequest() {
	    this(true);
	    
    }
	
	public RestRequest(boolean enforceSSL) {
	    this.enforceSSL = enforceSSL;
    }
    
    /**
     * Builds a multipart entity with one text part per entry, not a URL-encoded body; a null map
     * yields an empty multipart body. Replaces any body staged earlier.
     */
    public void setPostFormEncoded(Map<String,String> data)
    {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        if (data!= null) {
            for (Map.Entry<String, String> param : data.entrySet()) {
                builder.addTextBody(param.getKey(),param.getValue());
            }
        }
        postData = builder.build();
    }
    
    /**
     * Serialises the object with a new Gson instance and stages it as an application/json body for
     * the next POST.
     */
    public void setPostJson(Object jsonObj) throws UnsupportedEncodingException
    {
         Gson gson = new Gson();
         String json = gson.toJson(jsonObj);
         postData = new StringEntity(json, ContentType.APPLICATION_JSON);
    }
    
    public void setPostXml(String xml)
    {
        postData = new StringEntity(xml, ContentType.APPLICATION_XML);
    }
    
    public void setLogMasks(RegexOperation[] logMasks) {
        this.logMasks = logMasks;
    }
    public void setConfig(RequestConfig config) {
        this.config = config;
    }
    
    /**
     * Closes the previously set client before replacing it; passing null closes the old one and
     * makes request build its own client per call.
     */
    public void setCustomClient(CloseableHttpClient client) throws IOException {
        if (this.client!= null) {
            this.client.close();
        }
        this.client = client;
    }
    
    public void closeCustomClient() throws IOException {
        if (client != null) {
            client.close();
        }
    }
    
    /**
     * Sends HTTP GET request
     * @param baseUrl base URL
     * @param urlParamaters the GET parameters
     * @param headers additional headers
     * @return the response
     * @throws IOException 
     */
    public Response get(String baseUrl, Map<String,String> urlParamaters, Map<String,String> headers) throws IOException {
        return get(baseUrl, urlParamaters, headers, false);
    }
    
    /**
     * Sends HTTP GET request
     * @param baseUrl base URL
     * @param urlParamaters the GET parameters
     * @param headers additional headers
     * @param secretRequest Set if the request contains secret/sensitive data. The log messages will contain ***HIDDEN***.
     * @return the response
     * @throws IOException 
     */
    public Response get(String baseUrl, Map<String,String> urlParamaters, Map<String,String> headers, boolean secretRequest) throws IOException {
        // Failures from URL building or sending are logged and then rethrown unchanged; catching
        // Exception still fits the IOException clause because Java rethrows the precise checked
        // type.
        try {
            String url = generateURL(baseUrl, urlParamaters);
            HttpRequestBase get = new HttpGet(url);
            return request(get, headers, secretRequest);
        } catch (Exception e) {
            RollingLog.log(RollingLog.LogType.REST_API, e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Sends HTTP POST request
     * @param baseUrl base URL
     * @param urlParamaters the URL query parameters
     * @param headers additional headers
     * @return the response
     * @throws IOException 
     */
    public Response post(String baseUrl, Map<String,String> urlParamaters, Map<String,String> headers) throws IOException
    {
        return post(baseUrl, urlParamaters, headers, false);
    }
    
    /**
     * Sends HTTP POST request
     * @param baseUrl base URL
     * @param urlParamaters the URL query parameters
     * @param headers additional headers
     * @param secretRequest Set if the request contains secret/sensitive data. The log messages will contain ***HIDDEN***.
     * @return the response
     * @throws IOException 
     */
    public Response post(String baseUrl, Map<String,String> urlParamaters, Map<String,String> headers, boolean secretRequest) throws IOException
    {
        try {
            String url = generateURL(baseUrl, urlParamaters);
            // Query parameters still go on the URL; the body comes only from postData staged
            // earlier.
            HttpRequestBase post = new HttpPost(url);
            return request(post, headers, secretRequest);
        } catch (Exception e) {
            RollingLog.log(RollingLog.LogType.REST_API, e.getMessage(), e);
            throw e;
        }
    }
    
    
	
	public Response request(HttpRequestBase request, Map<String,String> headers) throws IOException
	{
	    return request(request, headers, false);
    }
    
    /**
     * Sends request
     * @param request Request object
     * @param headers Additional headers
     * @param secretRequest set if request contains secret/sensitive data. The log messages will contain ***HIDDEN***.
     * @return Response
     * @throws IOException 
     */
	public Response request(HttpRequestBase request, Map<String,String> headers, boolean secretRequest) throws IOException
    {
        // A custom client is reused as is; otherwise a new client is built for this call and
        // closed in the finally block below.
        CloseableHttpClient httpClient = client != null ? client : (enforceSSL ? (httpClientSetCookieStandard()) : httpClientTrustingAllSSLCerts());
        if (config != null) {
            request.setConfig(config);
        }
        // Headers are added before the log line so it includes them; the returned string has
        // Authorization values masked.
        String headerString = addHeaders(request, headers);
        RollingLog.log(RollingLog.LogType.REST_API, Level.INFO, MessageFormat.format("Request: {0}{1}{2}", request.toString(), headerString.isEmpty()?"":"\r\n", headerString)); 
        
        // The staged body is attached only to a POST; a body staged before a GET is not sent and
        // is still cleared in the finally block.
        if (request.getMethod() == "POST" && postData != null) {
            ((HttpPost)request).setEntity(postData);
            // The logged body is read with the platform default charset and is either fully hidden
            // or passed through the log masks.
            RollingLog.log(RollingLog.LogType.REST_API, Level.INFO, "Request Body: " + 
                    (secretRequest ? SECRET_STRING : cleanLogText(convertStreamToString(postData.getContent(), Charset.defaultCharset()), logMasks)));
        }
        try{
            return simpleRequest(request, httpClient, secretRequest, logMasks);
        } finally {
            if (client == null) {
                httpClient.close();
            }
            // Clearing here means each staged body is used by at most one request.
            postData = null;
        }
        
    }
	
	/**
	 * With a null or empty map, deserialiseDictionaryQuery returns an empty builder, so the URL
	 * comes back unchanged.
	 */
	public static String generateURL(String url, Map<String,String> urlParamaters) {
	    StringBuilder urlQuery = deserialiseDictionaryQuery(urlParamaters);
        return url+urlQuery;
	}
	
	public static Response simpleRequest(HttpRequestBase request, CloseableHttpClient httpClient) throws IOException
    {
        return simpleRequest(request, httpClient, false);
    }
    
    public static Response simpleRequest(HttpRequestBase request, CloseableHttpClient httpClient, boolean secretRequest) throws IOException
    {
        return simpleRequest(request, httpClient, secretRequest, null);
    }
	
	/**
	 * Static so any request and client can be used; the client is not closed here. The body is
	 * decoded with the first Accept-Charset header value that names a known charset, otherwise the
	 * platform default.
	 */
	public static Response simpleRequest(HttpRequestBase request, CloseableHttpClient httpClient, boolean secretRequest, RegexOperation[] logMasks) throws IOException {
		Response result = new Response();
		Charset charset = null;
		Header[] headers = request.getHeaders("Accept-Charset");
		// For example, headers "utf-8;q=0.9" then "UTF-8": Charset.forName rejects the first, so
		// the loop moves on and uses the second.
		for (int i=0;i<headers.length;i++) {
		    try {
                charset = Charset.forName(headers[i].getValue());
                break;
            } catch (Exception e) {
               //next
            }
		}
		if (charset == null) {
		    charset = Charset.defaultCharset();
		}
		// Exceptions from execute propagate to the caller; once a response exists, the finally
		// block below always closes it.
		CloseableHttpResponse response = httpClient.execute(request);
		try {
			
	        result.StatusCode = response.getStatusLine().getStatusCode();
	        HttpEntity entity = response.getEntity();
	        try {
	            result.Content = entity != null ? convertStreamToString(entity.getContent(), charset) : "";
	        } catch (UncheckedIOException e) {
	            // Unwraps the IOException that convertStreamToString wrapped, so callers see a
	            // checked IOException.
	            throw e.getCause();
	        }
	        RollingLog.log(RollingLog.LogType.REST_API, Level.INFO, "Response Status Code: " + result.StatusCode +"\nResult String: " + 
	                (secretRequest ? SECRET_STRING : cleanLogText(result.Content, logMasks)));
	        // The status line and response headers are passed through the masks but not hidden,
	        // even for secret requests.
	        RollingLog.log(RollingLog.LogType.REST_API, Level.INFO, "Response: " + cleanLogText(response.toString(), logMasks));
		}finally {
			response.close();
		}
        return result;
    }
	
	/**
	 * Line breaks are dropped because readLine strips terminators and lines are joined with
	 * nothing, so "a\r\nb" becomes "ab". Read errors are logged and rethrown wrapped in
	 * UncheckedIOException; try-with-resources closes the stream.
	 */
	private static String convertStreamToString(InputStream inputStream, Charset charset)
	{
		StringBuffer response = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,charset))) {
			
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		} catch (IOException e) {
            RollingLog.log(RollingLog.LogType.REST_API, e.getMessage(), e);
            throw new UncheckedIOException(e);
		}
		return response.toString();
	}
	
	/**
	 * Null masks return the text unchanged; otherwise each mask's output feeds the next mask.
	 */
	private static String cleanLogText(String content, RegexOperation[] logMasks) {
	    if (logMasks != null) {
	        for (RegexOperation regexOperation : logMasks) {
	            content = regexOperation.replace(content);
            }
        }
	    return content;
    }
	
    /**
     * Builds "?k1=v1&k2=v2" with keys and values URL-encoded as UTF-8, null keys or values encoded
     * as empty strings, in the map's iteration order. The first separator is '?' because the
     * builder is still empty at that point.
     */
    private static StringBuilder  deserialiseDictionaryQuery(Map<String, String> dict) {
		StringBuilder request = new StringBuilder();
		if (dict == null) {
		    return request;
		}
		for (Map.Entry<String, String> param : dict.entrySet()) {
			if (request.length() != 0) {
                request.append('&');
            }
			else {
			    request.append('?');
			}
				
			try {
				request.append(URLEncoder.encode((param.getKey() != null) ? param.getKey() : "", "UTF-8"));
				request.append('=');
				request.append(URLEncoder.encode((param.getValue() != null) ? param.getValue() : "", "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				RollingLog.log(RollingLog.LogType.REST_API, e.getMessage(), e);
			}
		}
		return request;
	}
	
	/**
	 * Client with the standard cookie spec and the default hostname verifier; chosen when
	 * enforceSSL is false.
	 */
	private static CloseableHttpClient httpClientTrustingAllSSLCerts()
	{
	        return  HttpClients.custom()
	        					.setSSLHostnameVerifier(new DefaultHostnameVerifier())
	        					.setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build())
	        					.build();
	}


	
	/**
	 * Client whose default request config uses the standard cookie spec; chosen when enforceSSL is
	 * true.
	 */
	private static CloseableHttpClient httpClientSetCookieStandard() {
		return  HttpClients.custom()
       						.setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build())
	                        .build();
	}


	/**
	 * addHeader is used, so a name already on the request gains another value rather than
	 * replacing it. Returns "Name: value" lines joined by CRLF for logging, with the value
	 * replaced by SECRET_STRING when the name contains "authorization" in any case. A null map
	 * adds nothing and returns "".
	 */
	private String addHeaders(HttpRequestBase request, Map<String,String> headers)
	{
	    if (headers == null) {
	        return "";
	    }
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> param : headers.entrySet()) {
			request.addHeader(param.getKey(), param.getValue());
			if (builder.length() > 0) {
	            builder.append("\r\n");
	        }
	        builder.append(param.getKey());
	        builder.append(": ");
	        builder.append(param.getKey().toUpperCase().contains("AUTHORIZATION") ? SECRET_STRING : param.getValue());
		}
		return builder.toString();
	}

	public static String formatBaseURL(String url) {
	    if (url != null && url.length() > 1) {
	        if (url.endsWith("/")) {
	            return url.substring(0, url.length() - 1);
	        }
	    }
        return url;
    }
	
}
