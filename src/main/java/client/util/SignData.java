/*
 * Gathers identifying details about the client machine and user for signing and error requests.
 * The constructor fills the IP address, MAC address, trigger ID and OS name, and stops early when
 * no address is found. setAdditionalInfo must be called separately to fill the working directory
 * and the USER, HOME, PWD and CERTIFICATE values from RegistryListRead. clientVersion is filled
 * only through its setter.
 */
package client.util;

import client.RegistryListRead;

import java.io.File;
import java.net.SocketException;
import java.util.Properties;

public class SignData {
    private String ip;
    private String macAddr;
    private String triggerID;
    private String clientOS;
    private String user;
    private String userHome;
    private String userDir;
    private String pwd;
    private String certificate;
    private String clientVersion;

    /**
     * Throws SocketException when either address lookup returns an empty string, so a constructed
     * instance starts with a non-empty ip and macAddr.
     */
    public SignData() throws SocketException {

        ip = RegistryListRead.getAddress("ip");
        if (ip.isEmpty()) {
            throw  new SocketException("can't find network interface");
        }

        macAddr = RegistryListRead.getAddress("macAddr");
        if (macAddr.isEmpty()) {
            throw  new SocketException("can't find network interface");
        }

        triggerID = RegistryListRead.getTriggerID();
        // Taken from the JVM's os.name property, e.g. "Linux" or "Windows 10".
        clientOS = System.getProperty("os.name");
    }

    public void setAdditionalInfo() {
        // Ends with the platform separator, so a file name can be appended directly, e.g. "/work/"
        // + "boot.bin".
        userDir = System.getProperty("user.dir") + File.separator;

        // The returned Properties supply the user, home, PWD and certificate values, and a missing
        // key leaves its field null.
        Properties p = RegistryListRead.get();

        user = p.getProperty("USER");
        userHome = p.getProperty("HOME");
        pwd = p.getProperty("PWD");
        certificate = p.getProperty("CERTIFICATE");

    }
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public String getTriggerID() {
        return triggerID;
    }

    public void setTriggerID(String triggerID) {
        this.triggerID = triggerID;
    }

    public String getClientOS() {
        return clientOS;
    }

    public void setClientOS(String clientOS) {
        this.clientOS = clientOS;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserHome() {
        return userHome;
    }

    public void setUserHome(String userHome) {
        this.userHome = userHome;
    }

    public String getUserDir() {
        return userDir;
    }


    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }




}
