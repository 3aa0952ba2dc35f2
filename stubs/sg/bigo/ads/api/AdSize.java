// Stand-in for the Bigo ad service SDK: banner sizes a request asks for.
package sg.bigo.ads.api;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
