/*
 * Builds and sends one signing request from the parsed command line. Each option is read in a
 * fixed order and validated, then added to a multipart body as a text field or a file part. The
 * caller's certificate file is attached, and everything is posted through SignRequest along with
 * the path where the result is saved. Client identity (version, IP, MAC, trigger ID) goes into
 * multipart fields, or, in V1 mode with a known environment path, into request parameters on an
 * environment-specific URL. Validation failures end the process with System.exit: 2 for argument
 * problems, 3 for certificate problems, 6 when the request fails, and 0 on success.
 */
package client;

import client.util.FileUtil;
import client.util.SignData;
import client.util.SignError;
import client.util.SignRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

import static client.ClientVersion.LOG_DEBUG;
import static client.ClientVersion.LOG_ERROR;
import static client.ClientVersion.LOG_HEADER;

public class SecureBootSign {

    private final String certBaseUrl = "/STServer/webApp/Certificate";
    private final String certPostUrl = "SignCertificate";
    /**
     * Not final because executor prefixes it with the environment path in V1 mode; for example,
     * "dev" gives "dev/signature".
     */
    private String newCrtPostUrl = "signature";
    private final PropertiesReader propertiesReader = new PropertiesReader();

    private final SignError signError = new SignError();

    private final SignRequest signRequest = new SignRequest();

    /**
     * options is the full option set, used to look up each Option so checkDuplicate can see its
     * declared argument count; signData carries client and user details gathered before this call.
     */
    public void executor(Options options, CommandLine cmdLine, SignData signData) {
        long startTime = System.currentTimeMillis();

        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strNow = sdfNow.format(new Date(startTime));
        System.out.println(LOG_HEADER + "start : " + strNow);

        // check version
        System.out.println(LOG_HEADER + "client version : " + propertiesReader.getVersion());

        //set environment variables
        signData.setAdditionalInfo();

        MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
        String runType = null;
        String saveFileName = null;
        File inputFile = null;

        List<NameValuePair> params = null;

        if(cmdLine.hasOption("runtype")) {
            Option o = options.getOption("runtype");
            checkDuplicate(cmdLine, o, signData);
            runType = cmdLine.getOptionValue(o.getOpt());
            // removeRN strips embedded line breaks before the value is logged and sent.
            runType = removeRN(runType);
            System.out.println(LOG_HEADER+ "runtype -> " + runType);
            if(runType != null)
                reqEntity.addTextBody("runtype", runType);
            else
            {
                String errMsg = "Please check your runtype";
                signError.errorMsgAndShowOptions(errMsg, signData);
                System.exit(2);
            }
        }
        if(cmdLine.hasOption("st")) {
            Option o = options.getOption("st");
            checkDuplicate(cmdLine, o, signData);
            String serverTest = cmdLine.getOptionValue(o.getOpt());
            serverTest = removeRN(serverTest);

            System.out.println(LOG_HEADER+ "server_test -> " + serverTest);
            if (serverTest.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5]):700[1-5]"))
            {
                // Overrides the server that SignRequest contacts for this run.
                signRequest.setServerPath("http://" + serverTest);
            }
            else
            {
                String errMsg = LOG_HEADER + "server information error !!";
                signError.errorMsgAndShowOptions(errMsg, signData);
                System.exit(2);
            }
        }

        // show default debug string
        showDefaultDebugString(signData);

        // Stays true unless V1 mode is on and SignRequest returns a non-null environment path for
        // the run type.
        boolean isOldMode = true;

        String clientVersion = propertiesReader.getVersion();
        if(propertiesReader.isV1Mode()) {
            // A null path skips the environment check and keeps the old multipart fields; an empty
            // path keeps the default endpoint name but still switches to parameter mode.
            String envPath = signRequest.getEnvPath(runType);
            if(envPath == null) //skip
                System.out.println(LOG_HEADER + "skip check env");
            else {
                if (!envPath.equals("")) {
                    newCrtPostUrl = envPath + "/" + newCrtPostUrl;
                }
                isOldMode = false;
                // In this mode the identity travels as short-named request parameters, not
                // multipart fields, and goes to the environment-specific endpoint.
                params = new ArrayList<>();
                params.add(new BasicNameValuePair("v", clientVersion));
                params.add(new BasicNameValuePair("i", signData.getIp()));
                params.add(new BasicNameValuePair("m", signData.getMacAddr()));
                params.add(new BasicNameValuePair("t", signData.getTriggerID()));

                if (ClientVersion.IsDebugMode)
                    System.out.println(LOG_DEBUG + newCrtPostUrl);
            }
        }

        // Old mode carries the same identity values as named text parts of the multipart body.
        if(isOldMode) {
            reqEntity.addTextBody("version", clientVersion);

            reqEntity.addTextBody("ip", signData.getIp());

            reqEntity.addTextBody("macAddr", signData.getMacAddr());

            reqEntity.addTextBody("triggerID", signData.getTriggerID());
        }

        if(cmdLine.hasOption("model")) {
            Option o = options.getOption("model");
            checkDuplicate(cmdLine, o, signData);
            String model = cmdLine.getOptionValue(o.getOpt());
            model = removeRN(model);
            System.out.println(LOG_HEADER+ "model -> " + model);
            if(model != null)
                reqEntity.addTextBody("model", model);
            else
            {
                String errMsg = "Please check your model";
                signError.errorMsgAndShowOptions(errMsg, signData);
                System.exit(2);
            }
        }
        if(cmdLine.hasOption("input")) {
            Option o = options.getOption("input");
            checkDuplicate(cmdLine, o, signData);
            String input = cmdLine.getOptionValue(o.getOpt());
            input = removeRN(input);
            System.out.println(LOG_HEADER+ "input -> " + input);
            if(input != null){
                // Relative paths are resolved against the user's working directory held in
                // signData.
                String file_path = FileUtil.getCanonicalPath(input, signData.getUserDir());
                if(FileUtil.isExists(file_path))
                {
                    reqEntity.addPart("input", new FileBody(new File(file_path)));
                    // Kept so its size can be logged and its name used as a fallback output name.
                    inputFile = new File(file_path);
                }
                else
                {
                    String errMsg = "There is no input binary. Please check your build error on upper side log at first";
                    signError.errorMsg(errMsg, signData);
                    System.exit(2);
                }
            }
            else
            {
                String errMsg = "Please check your input";
                signError.errorMsgAndShowOptions(errMsg, signData);
                System.exit(2);
            }
        }
        if(cmdLine.hasOption("output")) {
            Option o = options.getOption("output");
            checkDuplicate(cmdLine, o, signData);
            String output = cmdLine.getOptionValue(o.getOpt());
            output = removeRN(output);
            System.out.println(LOG_HEADER+ "output -> " + output);
            if(output != null){
                String file_path = FileUtil.getCanonicalPath(output, signData.getUserDir());
                // Splits the canonical path at the last separator: "/work/out/img.bin" gives the
                // directory "/work/out" and the name "img.bin". Only the directory must already
                // exist, only the name is sent, and the full path is kept for saving the response.
                String dir = file_path.substring(0,file_path.lastIndexOf(File.separator));
                if(FileUtil.isExists(dir)){
                    String output_name = file_path.substring(file_path.lastIndexOf(File.separator)+1);
                    reqEntity.addTextBody("output", output_name);
                    saveFileName = file_path;
                }else{
                    String errMsg = "There is no output file directory!!";
                    signError.errorMsg(errMsg, signData);
                    System.exit(2);
                }
            }
            else
            {
                String errMsg = "Please check your output";
                signError.errorMsgAndShowOptions(errMsg, signData);
                System.exit(2);
            }
        }

        // The conf_bin, conf_txt and conf_str values are not passed through removeRN; conf_str is
        // sent exactly as given.
        if(cmdLine.hasOption("conf_bin")) {
            Option o = options.getOption("conf_bin");
            checkDuplicate(cmdLine, o, signData);
            String conf_bin = cmdLine.getOptionValue(o.getOpt());
            if(conf_bin != null){
                String file_path = FileUtil.getCanonicalPath(conf_bin, signData.getUserDir());
                if(FileUtil.isExists(file_path)){
                    reqEntity.addPart("conf_bin", new FileBody(new File(file_path)));
                }else{
                    String errMsg = "There is no config binary file!!";
                    signError.errorMsg(errMsg, signData);
                    System.exit(2);
                }
            }
        }
        if(cmdLine.hasOption("conf_txt")) {
            Option o = options.getOption("conf_txt");
            checkDuplicate(cmdLine, o, signData);
            String conf_txt = cmdLine.getOptionValue(o.getOpt());
            if(conf_txt != null) {
                String file_path = FileUtil.getCanonicalPath(conf_txt, signData.getUserDir());
                if (FileUtil.isExists(file_path)) {
                    reqEntity.addPart("conf_txt", new FileBody(new File(file_path)));
                } else {
                    String errMsg = "There is no config txt file!!";
                    signError.errorMsg(errMsg, signData);
                    System.exit(2);
                }
            }
        }

        if(cmdLine.hasOption("conf_str")) {
            Option o = options.getOption("conf_str");
            checkDuplicate(cmdLine, o, signData);
            String conf_str = cmdLine.getOptionValue(o.getOpt());
            if(conf_str != null) {
                reqEntity.addTextBody("conf_str",conf_str);
            }
        }

        if(signData.getUser() != null)
        {
            String userName = signData.getUser().replace("\\", "\\\\");
            String certFilePath = signData.getUserHome() + File.separator + ".sign" + File.separator + signData.getIp() + "_" + userName + ".txt";
            signData.setCertificate(certFilePath);
            reqEntity.addTextBody("user", signData.getUser());
        }

        // With no user and no certificate set earlier, there is nothing to attach, and the run
        // stops with code 3.
        if(signData.getCertificate() == null)
        {
            String errMsg = "Environment variable is not registered certificate!";
            signError.errorMsg(errMsg, signData);
            System.exit(3);
        }
        else
        {
            // The path is canonicalized and stored back into signData before the existence check.
            String certFilePath = FileUtil.getCanonicalPath(signData.getCertificate(), signData.getUserDir());
            signData.setCertificate(certFilePath);
            if (FileUtil.isExists(certFilePath)) {
                reqEntity.addPart("certificateFile", new FileBody(new File(certFilePath)));
            } else {
                String errMsg = certFilePath + ": There is no certificate file!!";
                signError.errorMsg(errMsg, signData);
                System.exit(3);
            }
        }

        // An empty save name falls back to the input file's name.
        if(saveFileName != null && saveFileName.equals("") && inputFile!=null)
            saveFileName = inputFile.getName();

        System.out.println(LOG_HEADER + "unsigned file size : " + inputFile.length() + " byte");

        String now = sdfNow.format(new Date(System.currentTimeMillis()));
        System.out.println(LOG_HEADER + "binary transfer start : " + now);

        boolean result = false;

        // Old mode posts to the fixed SignCertificate endpoint with no parameters; otherwise the
        // possibly prefixed endpoint is used with the identity parameters.
        if(isOldMode)
            result = signRequest.requestCertificateV1(certBaseUrl + "/" + certPostUrl, null, reqEntity.build(), saveFileName, signData);
        else
            result = signRequest.requestCertificateV1(certBaseUrl + "/"+ newCrtPostUrl, params, reqEntity.build(), saveFileName, signData);

        // A false result from SignRequest prints diagnostic info and exits with code 6.
        if(!result)
        {
            System.err.println(LOG_ERROR + "request Error");
            signError.errorPrintInfo(signData);
            System.exit(6);
        }

        long endTime = System.currentTimeMillis();
        String endNow = sdfNow.format(new Date(endTime));
        System.out.println(LOG_HEADER + "end : " + endNow);
        // Exits with 0 here, so control does not return to main.
        System.exit(0);
    }

    /**
     * Prints the machine and user details only when debug mode was enabled during parsing.
     */
    private void showDefaultDebugString(SignData signData)
    {
        if(ClientVersion.IsDebugMode)
        {
            System.out.println(LOG_DEBUG + "IP : " + signData.getIp());
            System.out.println(LOG_DEBUG + "MAC : " + signData.getMacAddr());
            System.out.println(LOG_DEBUG + "OS : " + signData.getClientOS());
            System.out.println(LOG_DEBUG + "HOME : " + signData.getUserHome());
            System.out.println(LOG_DEBUG + "USER : " + signData.getUser());
            System.out.println(LOG_DEBUG + "PWD : " + signData.getPwd());
        }
    }

    /**
     * Only options declared with exactly one argument are checked. Giving such an option twice, as
     * in "-model a -model b", yields two values and exits with code 2.
     */
    private void checkDuplicate(CommandLine cmdLine, Option option, SignData signData)
    {
        int count = option.getArgs();
        if(count == 1)
        {
            String[] values = cmdLine.getOptionValues(option.getOpt());
            if(values.length > 1)
            {
                String errMsg = "Please check duplicated input :"+option.getOpt();
                signError.errorMsgAndShowOptions(errMsg, signData);
                System.exit(2);
            }
        }
    }

    /**
     * Removes every CR, LF and CRLF in the value, so "img\r\n" becomes "img"; the input must not
     * be null.
     */
    private String removeRN(String input)
    {
        return input.replaceAll("(\\r\\n|\\n|\\r)", "");
    }
}
