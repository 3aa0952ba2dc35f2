// Stand-in for the Bigo ad service SDK: which slot to load a banner for, and its sizes (the
// stand-in's banner view takes its size from its parent, so the sizes are not kept).
package sg.bigo.ads.api;

public final class BannerAdRequest {
    final String slotId;

    private BannerAdRequest(String slotId) {
        this.slotId = slotId;
    }

    public static class Builder {
        private String slotId;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withAdSizes(AdSize... sizes) {
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(slotId);
        }
    }
}
