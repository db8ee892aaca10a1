/*
 * Wraps one Apache HttpClient instance to send GET and POST requests, each carrying a "ctime"
 * header set to the current epoch milliseconds. Callers create an instance and may call setTimeOut
 * before sending, so that the shared RequestConfig applies to every later request. They then send
 * one or more requests and call close to release the client. Both methods append query parameters
 * to the URL through URIBuilder, and only the POST path attaches a body entity.
 */
package client.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpRequest {

    /**
     * Created once in the constructor and shared by every request sent through this instance;
     * after close it cannot send again.
     */
    final CloseableHttpClient client;

    /**
     * Stays null until setTimeOut is called, and while null the requests use the client's default
     * timeouts.
     */
    RequestConfig config = null;
    /**
     * Milliseconds allowed both to open a connection and to obtain one from the pool; only the
     * socket read timeout varies per call.
     */
    int establishTimeout = 3000;

    public HttpRequest() {
        client = HttpClients.createDefault();
    }

    /**
     * Builds a fresh config on each call, so the last call wins; e.g. setTimeOut(3000) gives a
     * 3000 ms read timeout alongside the fixed 3000 ms connect and pool timeouts.
     */
    public void setTimeOut(Integer timeOut) {
        config = RequestConfig.custom()
                .setSocketTimeout(timeOut)
                .setConnectTimeout(establishTimeout)
                .setConnectionRequestTimeout(establishTimeout)
                .build();
    }

    /**
     * Returns true only when the client closed without an IOException; a failure is printed to
     * stderr and reported as false.
     */
    public boolean close(){
        if (client != null) {
            try {
                client.close();
                return true;
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
        return false;
    }


    public CloseableHttpResponse  httpPost(String url, List<NameValuePair> params, HttpEntity entity)
            throws IOException, URISyntaxException {

        HttpPost httpPost = new HttpPost(url);
        setCustomHeader(httpPost);

        if (config != null) {
            httpPost.setConfig(config);
        }

        if(params != null) {
            // Parameters go into the query string even for POST, and are added after any query
            // already present in the URL.
            URI uri = new URIBuilder(httpPost.getURI()).addParameters(params).build();
            httpPost.setURI(uri);
        }

        if(entity != null) {
            httpPost.setEntity(entity);
        }

        // The response is returned open, and the caller reads from it before this HttpRequest is
        // closed.
        return client.execute(httpPost);

    }

    public CloseableHttpResponse  httpGet(String url, List<NameValuePair> params)
            throws IOException, URISyntaxException {

        HttpGet httpGet = new HttpGet(url);
        setCustomHeader(httpGet);

        if (config != null) {
            httpGet.setConfig(config);
        }

        if(params != null) {
            URI uri = new URIBuilder(httpGet.getURI()).addParameters(params).build();
            httpGet.setURI(uri);
        }

        return client.execute(httpGet);

    }

    private void setCustomHeader(HttpRequestBase requestBase) {
        requestBase.setHeader("ctime", Long.toString(System.currentTimeMillis()));
    }

}
