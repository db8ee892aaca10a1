/*
 * Reads client settings from the classpath resource stc.properties once, at construction, and
 * exposes them with built-in fallbacks for the version and the server host, plus a V1 mode flag.
 */
package client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesReader {
    
    private final Properties properties;
    private final String propFile  = "/stc.properties";

    public PropertiesReader(){
        this.properties = new Properties();
        loadProp(propFile);
    }

    public Properties getProperties() {
        return properties;
    }

    public void loadProp(String path) {
        try (InputStream inputStream = this.getClass().getResourceAsStream(path)) {
            // An IOException while loading is only printed; the getters then fall back to their
            // defaults.
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getVersion() {
        String version = properties.getProperty("version");
        if(version == null)
            version = "2.8.0";

        return version;
    }

    public String getServerPath() {
        String httpProtocol = "http://";
        String serverUrl = properties.getProperty("st.ip");

        // A value containing '$', such as an unsubstituted "${st.ip}", is treated as unset.
        if(serverUrl == null || serverUrl.equals("") || serverUrl.contains("$"))
            serverUrl = "203.0.113.10";

        return httpProtocol + serverUrl;
    }

    public boolean isV1Mode() {
        String check = properties.getProperty("st.mode");
        // Only the exact string "true" enables V1 mode; "TRUE" or "yes" do not.
        return check != null && check.equals("true");
    }

    public String getFAQUrl() {return "https://support.example/wiki/display/SIGNINGG/Signing+FAQ"; }
    public String getQNAUrl() {
        return "https://support.example/hub/support/service/signing/QNA"; }
}
