package app.common;

import R6.BitmapDecoder;

/** Holds the delegate taken from a {@link BitmapDecoder}. */
public final class ConfigHolder {
  public final ConfigDelegate delegate;

  public ConfigHolder(BitmapDecoder decoder) {
    // This throws ClassCastException unless decoder.instance is a ConfigDelegate.
    delegate = (ConfigDelegate) decoder.instance;
  }
}
