/*
 * Reports a client-side failure to the signing server and prints local diagnostics. errorMsg and
 * errorMsgAndShowOptions pick one of two upload formats through PropertiesReader.isV1Mode. The V1
 * path sends short query parameters to the "error" endpoint, while the other path sends a
 * multipart form to the "ClientError" endpoint. Both paths use a fresh HttpRequest that is closed
 * in a finally block, print the local message when the request fails, and then print the client's
 * IP, MAC and a help link.
 */
package client.util;

import client.PropertiesReader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

public class SignError {

    /**
     * Base URL placed before both endpoint paths; it defaults to the configured server path and
     * can be replaced with setServerPath.
     */
    private String serverPath;

    private final String errorRequestUrl = "/STServer/webApp/Certificate/ClientError/";
    private final String errorRequestUrlNew = "/STServer/webApp/Certificate/error/";


    private final PropertiesReader propertiesReader = new PropertiesReader();


    public SignError(){
        serverPath = propertiesReader.getServerPath();
    }

    public void setServerPath(String path){
        this.serverPath = path;
    }


    /**
     * Sends the report first and prints the full usage text afterwards.
     */
    public void errorMsgAndShowOptions(String errMsg, SignData baseInfo) {

        if(propertiesReader.isV1Mode()) {
            errorSendV1(errMsg, baseInfo);
        } else {
            errorSend(errMsg, baseInfo);
        }

        STClientOptions stClientOptions = new STClientOptions();
        stClientOptions.printOptions();
    }

    public void errorMsg(String errMsg, SignData baseInfo) {
        if(propertiesReader.isV1Mode()) {
            errorSendV1(errMsg, baseInfo);
        } else {
            errorSend(errMsg, baseInfo);
        }
    }

    private void errorSend(String errMsg, SignData baseInfo)
    {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Browser-compatible mode formats the multipart body the way web browsers format form
        // posts.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addTextBody("ip", baseInfo.getIp());
        builder.addTextBody("macAddr", baseInfo.getMacAddr());
        builder.addTextBody("errMsg", errMsg);
        builder.addTextBody("triggerID", baseInfo.getTriggerID());
        builder.addTextBody("version", propertiesReader.getVersion());
        HttpEntity multiPartEntity = builder.build();

        HttpRequest httpRequest = new HttpRequest();

        try {
            // No query parameters are added, because all fields travel in the multipart body; the
            // returned status line is printed whatever its code.
            CloseableHttpResponse response = httpRequest.httpPost(serverPath + errorRequestUrl, null, multiPartEntity);
            if (response != null) {
                System.err.println("error : " + response.getStatusLine().toString());
            }
        } catch (IOException e) {
            // On a transport or URL failure the original message is shown on stdout in place of a
            // server reply.
            System.out.println("error : " + errMsg);
        } catch (URISyntaxException e) {
            System.out.println("error : " + errMsg);
        } finally {
            httpRequest.close();
        }

        errorPrintInfo(baseInfo);
    }

    /**
     * Sends the same data under shortened field names (i, m, v, t, msg) as URL query parameters
     * with an empty POST body.
     */
    private void errorSendV1(String errMsg, SignData baseInfo)
    {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("i", baseInfo.getIp()));
        params.add(new BasicNameValuePair("m", baseInfo.getMacAddr()));
        params.add(new BasicNameValuePair("v", propertiesReader.getVersion()));
        params.add(new BasicNameValuePair("t", baseInfo.getTriggerID()));
        params.add(new BasicNameValuePair("msg", errMsg));

        HttpRequest httpRequest = new HttpRequest();

        try {
            CloseableHttpResponse response = httpRequest.httpPost(serverPath + errorRequestUrlNew, params, null);
            // Only 200 and 400 replies are parsed, so the server's JSON "message" or status line
            // is shown for those codes; for other codes the local message is printed.
            if(response.getStatusLine().getStatusCode() == 200 ||
                    response.getStatusLine().getStatusCode() == 400) {
                String resultMessage = ResponseParser.getResultString(response);
                System.err.println("error : " + resultMessage);
            }else {
                System.out.println("error : " + errMsg);
            }

        } catch (IOException e) {
            System.out.println("error : " + errMsg);
        } catch (URISyntaxException e) {
            System.out.println("error : " + errMsg);
        } finally {
            httpRequest.close();
        }

        errorPrintInfo(baseInfo);
    }

    public void errorPrintInfo(SignData baseInfo) {
        errorPrintInfoDetails(baseInfo, false);
    }

    /**
     * isQnA true prints the QnA board address and false prints the FAQ page; the IP and MAC lines
     * are skipped when null.
     */
    public void errorPrintInfoDetails(SignData baseInfo, boolean isQnA) {
        if(baseInfo.getIp() != null) {
            System.err.println("error : [error info] IP : "+baseInfo.getIp());
        }
        if(baseInfo.getMacAddr() != null) {
            System.err.println("error : [error info] MAC : "+baseInfo.getMacAddr());
        }
        if (isQnA) {
            System.out.println("※ Please write on the QnA Board : " + propertiesReader.getQNAUrl());
        } else {
            System.out.println("※ Please read this page : " + propertiesReader.getFAQUrl());
        }
    }

}
