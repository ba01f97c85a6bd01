/*
 * Replacement for EasyLink's parameters (io.fogcloud.easylink is served by no registry here):
 * the network to join, the pause between two sends in ms, and how long to try in ms.
 */
package io.fogcloud.easylink.helper;

public class EasyLinkParams {
    public String ssid;
    public String password;
    public int sleeptime;
    public int runSecond;
}
