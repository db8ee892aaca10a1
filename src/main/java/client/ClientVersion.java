/*
 * Entry point of the signing command-line client. It parses the arguments into a CommandLine, then
 * hands the full option set, the parsed line and one shared SignData to SecureBootSign.executor,
 * which does the actual request. The process exits with 0 on success, 2 when parsing fails, and 1
 * when a SocketException escapes the run. The static IsDebugMode flag, set during parsing, is read
 * elsewhere to print extra detail.
 */
package client;

import client.util.STClientOptions;
import client.util.SignData;
import client.util.SignError;

import java.net.SocketException;
import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

public class ClientVersion {

    public static final String LOG_HEADER = "signing : ";
    public static final String LOG_ERROR = "error : ";
    public static final String LOG_DEBUG = "signing [debug mode] ";
    public static final String LOG_WARN = "warning : ";

    /**
     * Set to true by getOptions when the debug option is present; other classes read it directly,
     * so it must be set before executor runs.
     */
    public static boolean IsDebugMode = false;

	public static void main(String[] args) {
        try {
            SignData signData = new SignData();

            CommandLine cmdLine = null;

            STClientOptions clientOption = new STClientOptions();
            try{
                cmdLine = getOptions(clientOption, args);
            }catch (ParseException ex){
                SignError signError = new SignError();
                String errMsg = ex.getMessage();
                signError.errorMsgAndShowOptions(errMsg, signData);
                System.exit(2);
            }
            SecureBootSign sign = new SecureBootSign();
            sign.executor(clientOption.getOption(), cmdLine, signData);
            System.exit(0);
        }catch (SocketException e){
            System.out.println(LOG_ERROR + "sign client failed: " + e.getMessage());
            System.exit(1);
        }
	}

	/***
     * option args parsing
     * @param args (options)
     * @return command line
     * @throws ParseException
     */
    private static CommandLine getOptions(STClientOptions clientOption, String[] args) throws ParseException{

        DefaultParser parser = new DefaultParser();
        // The first pass uses only the help options with stopAtNonOption true, so -h or -v can be
        // honored even when the other options would not validate.
        CommandLine cmdLine = parser.parse(clientOption.getHelpOptions(), args, true);
        if (cmdLine.hasOption("h")) {
            clientOption.printOptions();
            System.exit(0);
        }
        if (cmdLine.hasOption("v")) {
            System.out.println(LOG_HEADER + "client version : " + new PropertiesReader().getVersion());
            System.exit(0);
        }
        // The second pass uses the full option set; with stopAtNonOption false an unrecognized
        // option raises ParseException, which main turns into exit code 2.
        cmdLine = parser.parse(clientOption.getOption(), args, false);

        String[] unKnownArgs = cmdLine.getArgs();
        if (unKnownArgs.length > 0) {
            System.out.println(LOG_WARN + "Unknown arguments ignored : " + Arrays.toString(unKnownArgs));
        }

        if (cmdLine.hasOption("debug")) {
            IsDebugMode = true;
            System.out.println(LOG_HEADER + "debug enabled");
        }

        return cmdLine;

    }
}
