/*
 * Holds the connection target: an IP string, a base port and a port offset, each starting at its
 * DEFAULT_ constant until a constructor or setter changes it.
 */
package com.lorrorix.communications;

public class NavconCommunicationParameters {

  public final static String DEFAULT_IP = "127.0.0.1";
  public final static short DEFAULT_PORT = 6702;
  public final static short DEFAULT_PORT_OFFSET = 0;
  
  private String ip_ = DEFAULT_IP;
  private short port_ = DEFAULT_PORT;
  // This one is added to the port when the socket is opened
  private short portOffset_ = DEFAULT_PORT_OFFSET;

  
  public NavconCommunicationParameters() {
  }

  public NavconCommunicationParameters(String ip) {
    setIp(ip);
  }

  public NavconCommunicationParameters(String ip, short port) {
    setIp(ip);
    setPort(port);
  }

  /**
   * Every constructor goes through the setters, so a null ip here still becomes DEFAULT_IP, and
   * arguments not given keep their defaults.
   */
  public NavconCommunicationParameters(String ip, short port, short portOffset) {
    setIp(ip);
    setPort(port);
    setPortOffset(portOffset);
  }

  public String ip() {
    return ip_;
  }

  public short port() {
    return port_;
  }

  public short portOffset() {
    return portOffset_;
  }

  /**
   * Because null falls back to DEFAULT_IP, ip() never returns null.
   */
  public void setIp(String ip) {
    if(ip==null)
      ip_ = DEFAULT_IP;
    else
      ip_ = ip;
  }
  public void setPort(short port) {
    port_ = port;
  }
  public void setPortOffset(short portOffset) {
    portOffset_ = portOffset;
  }
}
