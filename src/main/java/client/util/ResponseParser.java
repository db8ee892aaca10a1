/*
 * Turns an HTTP response into either a parsed JsonResponse or a one-line message. getResultString
 * relies on getJsonResponse, which reads the body only when the content type contains
 * "application/json". Any other response is reduced to its status line.
 */
package client.util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class ResponseParser {
    /**
     * For a JSON body the server's "message" field is returned, which may be null; otherwise the
     * status line, e.g. "HTTP/1.1 500 Internal Server Error", is returned.
     */
    public static String getResultString(CloseableHttpResponse response) {

        String result = null;
        HttpEntity responseEntity = response.getEntity();

        if(responseEntity != null && responseEntity.getContentType() != null &&
                responseEntity.getContentType().getValue().contains("application/json")) {

            JsonResponse jsonResponse = getJsonResponse(responseEntity);
            if(jsonResponse != null) {
                result = jsonResponse.getMessage();
            }

        } else {
            result = response.getStatusLine().toString();
        }

        return result;
    }

    public static JsonResponse getJsonResponse(HttpEntity entity) {

        JsonResponse response = null;
        if(entity != null) {
            try {
                if(entity.getContentType() != null &&
                        entity.getContentType().getValue().contains("application/json")) {
                    // Reads the whole entity stream into a string, so the body can be consumed
                    // only once per response.
                    String message = EntityUtils.toString(entity);
                    response = new JsonResponse(message);
                }
            } catch (IOException e) {
                // A read failure is printed and yields null rather than an exception.
                System.err.println("error : response pars error");
            }
        }

        return response;
    }

}
