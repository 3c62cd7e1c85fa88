package com.soldario.license;

import java.util.Date;

/**
 * The chart library's licence. No key for it exists in this project and none is made: no licence is
 * ever found, so the chart always draws its "invalid or missing" watermark.
 */
public final class License {
  private final String type;
  private final Date expirationDate;

  private License(final String type, final Date expirationDate) {
    this.type = type;
    this.expirationDate = expirationDate;
  }

  /**
   * The installed licence: always none, since no licence can be verified without its maker's key.
   */
  public static License getInstance() {
    return null;
  }

  public boolean isValid() {
    return null != expirationDate && expirationDate.after(new Date());
  }

  public Date getExpirationDate() {
    return expirationDate;
  }

  public String getType() {
    return type;
  }
}
