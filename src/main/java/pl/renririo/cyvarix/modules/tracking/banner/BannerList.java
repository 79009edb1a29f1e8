/*
 * Mutable holder for a list of BannerItem; the getter returns null until the setter has run.
 */
package pl.renririo.cyvarix.modules.tracking.banner;

import java.util.List;

public class BannerList {
  List<BannerItem> bannerItems;

  public void setBannerItems(List<BannerItem> bannerItems) {
    this.bannerItems = bannerItems;
  }
  
  public List<BannerItem> getBannerItems() {
    return bannerItems;
  }  

}
