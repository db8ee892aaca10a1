/*
 * Static helpers that describe the host machine. They keep a lazily cached copy of the process
 * environment, read by running the platform's set or env command, and report the OS family, the
 * path separator, the build trigger user, and the IPv4 address and MAC of the first qualifying
 * network interface. The OS family is chosen by ordered substring tests on the lower-cased
 * os.name, so the first match decides. The environment cache fills on the first call to get or
 * getProperty and is not refreshed afterward.
 */
package client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

public class RegistryListRead {


	/**
	 * Interface names accepted on Linux.
	 */
	private final static HashSet<String> intNames = new HashSet<String>(
			Arrays.asList("eth0", "p1p1", "bond0",
					"eno1", "enp2s0", "enp3s0")
	);

	/**
	 * Not instantiable.
	 */
	private RegistryListRead() {
	}

	/**
	 * get System Environment variable.
	 */
	private static Properties getEnvironment() {
		// Runs the platform command that prints the environment and parses its output; an unknown
		// OS or a failed exec yields an empty Properties.
		Process process = null;
		Properties envVars = new Properties();

		Runtime runtime = Runtime.getRuntime();
		String OS = System.getProperty("os.name").toLowerCase();

		try {
			if (OS.contains("windows 9")) {
				process = runtime.exec("command.com /c set");
			} else if (OS.contains("nt")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("2000")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("2003")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("xp")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("windows 7")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("windows 8")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("windows 10")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("windows server")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("vista")) {
				process = runtime.exec("cmd.exe /c set");
			} else if (OS.contains("linux")) {
				process = runtime.exec("env");
			} else if (OS.contains("unix")) {
				process = runtime.exec("/bin/env");
			} else if (OS.contains("sunos")) {
				process = runtime.exec("/bin/env");
			} else {
				System.out.println("Unknown OS: " + OS);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (process == null)
			return envVars;
		String line;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			while ((line = reader.readLine()) != null) {
				// Splits at the first '=', so "PATH=a=b" stores key PATH with value "a=b"; lines
				// without '=' are skipped.
				int idx = line.indexOf('=');    // '=' 구분자 위치
				if (idx < 0) {
					continue;
				}
				String key = line.substring(0, idx);
				String value = line.substring(idx + 1);
				// Keys are upper-cased, and getProperty upper-cases its key too, so lookups ignore
				// case: getProperty("path") finds PATH.
				envVars.setProperty(key.toUpperCase(), value);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return envVars;
	}

	/**
	 * Lazily filled cache shared by get and both getProperty overloads.
	 */
	private static Properties env = null;
	/**
	 * Cached result of isWindows; it stays null until the first call.
	 */
	static Boolean windowsEnvironment;

	public static Properties get() {
		if (env == null)
			env = getEnvironment();

		// Returns a clone so callers can change their copy without touching the shared cache.
		return (Properties) env.clone();
	}


	public static String getProperty(String key) {
		if (env == null)
			env = getEnvironment();
		return env.getProperty(key.toUpperCase());
	}

	public static String getProperty(String key, String defaultValue) {
		if (env == null)
			env = getEnvironment();

		String val = env.getProperty(key.toUpperCase());
		return (val != null ? val : defaultValue);
	}

	public static String getTriggerID(){
		String OS = System.getProperty("os.name").toLowerCase();
		// Non-Linux hosts always get the default "scmbuild".
		String triggerID = "scmbuild";
		if (OS.contains("linux")){
			triggerID = RegistryListRead.getProperty("TRIGGER_USER","scmbuild");
			// Falls back to the second variable only when the first is absent or itself equals the
			// default.
			if (triggerID.equals("scmbuild")) {
				triggerID = RegistryListRead.getProperty("JENKINS_STARTED_BY","scmbuild");
			}
		}
		return triggerID;
	}

	public static boolean isWindows() {

		if (windowsEnvironment == null) {
			String OS = System.getProperty("os.name").toLowerCase();
			if (OS.contains("windows 9")) {
				windowsEnvironment = true;
			} else if (OS.contains("nt")) {
				windowsEnvironment = true;
			} else if (OS.contains("2000")) {
				windowsEnvironment = true;
			} else if (OS.contains("2003")) {
				windowsEnvironment = true;
			} else if (OS.contains("xp")) {
				windowsEnvironment = true;
			} else if (OS.contains("windows 7")) {
				windowsEnvironment = true;
			} else if (OS.contains("windows 8")) {
				windowsEnvironment = true;
			} else if (OS.contains("windows 10")) {
				windowsEnvironment = true;
			} else if (OS.contains("windows server")) {
				windowsEnvironment = true;
			} else if (OS.contains("vista")) {
				windowsEnvironment = true;
			} else if (OS.contains("linux")) {
				windowsEnvironment = false;
			} else if (OS.contains("unix")) {
				windowsEnvironment = false;
			} else if (OS.contains("sunos")) {
				windowsEnvironment = false;
			} else {
				// Prints a stack trace without throwing, then treats the unknown OS as
				// non-Windows.
				new Exception("Unknown OS: " + OS).printStackTrace();
				windowsEnvironment = false;
			}
		}

		return windowsEnvironment;
	}

	public static String getAddress(String flag) throws java.net.SocketException {

		String ip = "";
        StringBuilder macAddr = new StringBuilder();
		String os = System.getProperty("os.name").toLowerCase();
		boolean addressNotFound = true;

		// Interfaces are scanned in the order the platform reports them; the scan stops at the
		// first one that passes every filter and has an address containing '.'.
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface networkInterface = interfaces.nextElement();
			if (networkInterface.isLoopback())
				continue;
			if (!networkInterface.isUp())
				continue;
			if (networkInterface.isVirtual())
				continue;
			if (networkInterface.getHardwareAddress() == null)
				continue;
			// os is the whole lower-cased os.name, so this name filter applies only when os.name
			// is exactly "linux" in some letter case.
			if ((!intNames.contains(networkInterface.getName())) & os.equals("linux"))
				continue;

			Enumeration<InetAddress> iNetAddresses = networkInterface.getInetAddresses();
			while (iNetAddresses.hasMoreElements()) {
				InetAddress address = iNetAddresses.nextElement();
				// The '.' test picks IPv4-style addresses and passes over IPv6 ones, which use
				// ':'.
				if (address.getHostAddress() != null && address.getHostAddress().contains(".")) {
					ip = address.getHostAddress();

					byte[] mac = networkInterface.getHardwareAddress();
					for (int i = 0; i < mac.length; i++) {
                        // Each byte becomes two upper-case hex digits, joined by '-', so bytes
                        // 0x00, 0x1A, 0x2B give "00-1A-2B".
                        macAddr.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
					}

					addressNotFound = false;
					break;
				}
			}
			if (!addressNotFound)
				break;
		}

		// The flag "ip" returns the address; any other flag returns the MAC. If no interface
		// qualifies, both are empty strings.
		if (flag.equals("ip")) {
			return ip;
		}
		return macAddr.toString();
	}

	public static String getDirFlag() {
		String OS = System.getProperty("os.name").toLowerCase();
		// A backslash is also the result for an unrecognized OS.
		String dirFlag = "\\";
		try {
			if (OS.contains("windows 9")) {
				dirFlag = "\\";
			} else if (OS.contains("nt")) {
				dirFlag = "\\";
			} else if (OS.contains("2000")) {
				dirFlag = "\\";
			} else if (OS.contains("2003")) {
				dirFlag = "\\";
			} else if (OS.contains("xp")) {
				dirFlag = "\\";
			} else if (OS.contains("windows 7")) {
				dirFlag = "\\";
			} else if (OS.contains("windows 8")) {
				dirFlag = "\\";
			} else if (OS.contains("windows 10")) {
				dirFlag = "\\";
			} else if (OS.contains("windows server")) {
				dirFlag = "\\";
			} else if (OS.contains("vista")) {
				dirFlag = "\\";
			} else if (OS.contains("linux")) {
				dirFlag = "/";
			} else if (OS.contains("unix")) {
				dirFlag = "/";
			} else if (OS.contains("sunos")) {
				dirFlag = "/";
			} else {
				dirFlag = "\\";
			}
		}catch (Exception e){
		}

		return dirFlag;
	}

	public static void main(String[] args)
	{
		// Prints the value of the CERTIFICATE environment variable, or null when it is not set.
		System.out.println(getProperty("certificate"));
	}
}
