/*
 * Defines the signing client's command-line options with Apache Commons CLI and prints its usage
 * text. The constructor fills two sets. The options set, used for parsing, holds the four required
 * options, the general options and two extra ones. The printOptions set holds only the first two
 * groups, so the help output omits "st" and "debug". getHelpOptions builds a third, small set for
 * checking help or version on its own.
 */
package client.util;

import client.PropertiesReader;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class STClientOptions {

    /**
     * Supplies the version string shown in the help header.
     */
    private final PropertiesReader propertiesReader = new PropertiesReader();

    private final Options options = new Options();
    private final Options printOptions = new Options();


    /**
     * Kept as a field so the same Option instance is registered in the main sets and in the
     * help-only set.
     */
    private final Option helpOption = new Option("h", "help", false, "print help message");

    /**
     * Each entry passes the full word as the short name and the abbreviation as the long name, so
     * "-runtype" is the primary spelling.
     */
    private final Option[] requiredOptionList = {
            new Option("runtype", "rt", true, "sign runtype[REQUIRED] (ex: -runtype ss_sign_all)"),
            new Option("model", "md", true, "sign modelname[REQUIRED] (ex: -model GT-I9300_EUR_XX)"),
            new Option("input", "i", true, "input filename[REQUIRED] (ex: -input boot.bin)"),
            new Option("output", "o", true, "output filename[REQUIRED] (ex: -output signed_boot.bin)")
    };

    private final Option[] baseOptionList = {
            new Option("conf_str", true, "config string (ex: -conf_str SW_ID=0x0002)"),
            new Option("conf_bin", true, "config binary file (ex: -conf_bin config.bin)"),
            new Option("conf_txt", true, "config text file (ex: -conf_txt config.txt)"),
            new Option("v", "version", false, "print version"),
            helpOption
    };

    /**
     * Registered for parsing but left out of printOptions, so they never appear in the usage text.
     */
    private final Option[] devOptionList = {
            new Option("st", true, ""),
            new Option("debug", false, "")
    };


    public STClientOptions() {

        for (Option option : requiredOptionList) {
            // setRequired changes the shared Option objects, so the required flag holds in both
            // options and printOptions.
            option.setRequired(true);
            this.printOptions.addOption(option);
            this.options.addOption(option);
        }

        for (Option option : baseOptionList) {
            this.printOptions.addOption(option);
            this.options.addOption(option);
        }

        for (Option option : devOptionList){
            this.options.addOption(option);
        }
    }

    /**
     * A separate set holding just -h and -v lets help and version be detected without tripping the
     * required-option check.
     */
    public Options getHelpOptions() {
        Options helpOptions = new Options();
        helpOptions.addOption(this.helpOption);
        // Reuses the version option looked up by its short name "v" rather than creating a new
        // one.
        helpOptions.addOption(this.options.getOption("v"));
        return helpOptions;
    }


    public Options getOption() {
        return options;
    }

    public void printOptions() {

        String header = "Signing Client : " + propertiesReader.getVersion() + "\n";
        header+= "Options :\n";
        String footer = "";

        HelpFormatter formatter = new HelpFormatter();
        // A null comparator leaves the options unsorted, so they print in the order they were
        // added, required ones first.
        formatter.setOptionComparator(null);

        // A width of 600 characters keeps descriptions from wrapping, and the final true adds an
        // automatically generated usage line.
        formatter.printHelp(600, "java -jar STClient.jar", header, printOptions, footer, true);
    }
}
