/*
 * Empty NewsData subclass that serves as the auto-news data type.
 */
package com.ixtenix.funnetworks.promo.news.auto;

import com.ixtenix.promo.news.NewsData;

public class AutoNewsData extends NewsData {

}
