// Stand-in for the Bigo ad service SDK: the price an ad was bid at. Win/loss reports go to the
// real service's server; there is none here, so they are dropped.
package sg.bigo.ads.api;

public final class Bid {
    private final double price;

    Bid(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    public void notifyWin(double secondPrice, String secondName) {
    }

    public void notifyLoss(double firstPrice, String firstName, int reason) {
    }
}
