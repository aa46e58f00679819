/*
 * Base for one HTTP request run by a CallQueue. A subclass sets method, path and parameters in
 * init. execute then builds an Apache HttpClient request and, depending on cacheMode, tries the
 * local cache or fetches through the NetworkClient, storing a 200 body. It hands the body to
 * consumeResponseData, whose boolean result becomes exitStatus and tells the queue whether to go
 * on. Every listener callback goes through runOnCallerThread, which needs the queue field that
 * CallQueue.addCall sets along with client.
 */
package it.app3.android.libs.network;

import it.app3.android.libs.logger.Log;
import it.app3.android.libs.network.cache.CacheManager;
import it.app3.android.libs.network.cache.CacheManager.CacheMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class AbstractCall {
	private static final String TAG = AbstractCall.class.getSimpleName();
	
	public enum HttpMethod { Get, Post, Delete, Put };
	
	protected HttpMethod method;
	protected String path;
	protected String uri; // full request uri; built from base path, path and query when null
	/**
	 * Query parameters for Get, Put and Delete; for Post they are sent as multipart text parts
	 * instead.
	 */
	protected final List<NameValuePair> stringParams = new ArrayList<NameValuePair>();
	/**
	 * Used only by Post, where they are appended to the uri as a query string rather than put in
	 * the body.
	 */
	protected final List<NameValuePair> urlEncodedPostParams = new ArrayList<NameValuePair>();
	protected final List<ByteArrayNameValuePair> byteParams = new ArrayList<ByteArrayNameValuePair>();
	/**
	 * Names whose values are masked as ***** in log output; the request itself still carries the
	 * real values.
	 */
	protected final List<String> hiddenParams = new ArrayList<String>();
	protected ICallListener listener = new CallListener();
	protected String cacheKey = null;
	/**
	 * Http by default: read the local cache first, else fetch and store the body for the max age
	 * the response gives.
	 */
	protected CacheMode cacheMode = CacheMode.Http;
	
	protected CallPager pager;
	
	protected HttpRequestBase httpRequest;
	protected HttpResponse httpResponse;
	protected NetworkClient client;
	protected CallQueue queue;
	/**
	 * Result of the last execute, as returned by consumeResponseData.
	 */
	protected boolean exitStatus = false;

	/**
	 * init runs inside this constructor, before the subclass's own field initializers run, so a
	 * value init sets can be overwritten by them.
	 */
	public AbstractCall(){
		init();
	}
	
	protected abstract void init();
	
	/*
	 * Executed by each service after the full call has been finished and response parsed
	 */
	public abstract boolean consumeResponseData(String responseData);

	public HttpMethod getMethod() {
		return method;
	}

	public ICallListener getListener() {
		return listener;
	}

	public void setListener(ICallListener listener) {
		this.listener = listener;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Needs client set, which CallQueue.addCall does; prepareRequest builds the same prefix.
	 */
	public String getFullPath(){
		return client.getFullBasePath()+path;
	}
	
	public List<NameValuePair> getParameters(){
		return stringParams;
	}
	
	public void addUrlEncodedPostParam(String name, String value){
		urlEncodedPostParams.add(new BasicNameValuePair(name, value));
	}
	
	public void addParameter(String name, String value){
		stringParams.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Null and empty values are left out of the query or body rather than sent blank.
	 */
	public void addParameterIfNotNullOrEmpty(String name, String value){
		if(value != null && value.length() > 0){
			stringParams.add(new BasicNameValuePair(name, value));
		}
	}
	
	/**
	 * Binary parameters are used only by Post, as multipart parts carrying fileName.
	 */
	public void addParameter(String name, byte[] value, String fileName){
		byteParams.add(new ByteArrayNameValuePair(name, value, fileName));
	}
	
	public List<NameValuePair> getStringParams() {
		return stringParams;
	}
	
	public void hideParametersFromLogger(List<String> paramsName){
		hiddenParams.addAll(paramsName);
	}
	
	public void hideParameterFromLogger(String paramName){
		hiddenParams.add(paramName);
	}

	public HttpRequestBase getRequest() {
		return httpRequest;
	}

	public HttpResponse getResponse() {
		return httpResponse;
	}
	
	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public CacheManager.CacheMode getCacheMode() {
		return cacheMode;
	}

	public void setCacheMode(CacheManager.CacheMode cacheMode) {
		this.cacheMode = cacheMode;
	}
	
	public CallPager getCallPager(){
		return pager;
	}
	
	/**
	 * Callbacks are dropped without running when the call was never added to a queue.
	 */
	protected void runOnCallerThread(Runnable method){
		if(queue != null){
			queue.runOnCallerThread(method);
		}
	}

	/**
	 * Same as createQuery but with hidden values replaced before encoding; for example q=abc plus
	 * hidden pw=secret gives ?q=abc&pw=*****.
	 */
	public String createQueryForLog(){
		String result;
        if(!stringParams.isEmpty()){
        	List<NameValuePair> logStringParams = new ArrayList<NameValuePair>();
        	for(NameValuePair param : stringParams){
        		if(!hiddenParams.contains(param.getName())){
        			logStringParams.add(param);
        		} else {
        			logStringParams.add(new BasicNameValuePair(param.getName(), "*****"));
        		}
        	}
        	String query = URLEncodedUtils.format(logStringParams, "UTF-8");
        	result = "?"+query;
        }
        else {
        	result = "";
        }
        return result;
	}

	/**
	 * UTF-8 form encoding with a leading ?, or an empty string when there are no parameters; for
	 * example a=1 and b=x y give ?a=1&b=x+y.
	 */
	public String createQuery(){
		String result;
        if(!stringParams.isEmpty()){
        	String query = URLEncodedUtils.format(stringParams, "UTF-8");
        	result = "?"+query;	
        }
        else {
        	result = "";
        }
        return result;
	}

	/**
	 * Same format as createQuery, but over the Post-only url-encoded parameters.
	 */
	public String createUrlEncodedPostQuery(){
		String result;
        if(!urlEncodedPostParams.isEmpty()){
        	String query = URLEncodedUtils.format(urlEncodedPostParams, "UTF-8");
        	result = "?"+query;	
        }
        else {
        	result = "";
        }
        return result;
	}
	
	/**
	 * Builds httpRequest from the call's state; client must already be set.
	 */
	protected void prepareRequest() {
        /*
         * construct uri if needed
         */
        if(uri == null){
	        uri = client.getFullBasePath() + path;
	        // A uri set beforehand is used as is, and the one built here stays in the field, so a
	        // second run reuses it unchanged. Example: base B, path items and a=1 give B +
	        // items?a=1.
	        if(method == HttpMethod.Get || method == HttpMethod.Put || method == HttpMethod.Delete){
	        	String query = createQuery();			        
	        	uri = uri+query;
	        } else if(method == HttpMethod.Post && !urlEncodedPostParams.isEmpty()){
	        	String query = createUrlEncodedPostQuery();			        
	        	uri = uri+query;
	        }
        }
        
        /*
         * create specific http request
         */
        Log.d(TAG, "HTTP query = "+createQueryForLog());        
        
        switch(method){
	        case Get: {
	        	Log.d(TAG, "HTTP method = GET");
	    		httpRequest = new HttpGet(uri);
	        	break;
	        }
	        case Delete: {
	        	Log.d(TAG, "HTTP method = DELETE");
	        	httpRequest = new HttpDelete(uri);
	        	break;
	        }
	        case Put: {
	        	Log.d(TAG, "HTTP method = PUT");
	        	httpRequest = new HttpPut(uri);
	        	break;
	        }
	        case Post: {
	        	Log.d(TAG, "HTTP method = POST");
	        	httpRequest = new HttpPost(uri);
	        	
	        	//create mime body
	        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
	        	// Entries with a null or empty name or a null value are left out of the body.
	        	for (NameValuePair valuePair : stringParams) {
	        		if(valuePair.getName() != null && valuePair.getName().length() > 0 && valuePair.getValue() != null)
	        		{
	        			// The value is logged as ***** when its name was hidden.
	        			Log.d(TAG, "POST parameter key "+valuePair.getName()+", value "+(hiddenParams.contains(valuePair.getName()) ? "*****" : valuePair.getValue()));
	        		    try {
							StringBody stringBody = new StringBody(valuePair.getValue(), Charset.forName("UTF-8"));
							entity.addPart(valuePair.getName(), stringBody);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}    
	        		}
	        	}
	        	for (ByteArrayNameValuePair valuePair : byteParams) {
	        		if(valuePair.getName() != null && valuePair.getName().length() > 0 && valuePair.getValue() != null)
	        		{
	        			Log.d(TAG, "POST binary parameter key "+valuePair.getName());
        		    	// Each binary parameter becomes a part that carries its bytes and
        		    	// fileName.
        		    	entity.addPart(valuePair.getName(), new ByteArrayBody(valuePair.getValue(), valuePair.getFileName()));	        		
	        		}
	        	}
	        	((HttpPost)httpRequest).setEntity(entity);
        		
	        	break;
	        }
	        // Every current HttpMethod value has its own case, so this branch runs only for a
	        // value not listed above; it reports an internal error and returns before the header
	        // is added.
	        default:{
	        	runOnCallerThread(new Runnable() {
					
					@Override
					public void run() {
						if(getListener() != null)
							getListener().onInternalError(AbstractCall.this);
					}
				});
	        	Log.e(TAG,"unimplemented HTTP method");
	    		return;
	        }
        }

		httpRequest.addHeader("User-Agent",client.getUserAgent());
	}
	
	/**
	 * Order matters: onStart is posted first, and the request is built before any cache lookup.
	 * consumeResponseData then always runs, even with null data, before the finish callbacks.
	 */
	protected boolean execute(){
		runOnCallerThread(new Runnable() {
			
			@Override
			public void run() {
				if(getListener() != null)
					getListener().onStart(AbstractCall.this);
			}
		});
		
		Log.d(TAG,"prepare request");
		prepareRequest();
		
		String responseData = null;
		// The local cache is skipped only in None and NetworkThenLocal modes.
		if(cacheMode != CacheMode.None && cacheMode != CacheMode.NetworkThenLocal){
			responseData = getResponseDataFromLocalCache();
		}
		// The network is used on a cache miss unless the mode is Local, so Local with no cached
		// entry hands null to consumeResponseData.
		if(responseData == null && cacheMode != CacheMode.Local){
			responseData = getResponseDataFromNetwork();
			// Only a non-null 200 body is stored, and never in None mode.
			if(responseData != null && cacheMode != CacheMode.None && isStatusCodeOk()){
				putResponseDataIntoLocalCache(responseData, cacheMode);
			}
		}			
			
		/*
		 * Call consume to manage the response
		 */
		Log.t(TAG,"consuming response data");		
		if(Log.isTrace()){
			Log.t(TAG,responseData != null? responseData : "response data was null");
		}
		// A false result makes CallQueue.executeSync stop before the remaining calls.
		exitStatus = consumeResponseData(responseData);
		executionFinished(exitStatus);
		return exitStatus;
	}
	
	/**
	 * Returns null when the client gives no response, without any listener callback.
	 */
	protected String getResponseDataFromNetwork(){
		String responseData = null;
		/*
		 * Execute the request
		 */
		Log.d(TAG,"execute call");
		httpResponse = client.executeCall(this);
		if(httpResponse == null){
			Log.w(TAG,"HTTP response was empty");
			return responseData;
		}
		
		// Status callbacks only notify listeners; the body is still read and returned whatever the
		// status, but only a 200 body may be cached.
		checkHttpStatus();
		
		/*
		 * Parse the response
		 */
		Log.d(TAG,"parse response");
		responseData = parseResponse();
		return responseData;
	}
	
	protected String getResponseDataFromLocalCache(){
		String responseData = null;
		// Only Get calls with a cacheKey use the cache, and only an entry whose class is exactly
		// String counts as a hit.
		if(cacheKey != null && method == HttpMethod.Get){	
			Object cachedObject = client.getCacheManager().get(cacheKey);
			if(cachedObject != null && cachedObject.getClass() == String.class){			
				responseData = (String) cachedObject;
			}
		}
		return responseData;
	}
	
	/**
	 * LocalThenNetwork stores for the cache manager's local max age. Other modes store only when
	 * the response's max age is positive, so an age of 0 leaves the body uncached.
	 */
	protected void putResponseDataIntoLocalCache(String responseData, CacheManager.CacheMode cacheMode){
		if(cacheKey != null){
			if(cacheMode == CacheMode.LocalThenNetwork){
				client.getCacheManager().put(cacheKey, responseData, client.getCacheManager().getLocalCacheMaxAge());
			} else {
				int maxAge = CacheManager.getCacheMaxAgeFromHttpResponse(httpResponse);
				if(maxAge > 0)
					client.getCacheManager().put(cacheKey, responseData, maxAge);
			}
		}
	}
	
	/**
	 * The four checks are independent; a code matches at most one, so a 503, for example, posts
	 * only onServerError.
	 */
	protected void checkHttpStatus() {
		Log.d(TAG,"HTTP response status code = "+httpResponse.getStatusLine().getStatusCode());
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
			runOnCallerThread(new Runnable() {
				
				@Override
				public void run() {
					if(getListener() != null)
						getListener().onResourceNotFoundError(AbstractCall.this);
				}
			});
		}
		
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
			client.logTargetAuthState();
			runOnCallerThread(new Runnable() {
				
				@Override
				public void run() {
					if(getListener() != null)
						getListener().onUnauthorized(AbstractCall.this);
				}
			});
		}
		
		if(httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR){
			runOnCallerThread(new Runnable() {
				
				@Override
				public void run() {
					if(getListener() != null)
						getListener().onServerError(AbstractCall.this);
				}
			});
		}
		
		if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_METHOD_NOT_ALLOWED){
			runOnCallerThread(new Runnable() {
				
				@Override
				public void run() {
					if(getListener() != null)
						getListener().onMethodNotAllowed(AbstractCall.this);
				}
			});
		}
	}
	
	/**
	 * Reads the whole entity as a string. No entity gives null; a ParseException posts
	 * onInternalError, and an IOException posts onNetworkError to both the call's and the queue's
	 * listener; both failures return null.
	 */
	protected String parseResponse(){
		Log.t(TAG,"reading HTTP response data");
		String responseData = null;
		try {
			if(httpResponse.getEntity() != null)
				responseData = EntityUtils.toString(httpResponse.getEntity());
		} catch (ParseException e) {
			runOnCallerThread(new Runnable() {
				
				@Override
				public void run() {
					if(getListener() != null)
						getListener().onInternalError(AbstractCall.this);
				}
			});
			e.printStackTrace();
		} catch (IOException e) {
			runOnCallerThread(new Runnable() {
				
				@Override
				public void run() {
					if(getListener() != null)
						getListener().onNetworkError(AbstractCall.this);
					if(queue.getListener() != null)
						queue.getListener().onNetworkError(queue);
				}
			});
			e.printStackTrace();
		}
		return responseData;
	}
	
	/**
	 * True only for exactly 200; other 2xx codes such as 204 count as not ok, which also keeps
	 * them out of the cache.
	 */
	public boolean isStatusCodeOk(){
	    if (httpResponse == null || httpResponse.getStatusLine() == null) {
	    	return false;
	    } else if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * With a listener set, onFinish(call) follows success and onError(call) follows failure, and
	 * onFinish(call, exitStatus) follows both.
	 */
	protected void executionFinished(final boolean exitStatus){
		runOnCallerThread(new Runnable() {
			
			@Override
			public void run() {
				if(getListener() != null){
					if(exitStatus){
						getListener().onFinish(AbstractCall.this);
					} else {
						getListener().onError(AbstractCall.this);
					}
					getListener().onFinish(AbstractCall.this,exitStatus);
				}
			}
		});
	}
	
	/**
	 * One binary multipart part: form name, bytes and the file name given to the ByteArrayBody.
	 */
	private class ByteArrayNameValuePair{
		private String name;
		private byte[] value;
		private String fileName;
		
		public String getName() {
			return name;
		}
		public byte[] getValue() {
			return value;
		}
		public String getFileName() {
			return fileName;
		}
		public ByteArrayNameValuePair(String name, byte[] value, String fileName) {
			super();
			this.name = name;
			this.value = value;
			this.fileName = fileName;
		}
	}
}
