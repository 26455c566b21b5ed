// Stand-in for the tun2socks engine's Key (the native engine library is built elsewhere and no
// registry serves it): it only keeps the configuration that MyVpnService sets.
package engine;

public final class Key {
    public long mark;
    public long mtu;
    public String logLevel;
    public String proxy;
    public String device;

    public void setMark(long mark) { this.mark = mark; }
    public void setMTU(long mtu) { this.mtu = mtu; }
    public void setLogLevel(String logLevel) { this.logLevel = logLevel; }
    public void setProxy(String proxy) { this.proxy = proxy; }
    public void setDevice(String device) { this.device = device; }
}
