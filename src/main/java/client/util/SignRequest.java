/*
 * Talks to the signing server for two tasks: asking which environment a run type maps to, and
 * posting a signing request whose reply is saved as the signed file. requestCertificateV1 makes up
 * to TryCnt attempts, each with a fresh HttpRequest whose read timeout grows by 10 seconds. It
 * retries after server errors, refused or failed statuses, timeouts and thrown exceptions. Replies
 * carrying a definite error end the process through System.exit, with an exit code chosen from the
 * message text, after SignError prints the IP, MAC and help link. getEnvPath instead reports
 * problems on stdout and returns null.
 */
package client.util;

import client.PropertiesReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class SignRequest {
    /**
     * Maximum number of attempts in requestCertificateV1; on the last attempt the retry branches
     * for 500, refused and failed statuses are skipped.
     */
    private final int TryCnt = 5;
    /**
     * Milliseconds to wait before the next attempt after a "refused" connection error.
     */
    private final int retryTMOut = 4000;

    private final String envRequest = "/STServer/webApp/rest/env/";


    private final PropertiesReader propertiesReader = new PropertiesReader();
    private String serverPath;

    /**
     * Prints the IP, MAC and help link before the process exits on a fatal reply.
     */
    private final SignError signError = new SignError();


    public SignRequest(){
        serverPath = propertiesReader.getServerPath();
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    /**
     * Returns null when the request throws or the status is not 200. A 200 reply without a
     * successful JSON result carrying data.targetEnv yields an empty string, and otherwise the
     * method returns that value. It uses a 3000 ms read timeout.
     */
    public String getEnvPath(String runType) {

        String targetUrl = null;
        Integer timeOut = 3000;
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setTimeOut(timeOut);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("rtype", runType));

        try {
            // "rtype" is sent as a query parameter on a POST with no body.
            CloseableHttpResponse response = httpRequest.httpPost(serverPath+envRequest, params, null);
            if(response != null && response.getStatusLine().getStatusCode()==200) {
                // Set to empty first so that a 200 reply without usable data differs from a failed
                // request, which leaves null.
                targetUrl = "";

                HttpEntity entity = response.getEntity();
                JsonResponse jsonResponse = ResponseParser.getJsonResponse(entity);
                if (jsonResponse != null && jsonResponse.isOk()) {
                    Map<String,Object> data =  jsonResponse.getData();
                    if(data != null) {
                        String value = (String)data.get("targetEnv");
                        if(value != null) {
                            targetUrl = value;
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            System.out.println("error : "+e.getMessage());
        } catch (ClientProtocolException e) {
            System.out.println("error : "+e.getMessage());
        }  catch (IOException e) {
            System.out.println("error : "+e.getMessage());
        } catch (URISyntaxException e) {
            System.out.println("error : "+e.getMessage());
        } finally {
            httpRequest.close();
        }
        return targetUrl;
    }

    /**
     * Returns true only after the whole response body has been written to saveFileName, and false
     * when every attempt ended in an exception or a retryable status. Definite server errors
     * terminate the JVM instead of returning.
     */
    public boolean requestCertificateV1(String url,
                                        List<NameValuePair> params,
                                        HttpEntity entity,
                                        String saveFileName,
                                        SignData baseInfo) {

        HttpEntity responseEntity;
        try {
            // The first attempt allows a 500000 ms read timeout and each later one gets 10000 ms
            // more, so attempt 5 uses 540000 ms.
            int timeOut=500000;
            for(int t=1; t<=TryCnt; t++) {

                HttpRequest httpRequest = new HttpRequest();
                httpRequest.setTimeOut(timeOut);
                timeOut+=10000;

                try {
                    // The same URL, params and entity are sent on each attempt.
                    CloseableHttpResponse response = httpRequest.httpPost(serverPath+"/"+url, params, entity);
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {

                        responseEntity = response.getEntity();
                        // A positive Content-Length marks a file reply; an empty reply, or one of
                        // unknown length (-1), is handled as a server message instead.
                        if (responseEntity.getContentLength() > 0) {
                            int read;
                            byte[] buffer = new byte[1024];
                            File outFile = new File(saveFileName);
                            try (InputStream inStream = responseEntity.getContent();
                                 FileOutputStream outStream = new FileOutputStream(outFile)) {
                                // Copies the body in 1024-byte chunks until end of stream, and
                                // try-with-resources closes both streams even if a write fails.
                                while (-1 != (read = inStream.read(buffer))) {
                                    outStream.write(buffer, 0, read);
                                }
                            }

                            System.out.println("signing : signing completed");
                            // The size shown comes from the Content-Length header, not from
                            // counting the bytes written.
                            System.out.println("signing : signed file size : " + responseEntity.getContentLength() + " byte");

                            return true;
                        }else {
                            // Receive message from server
                            String resultString = ResponseParser.getResultString(response);
                            // The phrase "Master Key is null" is shown as "shut down", and any
                            // other message is reported as a generic download failure; either way
                            // the process exits with code 1.
                            if(resultString.contains("Master Key is null")) {
                                System.err.println("error : "+resultString.replaceAll("Master Key is null", "shut down"));
                            }else {
                                System.out.println("error : file download fail");
                            }

                            signError.errorPrintInfo(baseInfo);
                            System.exit(1);
                        }
                    } else {
                        // not http success(return code is not 200)
                        if (response != null){
                            // The retry conditions are tested against the status line; on the last
                            // attempt none of them applies, so control reaches the fatal handling
                            // below.
                            if(response.getStatusLine().getStatusCode() == 500 &&  t != TryCnt) {
                                // 500: Internal Server Error
                                System.out.println("warning : "+response.getStatusLine().toString());
                                System.out.println("***** retry [count : "+t+"][code:10] *****");
                            }else if (response.getStatusLine().toString().contains("refused") &&  t != TryCnt){
                                System.out.println("warning : "+response.getStatusLine().toString());
                                System.out.println("***** retry [count : "+t+"][code:8] *****");
                            } else if (response.getStatusLine().toString().contains("failed") &&  t != TryCnt){
                                System.out.println("warning : "+response.getStatusLine().toString());
                                System.out.println("***** retry [count : "+t+"][code:9] *****");
                            } else {
                                // Receive message from server
                                String resultMessage = ResponseParser.getResultString(response);


                                if(resultMessage != null){
                                    // Exit codes follow the message: 4 for permission or
                                    // missing-model replies, 1 for "Process exited" and unmatched
                                    // messages, and 6 for Master Key replies. On the last attempt
                                    // a permission message skips this branch and exits through one
                                    // of the later ones.
                                    if (resultMessage.contains("have permission") && t != TryCnt) {
                                        System.err.println("error : " + resultMessage);
                                        signError.errorPrintInfo(baseInfo);

                                        System.exit(4);
                                    }else if (resultMessage.contains("no model on signing")) {
                                        System.err.println("error : "+resultMessage);
                                        signError.errorPrintInfo(baseInfo);
                                        System.exit(4);
                                    }else if (resultMessage.contains("Process exited")) {
                                        // Keeps only the text before "Process exited", e.g. "bad
                                        // header. Process exited with 2" becomes "bad header. ".
                                        String errout = resultMessage.substring(0, resultMessage.indexOf("Process exited"));
                                        System.err.println("error : " + errout+" SignTool was terminated abnormally.");
                                        // Prints the QnA board link instead of the FAQ link.
                                        signError.errorPrintInfoDetails(baseInfo, true);
                                        System.exit(1);
                                    }else if (resultMessage.contains("Master Key")){
                                        System.err.println("error : "+resultMessage);
                                        signError.errorPrintInfo(baseInfo);
                                        System.exit(6);
                                    }else {
                                        // not permission error
                                        System.err.println("error : "+resultMessage);
                                        signError.errorPrintInfo(baseInfo);
                                        System.exit(1);
                                    }
                                }else{
                                    System.err.println("error : "+response.getStatusLine().toString());
                                    signError.errorPrintInfo(baseInfo);
                                    System.exit(1);
                                }
                            }
                        }
                    }
                }catch(SocketTimeoutException ste){
                    // A read timeout is logged with code 11, and the loop moves on to the next
                    // attempt.
                    System.err.println("error : "+ste.getMessage());
                    System.out.println("***** retry [count : "+t+"][code:11] *****");
                }catch (Exception e){
                    // Any other exception is classified by getConnectionErrorCode, which may also
                    // pause before the retry.
                    System.err.println("error : "+e.getMessage());
                    int code= getConnectionErrorCode(e);
                    System.out.println("***** retry [count : "+t+"][code:"+code+"] *****");
                } finally {
                    // Closes the client after each attempt, including the successful one, after
                    // its file has been written.
                    httpRequest.close();
                }
            }
            // Reached only when every attempt ended in an exception or a retryable status.
            return false;

        } catch (Exception e) {
            // Anything escaping the per-attempt handling ends the process with code 6.
            System.err.println("error : server error");
            signError.errorPrintInfo(baseInfo);
            System.exit(6);

            return false;
        }
    }

    /**
     * Maps an exception message to a code for the retry log by the first matching phrase. A null
     * message gives 17, "refused" gives 12 after a pause of retryTMOut ms, "failed" 13, "500
     * Internal" 14, "Broken pipe" 15, "socket write error" 16, and anything else -1. Because the
     * order decides, "Connection refused: failed" yields 12.
     */
    private int getConnectionErrorCode(Exception e) {

        if(e.getMessage() == null) {
            return 17;
        } else if (e.getMessage().contains("refused")) {
            waitMillis(retryTMOut);
            return 12;
        } else if (e.getMessage().contains("failed")) {
            return 13;
        } else if (e.getMessage().contains("500 Internal")) {
            return 14;
        } else if (e.getMessage().contains("Broken pipe")) {
            return 15;
        } else if (e.getMessage().contains("socket write error")) {
            return 16;
        }else {
            return -1;
        }
    }

    /**
     * An interrupt ends the wait early and its stack trace is printed; the thread's interrupt flag
     * is not set again.
     */
    private void waitMillis(long mil){
        try {
            Thread.sleep(mil);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
