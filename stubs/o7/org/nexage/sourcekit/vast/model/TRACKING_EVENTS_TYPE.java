// Stand-in for the VAST/MRAID SDK (nexage source kit): the VAST tracking events the project reads.
package o7.org.nexage.sourcekit.vast.model;

public enum TRACKING_EVENTS_TYPE {
    creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, fullscreen, close
}
